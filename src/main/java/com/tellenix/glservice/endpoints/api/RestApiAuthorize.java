package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.security.SecurityHelper;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides a REST API for authorizing.
 * <p>
 * First point of call for all users wishing to obtain a JWT.
 *
 */
@RestController("authorize")
@Tag(name = "security")
public class RestApiAuthorize extends ApiAuthorizer
{

	/* strings. */
	private static final String[] propertyKeys;
	static {
		int i = 0;
		String[] s = new String[2];
		String s2 = "";
		int total = s2.length();
		char end = '\u0007';
		int begin = -1;
		if (total == 0) java.util.Arrays.fill(s, ""); else
		outer:
		while (true) {
			begin++;
			char[] raw = s2.substring(begin, begin + end).toCharArray();
			int len = raw.length;
			
			int i1 = 0, key = 68;
			while (true) {
				if (len <= i1) {
					s[i++] = new String(raw).intern();
					begin += end;
					if (begin < total) {
						end = s2.charAt(begin);
						break;
					}
					
					break outer;
				}
				
				raw[i1] = (char)(raw[i1] ^ (key ^ (i1 % 7 == 0 ? 59 : i1 % 7 == 1 ? 41 : i1 % 7 == 2 ? 12 : i1 %
								7 == 3 ? 124 : i1 % 7 == 4 ? 125 : i1 % 7 == 5 ? 41 : 74)));
				i1++;
			}
		}
		propertyKeys = s;
	}
	
	
	/**
	 * authorize to obtain a JWT.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param svrInst
	 *            server instance details
	 * @param svrInstId
	 *            server instance identifier
	 * @param authParams
	 *            user credentials to authorize
	 * @return response wrapping JWS Token
	 * @throws FlxException
	 *             raised if authentication fails
	 */
	@Operation(
			summary = "Authenticate user for specified server instance", 
			description = "Returns a JSON Web Token for use on secured endpoints.", 
			requestBody = @RequestBody(description = "Authorize Parameters", required = true))
	@ApiResponses(value =
	{
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RestApiAuthorizeCommon$Token.class))),
			@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
			@ApiResponse(responseCode = "429", description = "Too many failed requests", content = @Content),
			@ApiResponse(responseCode = "403", description = "Forbidden: request incompatible with security state", content = @Content) })
	@PostMapping("/api/1.0/instances/{instanceid}/authorize")
	public ResponseEntity<RestApiAuthorizeCommon$Token> userAuthorize(HttpServletRequest request, HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance svrInst,
			@Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String svrInstId,
			@org.springframework.web.bind.annotation.RequestBody final RestApiAuthorizeCommon$AuthorizeParams authParams)
			throws FlxException
	{
		final RequestParams params = RequestParams.create(request, this.apiSettings);
		int expiry = params.getIntOrDefault(propertyKeys[0], 0);
		SecurityHelper.attachUserDetails(request, svrInst, authParams.getUser());
		final RestApiAuthorizeCommon$Token token = authenticate(request, response, svrInst, authParams.getUser(), authParams.getPassword(), expiry);
		return new ResponseEntity<RestApiAuthorizeCommon$Token>(token, HttpStatus.OK);
	}

	/**
	 * authorize to obtain a JWT.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param svrInst
	 *            server instance details
	 * @param svrInstId
	 *            server instance identifier
	 * @param authParams
	 *            user credentials to authorize
	 * @return response wrapping JWS Token
	 * @throws FlxException
	 *             raised if authentication fails
	 */
	@Operation(summary = "Authenticate user for specified server instance", description = "Returns a JSON Web Token for use on secured endpoints (as text, not JSON). You may need to specify Accept:text/plain.", 
			requestBody = @RequestBody(description = "Authorize Parameters", required = true))
	@ApiResponses(value =
	{
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(type = "string", description = "JSON Web Token"))),
			@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
			@ApiResponse(responseCode = "429", description = "Too many failed requests", content = @Content),
			@ApiResponse(responseCode = "403", description = "Forbidden: request incompatible with security state", content = @Content) })
	@PostMapping(value = "/api/1.0/instances/{instanceid}/authorize.token", produces =  MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<String> userAuthorizeAsText(HttpServletRequest request, HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance svrInst,
			@Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) String svrInstId,
			@org.springframework.web.bind.annotation.RequestBody final RestApiAuthorizeCommon$AuthorizeParams authParams) 
					throws FlxException
	{
		final RequestParams params = RequestParams.create(request, this.apiSettings);
		int expiry = params.getIntOrDefault(propertyKeys[1], 0);
		SecurityHelper.attachUserDetails(request, svrInst, authParams.getUser());
		final RestApiAuthorizeCommon$Token token = authenticate(request, response, svrInst, authParams.getUser(), authParams.getPassword(), expiry);
		return new ResponseEntity<String>(token.getToken(), HttpStatus.OK);
	}


}
