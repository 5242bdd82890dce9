/*
 * Admin-only endpoints under the lls profile that report the server's host IDs and choose which
 * one is active. Spring injects CapaCaller and ActiveHostIdService through setters. Both GET
 * handlers read through the service; the PUT handler rejects a null body, stores the selection,
 * calls callHomeImmediate and returns a freshly built HostIdConfiguration. Each handler first
 * calls RequestParams.createDefault on the request. A static block builds lookupStrings from two
 * packed blocks with different keys, and setSelectedHostId uses them as log and error messages.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.AdminAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.json.hostid.HostIdConfiguration;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController(value="hostids")
@Profile("lls")
@Tag(name = "hostids")
public class RestApiHostids extends ApiBase {

	/**
	 * Injected by setter; used only after a new host ID has been stored.
	 */
	private CapaCaller capaCaller;

	/**
	 * Shared by all three handlers for reading and writing the active host ID.
	 */
	private ActiveHostIdService activeHostIdService; 

	/**
	 * Four entries: those from the first packed block come first, followed by those from the
	 * second.
	 */
	private static final String[] lookupStrings;

	// Decodes the two packed blocks of lookup strings: each chunk is preceded by its length
	static {
		// A single count runs across both blocks, so the second block's chunks continue where the
		// first block's stopped.
		String[] decoded = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Fixed length of the first chunk in the first block; later lengths come from the
		// character preceding each chunk.
		int chunkLength = 4;
		int offset = -1;
		// If the first block is empty, all four entries are set to "", and the second block can
		// then only overwrite some of them.
		if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
		while (true) {
			offset++;
			decoded[count++] = decodeChunk(packed.substring(offset, offset + chunkLength), 118);
			if ((offset += chunkLength) >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		// The offset and chunk length are reset for the second block, but count is not, so its
		// entries follow the first block's.
		packed = "";
		packedLength = "".length();
		chunkLength = 27;
		offset = -1;
		// Unlike the first block, this one has no fill branch; when it is empty, the entries keep
		// whatever the first pass left.
		if (!packed.isEmpty())
		while (true) {
			offset++;
			decoded[count++] = decodeChunk(packed.substring(offset, offset + chunkLength), 50);
			if ((offset += chunkLength) >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		lookupStrings = decoded;
	}

	/**
	 * Each character is XORed with key ^ mask, and mask cycles by pos % 7. For example, position
	 * 10 gives 10 % 7 = 3 and so mask 81. The first block uses key 118 and the second uses key 50.
	 */
	private static String decodeChunk(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 7) {
				case 0:
					mask = 64;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 81;
					break;
				case 4:
					mask = 123;
					break;
				case 5:
					mask = 69;
					break;
				default:
					mask = 119;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	
	@Autowired
	public void setCapaCaller(CapaCaller capaCaller) {
		this.capaCaller = capaCaller;
	}
	
	@Autowired
	public void setActiveHostIdService(ActiveHostIdService activeHostIdService) {
		this.activeHostIdService = activeHostIdService;
	}
	
	@AdminAuthorize
	@Operation(
			summary = "Get native server hostids",
			description = "All Server Host IDs with active (selected) Host ID",
			security = @SecurityRequirement(name = "jwtToken")
	)
	@ApiResponses({
		@ApiResponse(responseCode = "200"),			
		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content) 
	})
	@GetMapping("/api/1.0/hostids")
	public HostIdConfiguration hostids(HttpServletRequest request) throws FlxException { 

	    // The return value is not kept.
	    RequestParams.createDefault(request);

		return new HostIdConfiguration(this.activeHostIdService);
	}

	@AdminAuthorize
	@Operation(
			summary = "Get selected (active) server hostid",
			security = @SecurityRequirement(name = "jwtToken")
	)
	@ApiResponses({
		@ApiResponse(responseCode = "200"),			
		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content) 
	})
	@GetMapping("/api/1.0/hostids/selected")
	public HostId selectedHostid(HttpServletRequest request) throws FlxException { 

	    RequestParams.createDefault(request);

		// An empty result from resolveActiveHostId yields a null return value instead of an
		// exception.
		return (HostId) this.activeHostIdService.resolveActiveHostId().orElse(null);
	}
	

	@AdminAuthorize
	@Operation(
			summary = "Set the active server hostid",
			security = @SecurityRequirement(name = "jwtToken"),
			requestBody = @RequestBody(description="Selected HostId", required = true)
	)
	@ApiResponses({
		@ApiResponse(responseCode = "200"),			
		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
		@ApiResponse(responseCode = "404", description = "Host ID does not exist", content = @Content) 
	})
	@PutMapping("/api/1.0/hostids/selected")
	public HostIdConfiguration setSelectedHostId(HttpServletRequest request, 
			@org.springframework.web.bind.annotation.RequestBody HostId selected) throws FlxException {
		
		// The try covers only parameter handling and the null check; any FlxException from them is
		// rethrown as is.
		try {
        	RequestParams.createDefault(request);

        	// A null body is reported as ResourceNotFoundException, which this operation documents
        	// as its 404 response.
        	if (selected == null) {
        		log.warn(lookupStrings[2]);
        		throw new ResourceNotFoundException(lookupStrings[1], new Object[]{lookupStrings[0]});
        	}
		} catch (FlxException e) {
			throw toFlxException(e);
		}
    	// The selection is logged before it is stored.
    	log.info(lookupStrings[3] + selected);
    	// The selection is stored first, so callHomeImmediate runs after setActiveHostId has
    	// returned, and the returned configuration is built after both calls.
    	this.activeHostIdService.setActiveHostId(selected);
    	this.capaCaller.callHomeImmediate();
		return new HostIdConfiguration(this.activeHostIdService);
	}
	
	/**
	 * Returns its argument unchanged, so callers rethrow the same exception object.
	 */
	private static FlxException toFlxException(FlxException exception) {
		 return exception;		
	}
}
