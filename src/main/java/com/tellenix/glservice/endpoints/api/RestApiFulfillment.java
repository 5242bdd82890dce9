package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.annotations.ResourceConstrained;
import com.tellenix.glservice.endpoints.AdminAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.MimeTypes;
import com.tellenix.glservice.endpoints.api.base.SyncApiBase;
import com.tellenix.glservice.endpoints.api.json.StatusListWrapper;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.endpoints.api.swagger.OffCapRespSchema;
import com.tellenix.glservice.endpoints.api.swagger.OfflineSyncAckSchema;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncStatisticsUpdate;
import com.tellenix.glservice.operations.MXRightsId;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.StatusList;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * REST API implementation, that provides entitlement fulfillment.
 *
 */
@RestController("fulfillment")
@Tag(name = "fulfillment")
public class RestApiFulfillment extends SyncApiBase {
    /** Resource request properties. */
    private final QueryParamFilter requestOptions = QueryParamFilter.createUnpaginated().addKeys(STRINGS[0]);

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[6];
        int count = 0;
        count = decodeChunks("", '\u0005', 54, decoded, count);
        decodeChunks("", '\u0019', 93, decoded, count);
        STRINGS = decoded;
    }

    /**
     * Decodes a table of length-prefixed, XOR-masked strings into {@code out}, starting at {@code count}.
     *
     * @return Number of entries in {@code out} after decoding.
     */
    private static int decodeChunks(String data, int firstLength, int key, String[] out, int count) {
        int length = data.length();
        int chunkLength = firstLength;
        int position = 0;
        if (length == 0) return count;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ maskAt(index)));
            }
            out[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = data.charAt(position);
            position++;
        }
    }

    private static int maskAt(int index) {
        switch (index % 7) {
            case 0:
                return 6;
            case 1:
                return 95;
            case 2:
                return 66;
            case 3:
                return 18;
            case 4:
                return 102;
            case 5:
                return 49;
            default:
                return 24;
        }
    }

    /**
     * Generates a new capability request to be sent to the back office.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws FlxException Exception detailing error condition.
     */
    @Hidden
    @RequestMapping( value = "/api/1.0/instances/{instanceid}/capability_request",
            method = { RequestMethod.GET, RequestMethod.POST } )
    @AdminAuthorize
    public StatusList sendRequest(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid)  throws FlxException {
        var requestParams = RequestParams.create(req, requestOptions);
        var request = licenseRequestor.sendCapabilityRequest(entitledInstance, requestParams.getBoolean(STRINGS[1]));
        if (entitledInstance.isReady()) {
            return request;
        }
        try {
            if (syncRequestor != null) {
                syncRequestor.sync(instanceid);
            }
        } catch (FlxException ex) {
            throw unwrap(ex);
        }
        return request;
    }

    /**
     * Generate a new capability request, with specified activation ID.
     *
     * @param req HTTP request.
     * @param activationIds List of activation ID strings wrapped into JSON object.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws FlxException Exception detailing error condition.
     */
    @Operation(summary = "Request new features from back office, with optional activation IDs",
            security = @SecurityRequirement(name = "jwtToken"),
            requestBody = @RequestBody(description = "Activation IDs"))
    @Parameters({
        @Parameter(name = "force",
            description = "Force an activation request to be sent immediately and forces he license server to "
                    + "generate the response immediately",
            schema = @Schema(type = "boolean", defaultValue = "false"), in = ParameterIn.QUERY)
    })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
            content = @Content(array = @ArraySchema(schema = @Schema(
                implementation = StatusListWrapper.class)))),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),})
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_JSON, responseMimeType = MimeTypes.MIME_JSON, logged = false)
    @PostMapping(value = "/api/1.0/instances/{instanceid}/activation_request")
    @AdminAuthorize
    public StatusListWrapper sendRequestWithRights(HttpServletRequest req,
            @org.springframework.web.bind.annotation.RequestBody List<MXRightsId> activationIds,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid) throws FlxException {

        var requestParams = RequestParams.create(req, requestOptions);
        var rights = MXRightsId.toRights(activationIds);
        licenseRequestor.setActivationRights(instanceid, rights);

        var request = licenseRequestor.sendCapabilityRequest(entitledInstance, requestParams.getBoolean(STRINGS[1]));

        if (entitledInstance.isReady()) {
            return new StatusListWrapper(request);
        }
        try {
            if (syncRequestor != null) {
                syncRequestor.sync(instanceid);
            }
        } catch (FlxException ex) {
            throw unwrap(ex);
        }
        return new StatusListWrapper(request);
    }

    /**
     * Generates a new capability request to be sent to the back office when the client DOESN'T have an internet
     * connection.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws Exception Exception detailing error condition.
     */
    @ResourceConstrained
    @Operation(summary = "Generates a new capability request to be sent to the back office.",
            security = @SecurityRequirement(name = "jwtToken")
    )
    @Parameters({
        @Parameter(name = "force",
            description = "Force an capability request to be sent immediately and forces he license server to "
                    + "generate the response immediately",
            schema = @Schema(type = "boolean", defaultValue = "false"), in = ParameterIn.QUERY)
    })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/octet-stream",
                    schema = @Schema(type = "string", format = "binary")
            )),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
    })
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL,
        responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/capability_request/offline",
            method = {RequestMethod.GET, RequestMethod.POST}, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @AdminAuthorize
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    public MessageRecord offlineRequest(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid, HttpServletResponse resp)
                                throws Exception {
        var requestParams = RequestParams.create(req, requestOptions);
        return licenseRequestor.createCapabilityRequest(entitledInstance, null, requestParams.getBoolean(STRINGS[1]));
    }

    /**
     * Generate a new capability request, with specified activation ID.
     *
     * @param req HTTP request.
     * @param activationIds List of activation ID strings wrapped into JSON object.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Capability request or exception details, depending on operation outcome.
     * @throws Exception Exception detailing error condition.
     */
    @ResourceConstrained
    @Operation(summary = "Generate a new capability request, with specified activationId",
            security = @SecurityRequirement(name = "jwtToken"),
            requestBody = @RequestBody(description = "Activation IDs"))
    @Parameters({
        @Parameter(name = "force",
            description = "Force an activation request to be sent immediately and forces he license server to "
                   + "generate the response immediately",
            schema = @Schema(type = "boolean", defaultValue = "false"), in = ParameterIn.QUERY)
    })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/octet-stream",
                   schema = @Schema(type = "string", format = "binary")
            )),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
    })
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_JSON,
            responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL,
            logged = false)
    @PostMapping(value = "/api/1.0/instances/{instanceid}/activation_request/offline",
            produces = {MediaType.ALL_VALUE}, consumes = {MediaType.ALL_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AdminAuthorize
    public ResponseEntity<MessageRecord> offlineRequestWithRights(HttpServletRequest req,
            @org.springframework.web.bind.annotation.RequestBody List<MXRightsId> activationIds,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid, HttpServletResponse resp)
                                throws Exception {

        var requestParams = RequestParams.create(req, requestOptions);
        var rights = MXRightsId.toRights(activationIds);

        var capabilityRequest = licenseRequestor.createCapabilityRequest(entitledInstance, rights,
                requestParams.getBoolean(STRINGS[1]));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);

        return new ResponseEntity<>(capabilityRequest, headers, HttpStatus.OK);
    }

    /**
     * Processes a capability response to update the served features, on a client with no internet connectivity.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws FlxException Exception detailing error condition.
     */
    @Operation(summary = "Processes a capability response to update the served features. (NOT supported on Swagger)",
        security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
            description = "OK",
            content = @Content(schema = @Schema(
                implementation = OffCapRespSchema.class))),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content)})
    @ResourceConstrained
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL,
            responseMimeType = MimeTypes.MIME_JSON)
    @PostMapping(value = "/api/1.0/instances/{instanceid}/capability_response")
    @ResponseStatus(HttpStatus.OK)
    @AdminAuthorize
    public Map<String, Object> offlineResponse(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid) throws FlxException {
        RequestParams.createDefault(req);
        var response = requestBean.getPropertyMap(req);
        var couldProcessResponse = new StatusList();
        boolean processResponse = licenseRequestor.processCapabilityResponse(entitledInstance, response,
                couldProcessResponse);
        if (entitledInstance.isReady()) {
            Map<String, Object> statusResp = new HashMap<>();
            try {
                statusResp.put(STRINGS[4], processResponse);
                if (!couldProcessResponse.isEmpty()) {
                    statusResp.put(STRINGS[5], couldProcessResponse);
                }
            } catch (RuntimeException ex) {
                throw unwrap(ex);
            }
            return statusResp;
        }
        try {
            if (syncRequestor != null) {
                syncRequestor.sync(instanceid);
            }
        } catch (FlxException ex) {
            throw unwrap(ex);
        }
        Map<String, Object> statusResp = new HashMap<>();
        try {
            statusResp.put(STRINGS[4], processResponse);
            if (!couldProcessResponse.isEmpty()) {
                statusResp.put(STRINGS[5], couldProcessResponse);
            }
        } catch (RuntimeException ex) {
            throw unwrap(ex);
        }
        return statusResp;
    }

    /**
     * Generate a sync message.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws FlxException Exception detailing error condition.
     */
    @Hidden
    @Profile("!sync-disabled")
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/sync_message", method = {RequestMethod.GET,
        RequestMethod.POST})
    @AdminAuthorize
    public SyncStatisticsUpdate syncNow(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid) throws FlxException {
        RequestParams.createDefault(req);

        syncThrottle.reset(instanceid);
        return syncScheduler.refreshInstance(instanceid);
    }

    /**
     * Generate a sync message, to be sent to the back office, for LLS client that does not have an internet
     * connection.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws FlxException Exception detailing error condition.
     */
    @Profile("lls")
    @Operation(summary = "Generates bytes of sync data accumulated since last sync data collection",
            security = @SecurityRequirement(name = "jwtToken"))
    @Parameters({
        @Parameter(name = "force",
            description = "Force an sync to get data from the recent online sync",
            schema = @Schema(type = "boolean", defaultValue = "false"), in = ParameterIn.QUERY)
    })
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
            description = "OK",
            content = @Content(mediaType = "application/octet-stream",
                    schema = @Schema(type = "string", format = "binary"))),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
    })
    @EndpointSemantics(requestMimeType = MimeTypes.MIME_BINARY_PROTOCOL,
        responseMimeType = MimeTypes.MIME_BINARY_PROTOCOL)
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/sync_message/offline",
                    method = {RequestMethod.GET, RequestMethod.POST},
                    produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AdminAuthorize
    public MessageRecord offlineSync(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid, HttpServletResponse resp) throws Exception {
        var requestParams = RequestParams.create(req, requestOptions);
        return offlineSyncInstance.generateSyncMessage(entitledInstance, requestParams.getBoolean(STRINGS[1]));
    }

    /**
     * Processes the sync acknowledgment, during sync process with the GLS, performed by an client machine that does not
     * have an internet connection.
     *
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @return Status of the operation, possibly with an exception thrown.
     * @throws Exception Exception detailing error condition.
     */
    @Profile("lls")
    @Operation(summary = "Process the sync acknowledgment (NOT supported on Swagger)",
            security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200",
                description = "OK",
                content = @Content(array = @ArraySchema(schema = @Schema(
                    implementation = OfflineSyncAckSchema.class)))),
        @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content)})
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/sync_ack/offline",
            method = RequestMethod.POST)
    @AdminAuthorize
    @ResponseStatus(HttpStatus.OK)
    public Map<String, Object> offlineSyncAck(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                    required = true,
                    in = ParameterIn.PATH)
                        @PathVariable(value = "instanceid") String instanceid) throws Exception {
        RequestParams.createDefault(req);
        var response = requestBean.getPropertyMap(req);
        var couldProcessResponse = new StatusList();
        offlineSyncInstance.acknowledgeSync(entitledInstance, response, couldProcessResponse);
        Map<String, Object> statusResp = new HashMap<>();
        try {
            if (!couldProcessResponse.isEmpty()) {
                statusResp.put(STRINGS[3], couldProcessResponse);
            }
            return statusResp;
        } catch (Exception ex) {
            throw unwrap(ex);
        }
    }

    /**
     * Perform expire client immediately.
     * @param req HTTP request.
     * @param entitledInstance Entitled server instance for URL parameter.
     * @throws FlxException Exception detailing error condition.
     */
    @Hidden
    @Profile("!expiry-disabled")
    @ResourceConstrained
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/client_expiry", method = RequestMethod.POST)
    @AdminAuthorize
    public void performClientExpiry(HttpServletRequest req,
            @Parameter(hidden = true) GlsServerInstance entitledInstance,
            @Parameter(description = "Server Instance Identifier",
                required = true, in = ParameterIn.PATH)
                @PathVariable(value = "instanceid") String instanceid) throws FlxException {
        boolean isTokenAuthorization = RestApiAuthorizeCommon$Token.isNotFlag();

        RequestParams.createDefault(req);

        /* Run client expiry for the entitled instance; every other path ends in an error.*/
        try {
            if (clientExpiryScheduler != null) {
                clientExpiryScheduler.expireInstanceById(instanceid);
                if (isTokenAuthorization) {
                    return;
                }
            }
            throw new FlxException(STRINGS[2]);
        } catch (FlxException ex) {
            throw unwrap(ex);
        }
    }

    private static <T extends Exception> T unwrap(T ex) {
        return ex;
    }
}
