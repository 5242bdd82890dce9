package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.base.ServerStatusReport;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.endpoints.api.swagger.HealthAttributesSchema;
import com.tellenix.glservice.endpoints.api.swagger.VersionAttributesSchema;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.resources.Resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "status")
@RestController("status")
public class RestApiStatus extends ServerStatusReport 
{

    private static final String filterKey;
    private final QueryParamFilter accessControl = QueryParamFilter.createUnpaginated().addKeys(filterKey);
    private static final String[] strings;

    static
    {
        final String[] values = new String[6];
        final int count = decode("", '\u0010', 113, values, 0);
        decode("", '\u0007', 60, values, count);
        strings = values;
        filterKey = strings[0];
    }

    // strings are stored masked; every chunk after the first is preceded by its length
    private static int decode(final String packed, final int firstLength, final int key, final String[] target, int index)
    {
        int length = firstLength;
        int pos = 0;
        if (packed.isEmpty()) return index;
        while (true)
        {
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
            }
            target[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length())
            {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask(final int position)
    {
        switch (position % 7)
        {
            case 0:
                return 110;
            case 1:
                return 41;
            case 2:
                return 111;
            case 3:
                return 89;
            case 4:
                return 20;
            case 5:
                return 56;
            default:
                return 45;
        }
    }

    @Operation(summary = "Get server health")
    @Parameters(value = {
            @Parameter(name = "assertConnection", description = "if true,HTTP status code will be set based on the database connectivity",
                    in = ParameterIn.QUERY, schema = @Schema(type = "boolean", defaultValue = "false")
            )
    })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Version", content = @Content(schema = @Schema(implementation = HealthAttributesSchema.class))),
            @ApiResponse(responseCode = "503", description = "Database connection failed", content = @Content)
    })
    @GetMapping(value = {"/ping", "/api/1.0/health"})
    public Map<String, Object> healthCheck(HttpServletRequest request, HttpServletResponse response) throws FlxException
    {
        final RequestParams p = RequestParams.create(request, this.accessControl);
        
        
        final Map<String, Object> result = buildStatus(true, true);
        
        final boolean assertState = p.getBoolean(strings[2]);
        if(assertState)
        {
            Map<String, Object> health =  (Map<String, Object>) result.get(Resources.getString(strings[3]));
            Map<String, Object> db =  (Map<String, Object>) health.get(strings[1]);
            final String dbState =  (String) db.get(strings[5]);
            if(!dbState.equalsIgnoreCase(strings[4]))
            {
                response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
            }
        }
        
        return result;
    }

    @Operation(summary = "Get server version")
    @ApiResponses(value =
    { @ApiResponse(responseCode = "200", description = "Version", content = @Content(schema = @Schema(implementation = VersionAttributesSchema.class))), })
    @GetMapping(value =
    { "/version", "/api/1.0/version", })
    public Map<String, Object> showVersion(HttpServletRequest request) throws FlxException
    {
        RequestParams.createDefault(request);
        return buildStatus(false, false);
    }

    @Operation(summary = "Get server version")
    @ApiResponses(value =
    { @ApiResponse(responseCode = "200", description = "Version", content = @Content(schema = @Schema(implementation = VersionAttributesSchema.class))), //
            @ApiResponse(responseCode = "404", description = "Server instance not found", content = @Content()) //
    }) //
    @GetMapping(value = "/api/1.0/instances/{instanceid}/version", produces =
    { MediaType.APPLICATION_JSON_VALUE, })
    public Map<String, Object> instanceShowVersion(HttpServletRequest request, @Parameter(hidden = true) GlsServerInstance serverInstance,
            @Parameter(required = true, description = "Server Instance Identifier", in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId)
                    throws FlxException
    {
        RequestParams.createDefault(request);
        return buildStatus(false, false);
    }

    @Operation(summary = "Get server health")
    @ApiResponses(value =
    { @ApiResponse(responseCode = "200", description = "Version", content = @Content(schema = @Schema(implementation = HealthAttributesSchema.class))), //
            @ApiResponse(responseCode = "404", description = "Server instance not found", content = @Content()) //
    }) //
    @GetMapping(value = "/api/1.0/instances/{instanceid}/health", produces =
    { MediaType.APPLICATION_JSON_VALUE, })
    public Map<String, Object> instanceShowHealth(HttpServletRequest request, @Parameter(hidden = true) GlsServerInstance serverInstance,
            @Parameter(required = true, description = "Server Instance Identifier", in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId)
                    throws FlxException
    {
        RequestParams.createDefault(request);
        return buildStatusForInstance(true, false, instanceId);
    }

}
