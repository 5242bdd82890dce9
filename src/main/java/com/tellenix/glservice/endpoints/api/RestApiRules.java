package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.AdminAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MimeTypes;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.MediaTypeChecker;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogIgnore;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController("rules")
@Tag(name = "rules")
public class RestApiRules extends MediaTypeChecker {
    private static final FormatLogger logger = FormatLogger.getLogger(RestApiRules.class);
    private static final String[] messages;

    // decodes the message table from length-prefixed chunks
    static {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '2';
        int key = 115;
        boolean secondPart = false;
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0006';
            key = 125;
            secondPart = true;
            position = -1;
        }
        messages = decoded;
    }

    private static final String defaultName = messages[5];

    private final QueryParamFilter serviceHelper =
        QueryParamFilter.createPaginated().addKeys(messages[3]);

    @GetMapping(value = "/api/1.0/instances/{instanceid}/rules", produces = "text/plain")
    @ResponseBody
    @ApiResponse(responseCode = "200",
        content = @Content(schema = @Schema(type = "string"),
        examples = @ExampleObject(
            value = "model \"example\" {\n" +
                "   partitions {\n" +
                "       partition \"p1\" {\n" +
                "           \"f1\" 1.0 20;\n" +
                "       }\n" +
                "       partition \"p2\" {\n" +
                "           \"f1\" 1.0 10;\n" +
                "       }\n" +
                "   }\n" +
                "   on hostid(\"h1\") {\n" +
                "       use \"p1\"\n" +
                "       continue \n" +
                "   } \n" +
                "   on hostid(\"h2\") {\n" +
                "       use \"p2\", \"default\" \n" +
                "       accept \n" +
                "   }\n" +
                "   on any() {\n" +
                "       use \"default\"\n" +
                "       accept\n" +
                "   }\n" +
                "} "
        )))
    @ApiResponse(responseCode = "204", description="Script doesn't exist for this server instance", content = @Content)
    @ApiResponse(responseCode = "401", description="Authentication failed", content = @Content)
    @Operation(summary = "Get rules script for a server instance", tags = { "rules" },
        security = { @SecurityRequirement(name="jwtToken") } )
    @ReadAuthorize
    public ResponseEntity<Object> getRulesScript(
        HttpServletRequest request,
        @Parameter(hidden = true)
        GlsServerInstance instance,
        @Parameter(in = ParameterIn.PATH, description = "Server Instance Identifier", required = true)
        @PathVariable("instanceid")
        String instanceid) throws FlxException {

        final RequestParams params = RequestParams.create(request, serviceHelper);
        boolean wantsJson = params.getBoolean(defaultName);
        // if the accept headers allow json but not plain text, return json.
        if (!wantsJson && isMediaTypeCompatible(request, MediaType.APPLICATION_JSON)) {
            if (!isMediaTypeCompatible(request, MediaType.TEXT_PLAIN)) {
                wantsJson = true;
            }
        }

        Object rules =
            wantsJson
            ? rulesCache.getRulesJson(instance)
            : rulesCache.getRulesScript(instance, false);
        if (null != rules) {
            return ResponseEntity
                .ok()
                .contentType(wantsJson ? MediaType.APPLICATION_JSON : MediaType.TEXT_PLAIN)
                .body(rules);
        } else {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
        }
    }

    @PostMapping(value = "/api/1.0/instances/{instanceid}/rules",
        consumes = "text/plain",
        produces = "text/plain")
    @LicensingTransaction
    @ResponseBody
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_TEXT)
    @AdminAuthorize
    @Operation(summary = "Add rules script for a server instance", tags = { "rules" },
            security = { @SecurityRequirement(name="jwtToken") } ,
            requestBody = @RequestBody(description = "Rules Script", required = true,
            content = @Content(schema = @Schema(type = "string"),
            examples = @ExampleObject(
                value = "model \"example\" {\n" +
                "   partitions {\n" +
                "       partition \"p1\" {\n" +
                "           \"f1\" 1.0 20;\n" +
                "       }\n" +
                "       partition \"p2\" {\n" +
                "           \"f1\" 1.0 10;\n" +
                "       }\n" +
                "   }\n" +
                "   on hostid(\"h1\") {\n" +
                "       use \"p1\"\n" +
                "       continue \n" +
                "   } \n" +
                "   on hostid(\"h2\") {\n" +
                "       use \"p2\", \"default\" \n" +
                "       accept \n" +
                "   }\n" +
                "   on any() {\n" +
                "       use \"default\"\n" +
                "       accept\n" +
                "   }\n" +
                "} ")))
    )
    @ApiResponses({
        @ApiResponse(responseCode = "200",
            description="OK",content = @Content(schema = @Schema(type = "string"),
            examples = @ExampleObject(
                value = "model \"example\" {\n" +
        "   partitions {\n" +
        "       partition \"p1\" {\n" +
        "           \"f1\" 1.0 20;\n" +
        "       }\n" +
        "       partition \"p2\" {\n" +
        "           \"f1\" 1.0 10;\n" +
        "       }\n" +
        "   }\n" +
        "   on hostid(\"h1\") {\n" +
        "       use \"p1\"\n" +
        "       continue \n" +
        "   } \n" +
        "   on hostid(\"h2\") {\n" +
        "       use \"p2\", \"default\" \n" +
        "       accept \n" +
        "   }\n" +
        "   on any() {\n" +
        "       use \"default\"\n" +
        "       accept\n" +
        "   }\n" +
        "} "))),
        @ApiResponse(responseCode = "400", description="Syntax error in the script uploaded")
    }
    )
    public void addRulesScript(
            HttpServletRequest request,
            @org.springframework.web.bind.annotation.RequestBody
            @LogIgnore
            String rules,
            @Parameter(hidden = true)
            GlsServerInstance instance,
            @Parameter(in = ParameterIn.PATH, description = "Server Instance Identifier", required = true)
            @PathVariable("instanceid")
            String instanceid)
            throws Exception {

        if (instance.getFailOverRole() == SharedConstants.FailOverRole.BACKUP) {
            logger.error(messages[2]);

            throw new ApiException(messages[4], messages[0]);
        }
        
        rulesCache.prepareRulesUpdate(instance);
        rulesCache.storeRulesScript(instance, rules);
        logger.info(messages[1]);
    }

    @DeleteMapping(value = "/api/1.0/instances/{instanceid}/rules")
    @ResponseBody
    @ApiResponse(responseCode = "401", description="Authentication failed", content = @Content)
    @ApiResponse(responseCode = "410", description="Gone", content = @Content)
    @Operation(summary = "Delete rules script for a server instance", tags = { "rules" },
        security = { @SecurityRequirement(name="jwtToken") } )
    @AdminAuthorize
    @ResponseStatus(HttpStatus.GONE)
    public void deleteRulesScript(
            HttpServletRequest request,
            @Parameter(hidden = true)
            GlsServerInstance instance,
            @Parameter(in = ParameterIn.PATH, description = "Server Instance Identifier", required = true)
            @PathVariable("instanceid")
            String instanceid)
                throws FlxException, IOException {

        logger.debug(messages[6]);
        rulesCache.installDefaultModelAfterDeletingRules(instance);
    }

    public RestApiRules() {
    }
}
