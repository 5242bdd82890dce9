/*
 * Lets a caller authorized as a producer replace or clear the checkout script stored for a server
 * instance. The PUT handler takes the script as plain text and compiles it strictly through
 * MvelExpressions with the instance's server ID. Only if compileStrict returns without throwing is
 * the script saved through dbService and logged. The DELETE handler stores null for the same
 * instance. The instance arrives as a hidden parameter, and the instanceid path variable is
 * declared but not read in either body. The static block fills lookupStrings, which hold the two
 * log messages.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.checkout.MvelExpressions;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.SecuredProducerAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "restapiIdentity")
@Tag(name = "identity") 
public class RestApiIdentityData extends ApiBase  {

	/**
	 * Its fmtInfo method takes a format string and an argument array, as used by the update
	 * handler.
	 */
	private final static FormatLogger logger = FormatLogger.getLogger(RestApiIdentityData.class);

	private static final String[] lookupStrings;

	// Decodes the packed lookup strings: each chunk is preceded by its length
	static {
		// Two entries: index 0 is the update log format and index 1 is the delete log message.
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Fixed length of the first chunk; each later length is read from the character before its
		// chunk.
		int chunkLength = 31;
		int offset = -1;
		// If there is no packed data, the loop is skipped and both entries stay null, because this
		// class has no fill branch.
		if (packedLength > 0)
		while (true) {
			offset++;
			decoded[count++] = decodeChunk(packed.substring(offset, offset + chunkLength));
			if ((offset += chunkLength) >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		lookupStrings = decoded;
	}

	/**
	 * Each character is XORed with 43 ^ mask, and mask cycles by pos % 7; position 9 uses the case
	 * 2 mask because 9 % 7 = 2. The result is interned.
	 */
	private static String decodeChunk(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 110;
					break;
				case 1:
					mask = 65;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 47;
					break;
				case 4:
					mask = 36;
					break;
				case 5:
					mask = 50;
					break;
				default:
					mask = 5;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (43 ^ mask));
		}
		return new String(chars).intern();
	}

	@Operation(
			summary = "Update checkout script for server instance",
			description = "Only available if security is enabled, and a producer role is supplied.",
			security=@SecurityRequirement(name="jwtToken"),
			requestBody = @RequestBody(description = "Checkout Script", required = true))
	@ApiResponses({
		@ApiResponse(responseCode = "200"),			
		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content) 
	})
	@LicensingTransaction
	@PutMapping(
			value = "/api/1.0/instances/{instanceid}/scripts/checkout", consumes = MediaType.TEXT_PLAIN_VALUE)
	@SecuredProducerAuthorize
	@ResponseBody
	public void updateCheckoutScript(HttpServletRequest request, 
			@org.springframework.web.bind.annotation.RequestBody String checkoutScript,
			@Parameter(hidden = true) GlsServerInstance instance,
			@Parameter(description = "Server Instance Identifier", required=true, in=ParameterIn.PATH) @PathVariable(name = "instanceid") String instanceid
	) throws Exception {

		try {
			// A null or blank script changes nothing and reports no error; the request still
			// completes normally.
			if (null != checkoutScript && !checkoutScript.trim().isEmpty()) {
				// Compilation comes before storage, so if compileStrict throws, neither the save
				// nor the log runs.
				MvelExpressions.compileStrict(checkoutScript, instance.getServerInstanceId());
				dbService.setCheckoutScript(instance, checkoutScript);
				// The whole script text is passed as the format argument of the log line.
				logger.fmtInfo(lookupStrings[0], new Object[]{checkoutScript});
			}
		}  catch (Exception e) {
			// toException returns its argument, so the original exception is rethrown unchanged.
			throw toException(e);
		}
	}	

	
	@Operation(
			summary = "Delete checkout script for server instance",
			description = "Only available if security is enabled, and a producer role is supplied.",
			security=@SecurityRequirement(name="jwtToken"))
	@ApiResponses({
		@ApiResponse(responseCode = "200"),			
		@ApiResponse(responseCode = "401", description = "Authentication failed") 
	})
	@LicensingTransaction
	@DeleteMapping("/api/1.0/instances/{instanceid}/scripts/checkout")
	@SecuredProducerAuthorize
	@ResponseBody
	public void deleteCheckoutScript(HttpServletRequest request,
			@Parameter(hidden = true) GlsServerInstance instance,
			@Parameter(description = "Server Instance Identifier", required=true, in=ParameterIn.PATH) @PathVariable(name = "instanceid") String instanceid) {

		// Passing null is how this handler clears the stored script for the instance.
		dbService.setCheckoutScript(instance, null);
		logger.info(lookupStrings[1]);
	}
	
	private static Exception toException(Exception exception) {
		 return exception;		
	}
}
