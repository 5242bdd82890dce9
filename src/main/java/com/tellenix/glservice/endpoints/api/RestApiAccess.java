/*
 * Exposes two POST endpoints under /api/1.0/instances/{instanceid}, each taking a validated
 * AccessRequest for a server instance and answering with the response built by the inherited
 * buildAccessResponse. The first returns that response as JSON. The second fetches the instance's
 * private key through the inherited dbService, signs the response with an
 * AccessRequestResponseSigner made from the inherited objectMapper, and returns the signer itself.
 * Both handlers carry @CapabilityRequestAuthorize and @EndpointSemantics(deprecated = true). The
 * GlsServerInstance parameter is hidden from the API documentation and is resolved for the request
 * before either body runs.
 */
package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.endpoints.CapabilityRequestAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.api.base.AccessEndpoint;
import com.tellenix.glservice.endpoints.api.json.access.AccessRequestResponseSigner;
import com.tellenix.glservice.endpoints.api.json.access.RestApiAccessResponse;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.security.PrivateKey;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cloud Monetization API processes capability requests.
 * 
 */
@Tag(name="Cloud Monetization API")
@RestController("access_request")
public class RestApiAccess extends AccessEndpoint
{
	/**
	 * Protected and static, so subclasses share this one logger created for RestApiAccess rather
	 * than one for their own class.
	 */
	protected static final FormatLogger logger = FormatLogger.getLogger(RestApiAccess.class);


	/**
	 * Process access request.
	 * 
	 * @param request
	 *            servlet request
	 * @param accessRequest
	 *            access request
	 * @param svrInstance
	 *            server instance information
	 * @param svrInstId
	 *            server instance identifier
	 * @return access response
	 */
	@Profile("!caprequests-disabled")
	@Operation(summary = "REST capability request", requestBody = @RequestBody(description = "Access Request", required = true))
	@ApiResponses(value =
	{
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RestApiAccessResponse.class))),
			@ApiResponse(responseCode = "400", description = "Bad request", content = @Content),
			@ApiResponse(responseCode = "404", description = "Server instance not found", content = @Content) })
	@EndpointSemantics(deprecated = true)
	@PostMapping("/api/1.0/instances/{instanceid}/access_request")
	@CapabilityRequestAuthorize
	public RestApiAccessResponse handleRequest(HttpServletRequest request, @Valid @org.springframework.web.bind.annotation.RequestBody AccessRequest accessRequest,
			@Parameter(hidden = true) GlsServerInstance svrInstance, @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
					@PathVariable("instanceid") String svrInstId) throws FlxException
	{
		// The whole response comes from AccessEndpoint.buildAccessResponse, given the request body
		// and the resolved instance. An FlxException from it reaches the caller unchanged.
		RestApiAccessResponse resp = buildAccessResponse(accessRequest, svrInstance);
		return resp;
	}


	/**
	 * Process access request and generate a JWS for the response.
	 * 
	 * @param request
	 *            servlet request
	 * @param accessRequest
	 *            access request
	 * @param svrInstance
	 *            server instance information
	 * @param svrInstId
	 *            server instance identifier
	 * @return signer holding the signed access response
	 * @throws JsonProcessingException
	 *             raised if the response cannot be serialized
	 */
	@Profile("!caprequests-disabled")
	@Operation(summary = "REST capability request with JWS signed response.", requestBody = @RequestBody(description = "Access Request", required = true))
	@ApiResponses(value =
	{
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = AccessRequestResponseSigner.class))),
			@ApiResponse(responseCode = "404", description = "Server instance not found", content = @Content),
			@ApiResponse(responseCode = "400", description = "Bad request", content = @Content) })
	@PostMapping("/api/1.0/instances/{instanceid}/signed_access_request")
	@CapabilityRequestAuthorize
	@EndpointSemantics(deprecated = true)
	public AccessRequestResponseSigner handleRequestAndSendSignedResponse(HttpServletRequest request, @Valid @org.springframework.web.bind.annotation.RequestBody AccessRequest accessRequest,
					@Parameter(hidden = true) GlsServerInstance svrInstance, @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH)
							@PathVariable("instanceid") String svrInstId) throws FlxException, JsonProcessingException
	{
		// The key is fetched before the response is built, so the response is built only after
		// this lookup returns.
		PrivateKey signingKey = dbService.getAccessPrivateKey(svrInstance);
		// A new signer per request, because it holds this request's signed result and is itself
		// returned as the response body.
		final AccessRequestResponseSigner signer = new AccessRequestResponseSigner(objectMapper);
		// signResponse receives the built response, the instance and the key; a serialization
		// failure surfaces as the JsonProcessingException the method declares.
		signer.signResponse(buildAccessResponse(accessRequest, svrInstance), svrInstance, signingKey);
		return signer;
	}

}
