/*
 * Issues JSON Web Tokens to callers who post a user name and password, under the datacenter
 * profile. Both POST handlers build RequestParams from the request and the inherited apiSettings,
 * read an optional integer of token seconds (default 0) and attach the user name to the request
 * through SecurityHelper. They then hand off to the inherited authenticate method. The first
 * returns the Token object for Spring to serialize; the second unwraps its string and returns it
 * as text/plain. The handlers read their parameter keys from lookupStrings, which the static block
 * fills once at class load.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/** Endpoint providing a JSON Web Token (JWT) given a valid username and password */
@RestController(value = "globauthorize")
@Profile("datacenter")
@Tag(name = "global security")
public class RestApiGlobalAuthorize extends ApiAuthorizer {

	/**
	 * Written once by the static initializer and read-only afterwards; the handlers use entries 0
	 * and 1 as keys for getIntOrDefault.
	 */
	private static final String[] lookupStrings;

	// Decodes the packed lookup strings: each chunk is preceded by its length
	static {
		// Sized for two entries; each chunk fills one slot, so the packed data can hold at most
		// two chunks.
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Only the first chunk's length is fixed here; each later chunk's length is the character
		// stored just before it.
		int chunkLength = 7;
		// Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk,
		// and step over the length character for each later one.
		int offset = -1;
		// With no packed data, every entry becomes "" rather than staying null, so the handlers
		// never pass a null key.
		if (packedLength == 0) java.util.Arrays.fill(decoded, ""); else
		while (true) {
			offset++;
			decoded[count++] = decodeChunk(packed.substring(offset, offset + chunkLength));
			// The offset moves past the chunk just read; the loop ends once that reaches or passes
			// the end of the packed data.
			if ((offset += chunkLength) >= packedLength) {
				break;
			}
			// The character's numeric value becomes the next chunk length, e.g. a char with value
			// 12 means the next 12 characters after it.
			chunkLength = packed.charAt(offset);
		}
		lookupStrings = decoded;
	}

	/**
	 * Each character is XORed with 125 ^ mask, where mask cycles by pos % 7; position 8 uses the
	 * case 1 mask because 8 % 7 = 1. Interning makes equal results share one String instance.
	 */
	private static String decodeChunk(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 80;
					break;
				case 3:
					mask = 78;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 21;
					break;
				default:
					mask = 28;
					break;
			}
			// Both operands are below 128, so only the low seven bits of each char can change.
			chars[pos] = (char) (chars[pos] ^ (125 ^ mask));
		}
		return new String(chars).intern();
	}
	
    /**
     * These annotations only shape the generated OpenAPI description; the 200 schema names the
     * Token type that this handler returns.
     */
    @Operation(
		summary = "Authorize user for global access",
		description = "Returns a JSON Web Token for use on secured endpoints.",
		requestBody = @RequestBody(description="Name and password for authentication", required = true )
    )
    @ApiResponses({
    		@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RestApiAuthorizeCommon$Token.class))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "429", description = "Too many failed requests", content = @Content),
    		@ApiResponse(responseCode = "403", description = "Forbidden: request incompatible with security state", content = @Content)
		 })
    @Parameters({
    		@Parameter(name="expires", description="Token expiry (as interval expression)",
    				schema=@Schema(implementation=String.class), in=ParameterIn.QUERY)
    })
    @PostMapping(value="/api/1.0/authorize")
    public RestApiAuthorizeCommon$Token operatorAuthorize(HttpServletRequest request, HttpServletResponse response,
    		@org.springframework.web.bind.annotation.RequestBody final RestApiAuthorizeCommon$AuthorizeParams authParams) throws FlxException {
    	
        // The parsed parameters depend on both the request and the controller's apiSettings.
        RequestParams requestParams = RequestParams.create(request, this.apiSettings);
    	
		// If the parameter is absent, tokenSeconds is 0 and is passed on unchanged to
		// authenticate.
		int tokenSeconds = requestParams.getIntOrDefault(lookupStrings[1], 0);
		String username = authParams.getUser();
		// The user name is attached before authenticate runs, so it is already on the request when
		// authentication succeeds or throws.
		SecurityHelper.attachUserDetails(request, null, username);
		// A FlxException from authenticate propagates to Spring; no token object is built here in
		// that case.
		return authenticate(request, response, null, username, authParams.getPassword(),tokenSeconds);    	
    }

    /**
     * Same flow as operatorAuthorize, but the reply body is the bare token string instead of the
     * JSON Token object.
     */
    @Operation(
		summary = "Authorize user for global access",
		description = "Returns a JSON Web Token for use on secured endpoints.(as text, not JSON). You may need to specify Accept:text/plain.",
		requestBody = @RequestBody(description="Name and password for authentication", required = true )
    )
    @ApiResponses({
    		@ApiResponse(responseCode = "200"),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "429", description = "Too many failed requests", content = @Content),
    		@ApiResponse(responseCode = "403", description = "Forbidden: request incompatible with security state", content = @Content)
		 })
    @Parameters({
    		@Parameter(name="expires", description="Token expiry (as interval expression)",
    				schema=@Schema(implementation=String.class), in=ParameterIn.QUERY)
    })
    @PostMapping(value="/api/1.0/authorize.token", produces= MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<String> operatorAuthorizeAsText(HttpServletRequest request, HttpServletResponse response,
    		@org.springframework.web.bind.annotation.RequestBody final RestApiAuthorizeCommon$AuthorizeParams authParams) throws FlxException {
    	
        RequestParams requestParams = RequestParams.create(request, this.apiSettings);
    	
		// Reads entry 0 of lookupStrings, whereas the JSON handler reads entry 1.
		int tokenSeconds = requestParams.getIntOrDefault(lookupStrings[0], 0);
		String username = authParams.getUser();
		SecurityHelper.attachUserDetails(request, null, username);
		// The full Token is obtained first, and only its string is sent back.
		RestApiAuthorizeCommon$Token token = authenticate(request, response, null, username, authParams.getPassword(), tokenSeconds);
		HttpHeaders headers = new HttpHeaders();
	    // Setting the content type explicitly keeps the reply as plain text to match the produces
	    // value of the mapping.
	    headers.setContentType(MediaType.TEXT_PLAIN);

		return new ResponseEntity<>(token.getToken(), headers,HttpStatus.OK);
    		
    }
    	
}
