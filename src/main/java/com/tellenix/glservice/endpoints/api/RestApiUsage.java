/*
 * HEAD endpoint that reports how many usage records are stored for one server instance. The count
 * comes from the dbService inherited from ApiBase and is returned only in a response header, with
 * no body. The header name is decoded once from a masked string when the class is initialised.
 * Access needs read authorization and, per the API docs, a JWT token.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "usage")
@RestController("usage")
public class RestApiUsage extends ApiBase 
{

    /**
     * Decoded once when the class is initialised and shared by every request.
     */
    private static final String countHeaderName = decode("", 95);

    // the string is stored masked
    private static String decode(final String packed, final int key)
    {
        // Unlike the multi-chunk decoders, this handles a single string with no length prefixes.
        final char[] chars = packed.toCharArray();
        for (int j = 0; j < chars.length; j++)
        {
            // For example, at position 9 the mask is mask(2) = 124, and key 95 ^ 124 = 35 is the
            // value each character there is XORed with.
            chars[j] = (char) (chars[j] ^ (key ^ mask(j)));
        }
        return new String(chars).intern();
    }

    /**
     * The mask cycles every seven positions, so positions 0 and 7 share the value 75.
     */
    private static int mask(final int position)
    {
        switch (position % 7)
        {
            case 0:
                return 75;
            case 1:
                return 96;
            case 2:
                return 124;
            case 3:
                return 124;
            case 4:
                return 84;
            case 5:
                return 3;
            default:
                return 9;
        }
    }

    /**
     * Because the method handles HEAD only, the count reaches the client as a header value rather
     * than in a JSON body.
     */
    @Operation(summary = "Get count of usage records", description = "Count is returned in Total-Elements Header", security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value =
    { @ApiResponse(responseCode = "200", headers = { @Header(name = "Total-Elements", description = "Holds count of database records", schema = @Schema(type = "integer")) }),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content()) //
    }) //
    @ReadAuthorize
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/usage", method = RequestMethod.HEAD)
    public void featureStats(HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance serverInstance,
            @Parameter(required = true, description = "Server Instance Identifier", in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId) 
    {

        // serverInstance is resolved by the framework from the path, so instanceId itself is not
        // used in the body.
        final long countOfSessions = dbService.countUsage(serverInstance);
        // The long count is written as decimal text, because HTTP header values are strings.
        response.setHeader(countHeaderName, Long.toString(countOfSessions));

    }
    
}
