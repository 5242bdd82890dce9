/*
 * Serves GET /api/1.0/binding, returning the binding details from the inherited describeBinding as
 * a map of string keys to string values. The controller exists only when the "lls" Spring profile
 * is active, and @GlobalReadAuthorize gates access. The API documentation lists a JWT security
 * requirement and a 401 response for failed authentication.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.GlobalReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.BindingDetails;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.endpoints.api.swagger.BindingBreakStatusSchema;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides a REST API for returning binding information.
 *
 */
@Profile("lls")
@RestController("bindingrestapi")
@Tag(name="binding")
public class RestApiBindingInfo extends BindingDetails
{
	
	/**
	 * list binding information.
	 * @param request servlet request
	 * @return binding details
	 * @throws FlxException raised on failure
	 */
	@Operation(summary="List binding information", security=@SecurityRequirement(name="jwtToken"))
	@ApiResponses(value= {
			@ApiResponse(responseCode="200", content = @Content(schema=@Schema(implementation = BindingBreakStatusSchema.class))),
			@ApiResponse(responseCode="401", description="Authentication failed", content=@Content)
	})
	@GetMapping("/api/1.0/binding")
	@GlobalReadAuthorize
	public Map<String,String> showBinding(HttpServletRequest request) throws FlxException
	{
		// The created RequestParams is not kept. The call still runs before describeBinding, so
		// anything it throws ends the request before any binding data is gathered.
		RequestParams.createDefault(request);
		// The map comes straight from BindingDetails.describeBinding; nothing here filters or
		// reshapes it before it is returned.
		return describeBinding();
	}
	
}
