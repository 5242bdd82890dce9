/*
 * Handles a POST preview request for one server instance and returns the resulting capability
 * response as JSON. The server instance is supplied by the framework rather than read from the
 * request body. The steps run in a fixed order: check the instance state, apply the request to the
 * inherited request bean, set the logging flag, then dispatch. The dispatcher is handed only the
 * instance and its record is wrapped, logged and returned.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.CapabilityRequestAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.api.base.AccessEndpoint;
import com.tellenix.glservice.endpoints.api.json.RestApiPreviewResponse;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tag groups this endpoint under "preview" in the generated OpenAPI documentation, and the
 * controller is registered under the bean name "preview_request".
 */
@Tag(name = "preview")
@RestController("preview_request")
public class RestApiPreview extends AccessEndpoint {

    protected static final FormatLogger LOG = FormatLogger.getLogger(RestApiPreview.class);
    private static final String logPrefix = "".intern();

    /**
     * The instance parameter is hidden from the API docs because clients only send the instanceid
     * path segment. The body is validated before the method runs.
     */
    @Operation(summary = "Preview the features available", 
            requestBody = @RequestBody(description = "Preview Request", required = true))
    @ApiResponses({
        @ApiResponse(responseCode = "200"),
        @ApiResponse(responseCode = "404", description = "Server instance not found", content = @Content),
        @ApiResponse(responseCode = "400", description = "Bad request", content = @Content)})
    @PostMapping("/api/1.0/instances/{instanceid}/preview_request")
    @EndpointSemantics(requiresAuth = true)
    @CapabilityRequestAuthorize
    @LicensingTransaction
    public RestApiPreviewResponse handlePreviewRequest(
            @Valid @org.springframework.web.bind.annotation.RequestBody PreviewRequest request,
            @Parameter(hidden = true) GlsServerInstance instance,
            @Parameter(description = "Server Instance Identifier", required = true,
                    in = ParameterIn.PATH) @PathVariable("instanceid")
                    String instanceid) 
    throws FlxException {
        // Runs first, so any FlxException it throws ends the call before the request bean is
        // changed or a capability response is built.
        checkInstanceState(instance, request);
        requestBean.applyPreviewRequest(instance, request);
        // record the request params in the MDC
        boolean cached = serviceConfig.isLoggingEnabled(instance);
        // Whether logging is on comes from the configuration for this instance and is recorded
        // against the id of the current request.
        LogContext.setLoggingEnabled(requestBean.getRequestDetails().getRequestId(), cached);
        // build the capability response
        CapabilityResponseRecord resp = capabilityDispatcher.handleCapabilityRequest(instance);
        RestApiPreviewResponse ret = new RestApiPreviewResponse(resp);
        // The response is logged at info level in its string form before it is returned.
        LOG.info(logPrefix + String.valueOf(ret));
        return ret;
    }
}
