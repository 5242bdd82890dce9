package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.AdminProducerOrOperatorAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("restapirevoke")
@Tag(name = "security")
public class RestApiRevoke extends ApiBase {
    static FormatLogger logger ;
    private static final String[] messages;
    private final QueryParamFilter serviceHelper = QueryParamFilter.createPaginated().addKeys(messages[2], messages[6]);

    // decodes the message table from length-prefixed chunks
    static {
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '\u001f';
        int key = 2;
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
                        mask = 81;
                        break;
                    case 1:
                        mask = 32;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 101;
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
            key = 104;
            secondPart = true;
            position = -1;
        }
        messages = decoded;
        logger = FormatLogger.getLogger(RestApiRevoke.class);
    }

    @PutMapping("/api/1.0/revoke")
    @Hidden
    @Profile(value = "datacenter")
    @AdminProducerOrOperatorAuthorize
    public void revokeAll(HttpServletRequest httpRequest) throws FlxException {
        final boolean enabled = RestApiAuthorizeCommon$Token.isNotFlag();
        final RequestParams params = RequestParams.create(httpRequest, serviceHelper);
        final String id = params.getString(messages[5]);
        if (id != null) {
            final List<GlsServerInstance> instances = dbService.findServerInstancesByTenant(id);
            if (instances.isEmpty()) {
                throw new ResourceNotFoundException(messages[1]);
            }
            
            for (GlsServerInstance instance : instances) {
                logger.fmtInfo(messages[7], instance.getServerInstanceId());
                dbService.revokeInstanceTokenSecretKey(instance);
                if (!enabled) {
                    break;
                }
            }
            return;
        }
        if (params.getBoolean(messages[3])) {
            for (GlsServerInstance instance : dbService.getAllServerInstances()) {
                logger.fmtInfo(messages[4], instance.getServerInstanceId());
                dbService.revokeInstanceTokenSecretKey(instance);
                if (!enabled) {
                    return;
                }
            }
            // without the flag an empty instance list falls through to the global revocation
            if (enabled) {
                return;
            }
        }
        logger.info(messages[0]);
        dbService.revokeGlobalTokenSecretKey();
    }

    @PutMapping("/api/1.0/instances/{instanceid}/revoke")
    @ApiResponse(responseCode = "200")
    @ApiResponse(responseCode = "401",
        description = "Authentication failed", content = @Content)
    @Operation(summary = "Revoke security key for server instance",
        description = "Existing JSON Web Tokens will be invalidated.",
        security = @SecurityRequirement(name="jwtToken"))
    @AdminProducerOrOperatorAuthorize
    public void revokeInstance(
        HttpServletRequest httpRequest,
        @Parameter(hidden = true) GlsServerInstance instance,
        @Parameter(in = ParameterIn.PATH, description = "Server Instance Identifier", required = true)
        @PathVariable("instanceid")
        String instanceid)
        throws FlxException {
        logger.fmtInfo(messages[4], instance.getServerInstanceId());
        dbService.revokeInstanceTokenSecretKey(instance);
    }

    public RestApiRevoke() {
    }
}
