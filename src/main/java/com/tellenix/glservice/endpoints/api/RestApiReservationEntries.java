/*
 * Exposes REST endpoints that add entries to a reservation, delete one entry, read one entry and
 * change one entry's state, all under an instance, reservation group and reservation path. The
 * three changing endpoints follow one order. They set up request parameters, reject a backup
 * instance and make sure the rules cache is loaded. They then require isReservationHeld before a
 * try block that does the work through an EntitySaver, saves it, reloads the instance and finally
 * calls unlockReservation. The read endpoint returns the entry with a self link header. Log texts
 * and header names come from a static message table filled once at class load.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.annotations.NoRefresh;
import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.ReservationAuthorize;
import com.tellenix.glservice.endpoints.api.base.ReservationApiBase;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.licensing.ReservationOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.FeatureInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-API implementation fragment.<BR>
 * This class contains methods which are related to reservation entry resources.
 */

@RestController("resentries")
@Tag(name = "reservation entries")
public class RestApiReservationEntries extends ReservationApiBase {

	/**
	 * Indexed table of log texts, error texts and header names used by every endpoint; it is
	 * assigned exactly once, in the static block below.
	 */
	private static final String[] messages;

	// Decodes the packed message table at class load time.
	static {
		// Holds up to 19 entries in the order they are unpacked; slots never filled stay null,
		// which is why the header code checks entries for null.
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// Length of the first chunk; each later chunk's length is read from the character just
		// before it in the packed string.
		char chunkLength = 'A';
		int pos = -1;
		// When the packed string has no characters, the array is published as it is and no
		// decoding runs.
		if (packedLength == 0) messages = decoded; else
		outer: while (true) {
			// The first packed segment is unmasked with this key; the second segment switches to
			// key 6 further down.
			int key = 27;
			// pos starts at -1, so this step moves it onto the first chunk, or past the length
			// character for later chunks.
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			// pass stays -1 while the first segment is read and becomes 0 for the second, which
			// selects the switch branch below.
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String plain = new String(chars).intern();
						// Both branches store the unmasked chunk and advance pos past it; they
						// differ only in what happens when a segment runs out.
						switch (pass) {
							// In the second segment, running out of input publishes the table and
							// leaves all loops; otherwise the next length is read and the chunk is
							// taken below.
							case 0:
								decoded[count++] = plain;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									break;
								}
								messages = decoded;
								break outer;
							// In the first segment, more input continues the outer loop; at its
							// end the code loads the second segment, resets pos to -1 and falls
							// through to start it with pass 0.
							default:
								decoded[count++] = plain;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = 'z';
								pos = -1;
								break;
						}
						key = 6;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					// The mask cycles through seven constants by character position, so positions
					// 0, 7, 14 and so on share one mask.
					switch (index % 7) {
						case 0:
							mask = 87;
							break;
						case 1:
							mask = 120;
							break;
						case 2:
							mask = 57;
							break;
						case 3:
							mask = 70;
							break;
						case 4:
							mask = 95;
							break;
						case 5:
							mask = 96;
							break;
						default:
							mask = 89;
							break;
					}
					// XOR with key ^ mask applied to every character of the chunk in place; the
					// result is interned once the index reaches the chunk length.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	/**
	 * Append reservation entries to existing reservation.
	 */
	@PostMapping(value = "/api/1.0/instances/{instanceid}/reservationgroups/{gid}/reservations/{rid}/entries")
	@ReservationAuthorize
	@LicensingTransaction
	@Operation(summary = "Add reservation entry to reservation", security = @SecurityRequirement(name = "jwtToken"), requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Reservation Entries", required = true))
	public ResponseEntity<ReservationOutcome> appendReservationEntry(final HttpServletRequest request, @Parameter(hidden = true) GlsServerInstance instance,
			                     @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
			                     @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") long gid,
			                     @Parameter(description = "Reservation ID", required = true, in = ParameterIn.PATH) @PathVariable("rid") long rid,
			                     @NoRefresh @org.springframework.web.bind.annotation.RequestBody final List<GlsReservationEntry> newEntries) throws FlxException {

		// Request parameters are set up before any check, so later code that reads them sees the
		// defaults for this request.
		RequestParams.createDefault(request);
		checkNotBackup(instance);			
		// Each incoming entry is sanitised before it reaches rule loading or the licensing call.
		newEntries.forEach(r -> r.sanitise());
		
		rulesCache.ensureLoaded(instance);
		
		// If the check fails, the method throws before the try block, so unlockReservation is not
		// called for this request.
		if (!licReservations.isReservationHeld(instance)) {
			log.error(messages[12]);			
			throw new ServiceBusyException(messages[3]);
		}		
		try {
			log.fmtInfo(messages[11], new Object[] {rid, gid});		
		    GlsReservation reservation = getReservation2(instance, gid, rid);
		    final GlsHostid hostid = reservation.getHostId();
		    if (log.isDebugEnabled()) {
				log.fmtDebug(messages[9], new Object[] {newEntries} );
			}
		    // Changes made by addReservationEntries are collected in this saver and written only
		    // by save() after the log line.
		    EntitySaver entitySaver = new EntitySaver(dbService, reservationService);
		    ReservationOutcome reservationReport = licReservations.addReservationEntries(instance, reservation, newEntries, request.getRemoteAddr(), entitySaver);
		    log.fmtInfo(messages[13], new Object[] {hostid, reservation.getGroup().getLabel() });
		    entitySaver.save();
		    // The instance is reloaded after saving, so the finally block unlocks with the fresh
		    // record; on an earlier exception it unlocks with the original one.
		    instance = dbService.findServerInstance(instanceid);
		    HttpHeaders responseHeaders = new HttpHeaders();
		    // The outcome's URI is sent as a header only when that table entry is non-null; the
		    // response status is 201 CREATED.
		    if (messages[4] != null) responseHeaders.put(messages[4], Collections.<String>singletonList(reservationReport.getURI()));
		    final  ResponseEntity<ReservationOutcome> response = new ResponseEntity<ReservationOutcome>(reservationReport, responseHeaders, HttpStatus.CREATED);
		    return(response);		    		 		  		  
		} finally {
			// Runs on success and on any exception thrown inside the try, so the hold taken before
			// the try is always released there.
			licReservations.unlockReservation(instance);
			
		}
	}


		
	/**
	 * Delete single reservation entry.
	 */
	@DeleteMapping(value = "/api/1.0/instances/{instanceid}/reservationgroups/{gid}/reservations/{rid}/entries/{eid}")
	@ReservationAuthorize
	@LicensingTransaction
	@ResponseStatus(HttpStatus.GONE)
	@Operation (summary = "Delete single reservation entry", security = @SecurityRequirement(name = "jwtToken"))
	public void deleteSingleReservationEntry(HttpServletRequest request, HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance instance,
            @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
            @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") Long gid,
            @Parameter(description = "Reservation ID", required = true, in = ParameterIn.PATH) @PathVariable("rid") Long rid,
            @Parameter(description = "Reservation Entry ID", required = true, in = ParameterIn.PATH) @PathVariable("eid") final Long eid)
	throws FlxException {
								
			// Same set-up order as the append endpoint; on success Spring answers 410 GONE from
			// the ResponseStatus annotation, with no body.
			RequestParams.createDefault(request);			
			checkNotBackup(instance);

			rulesCache.ensureLoaded(instance);			
			if (!licReservations.isReservationHeld(instance)) {
				log.error(messages[0]);
				throw new ServiceBusyException(messages[18]);				
			}	
		try {
			log.fmtInfo(messages[17], new Object[] {eid, rid, gid});			
			GlsReservation reservation = getReservation2(instance, gid, rid);
			final GlsHostid hostid = reservation.getHostId();		
			// The entry is looked up by id only; a null result becomes ResourceNotFoundException,
			// which still passes through the finally unlock.
			GlsReservationEntry entry = reservationService.findEntryById(instance, eid);
			if (entry == null) {
				throw new ResourceNotFoundException(messages[10]);
			}			
			// Feature name, version and count are captured before deletion so the log line can
			// describe the removed entry.
			FeatureInfo featureInfo = new FeatureInfo(entry.getFeatureName(), entry.getFeatureVersion(), entry.getFeatureCount());			
			EntitySaver entitySaver = new EntitySaver(dbService, reservationService);
			licReservations.deleteReservationEntry(instance, entry, entitySaver);
			log.fmtInfo(messages[5], new Object[] {featureInfo, hostid, reservation.getGroup().getLabel() });
			entitySaver.save();
			// Reloading before unlock mirrors the append endpoint, so unlock works on the saved
			// state.
			instance = dbService.findServerInstance(instanceid);
		} finally {
			licReservations.unlockReservation(instance);			
		}
	}	
	

	/**
	 * Get single reservation entry, with a self link in the response headers.
	 */
	@GetMapping(value = "/api/1.0/instances/{instanceid}/reservationgroups/{gid}/reservations/{rid}/entries/{eid}")
	@ReadAuthorize
	@Operation(summary = "Get single reservation entry by ID", security = @SecurityRequirement(name = "jwtToken"))
	public HttpEntity<GlsReservationEntry> singleReservationEntry(HttpServletRequest request, @Parameter(hidden = true)  GlsServerInstance instance,
			@Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
            @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") long gid,
            @Parameter(description = "Reservation ID", required = true, in = ParameterIn.PATH) @PathVariable("rid") long rid,
            @Parameter(description = "Reservation Entry ID", required = true, in = ParameterIn.PATH) @PathVariable("eid") long eid)
	throws FlxException {
		
		
		// Read-only path: no rules cache load, no hold check and no unlock; getReservationEntry
		// resolves the entry from gid, rid and eid.
		RequestParams.createDefault(request);
		checkNotBackup(instance);		
		GlsReservationEntry entry = getReservationEntry(instance, gid, rid, eid);		
		List<String> links = new ArrayList<String>();			
	    // methodOn records a call to this same handler, and linkTo turns its mapping into the
	    // request's own URL, added as the self link.
	    links.add( WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(RestApiReservationEntries.class).singleReservationEntry(request, instance, instanceid, gid, rid, eid)).withSelfRel().toString());
	    HttpHeaders headers = new HttpHeaders();
	    // The link list is sent under the header named by this table entry, and only if that entry
	    // is non-null.
	    if (messages[16] != null) headers.put(messages[16], links);
		return(new HttpEntity<GlsReservationEntry>(entry, headers));		
	}


	
	/**
	 * Change state of single reservation entry.
	 */
	@PutMapping(value = "/api/1.0/instances/{instanceid}/reservationgroups/{gid}/reservations/{rid}/entries/{eid}/state")
	@ReservationAuthorize
	@LicensingTransaction
	@Operation(summary = "Change state for a single reservation entry", security = @SecurityRequirement(name = "jwtToken"), requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Reservation entry state", required = true))
	public ReservationOutcome changeSingleReservationEntryState(final HttpServletRequest request, HttpServletResponse response,  @Parameter(hidden = true) GlsServerInstance instance,
            @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") final String instanceid,
            @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") Long gid,
            @Parameter(description = "Reservation ID", required = true, in = ParameterIn.PATH) @PathVariable("rid") Long rid,
            @Parameter(description = "Reservation Entry ID", required = true, in = ParameterIn.PATH) @PathVariable("eid") Long eid,
            @org.springframework.web.bind.annotation.RequestBody final ReservationEntryState newState)
    throws FlxException {
		
		RequestParams.createDefault(request);
		// Read before any other work; its value decides, after the try block, whether the query
		// filter base path is reset.
		boolean tokenFlag = RestApiAuthorizeCommon$Token.isNotFlag();
		checkNotBackup(instance);			
	    rulesCache.ensureLoaded(instance);
	    // UNASSIGNED is rejected with ApiException before the hold check, so such a request never
	    // calls unlockReservation.
	    if (newState == ReservationEntryState.UNASSIGNED) {
	    	throw new ApiException(messages[8], new Object[]{newState.toString()});	    	
	    }
	    if (!licReservations.isReservationHeld(instance)) {
	    	log.error(messages[12]);
		    throw new ServiceBusyException(messages[3]);	
	    }
	    ReservationOutcome reservationReport;
	    try {
	        // ENABLED picks one message text; every other allowed state, such as a disabled one,
	        // picks the other.
	        log.fmtInfo(messages[1], (newState == ReservationEntryState.ENABLED ? messages[6] : messages[14]), eid, rid, gid);	
	    	// Get reservation
		    GlsReservation reservation = getReservationEntry(instance, gid, rid, eid).getReservation();
		    // The reservation comes from the entry resolved through gid, rid and eid, while the
		    // entry changed below is fetched again by eid alone.
		    final GlsHostid hostid = reservation.getHostId();		    
		    // FeatureInfo
		    GlsReservationEntry entry = reservationService.findEntryById(instance, eid);		      		    
		    // Feature details are taken before the state change so the log shows the entry as it
		    // was.
		    FeatureInfo featureInfo = new FeatureInfo(entry.getFeatureName(), entry.getFeatureVersion(), entry.getFeatureCount());				      		   						      		    
		    // Change state of reservation entry
		    EntitySaver entitySaver = new EntitySaver(dbService, reservationService);
		    // The outcome returned to the client comes from this call; the state change is written
		    // only when save() runs.
		    reservationReport = licReservations.setReservationEntryState(instance, entry, newState, entitySaver);	
		    log.fmtInfo(messages[15], featureInfo, hostid, reservation.getGroup().getLabel(), (newState == ReservationEntryState.ENABLED ? messages[7] : messages[2]) );			      
		    entitySaver.save();
		    instance = dbService.findServerInstance(instanceid);	
	    } finally {
		    licReservations.unlockReservation(instance);			  
	    }
	    // Only when the token flag was read as false is the base path reset to an empty string,
	    // after the unlock has run.
	    if (!tokenFlag) {
	    	QueryParamFilter.setBasePath("");
	    }
	    // Spring serialises the outcome as the response body with its default 200 status.
	    return(reservationReport);
	}
	
}
