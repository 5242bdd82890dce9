/*
 * REST endpoints for creating, listing, reading and deleting the reservation groups of one server
 * instance, plus adding a single reservation to an existing group. Each mutating endpoint follows
 * the same sequence: reject backup instances, prepare the rules cache, require the reservation to
 * be held, delegate to licReservations with an EntitySaver, persist through that saver, and
 * release the reservation in a finally block. Read endpoints parse query parameters against one of
 * two QueryParamFilter specs built in the constructor, wrap persistence entities in
 * DelegatingReservationGroup and serialise them through JsonResponse. Log messages, exception keys
 * and header names all come from the STRINGS table that the static initialiser fills before any
 * instance exists.
 */
package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellenix.glservice.annotations.NoRefresh;
import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.ReservationAuthorize;
import com.tellenix.glservice.endpoints.api.base.ReservationApiBase;
import com.tellenix.glservice.endpoints.api.json.JsonResponse;
import com.tellenix.glservice.endpoints.api.json.reservationgroup.DelegatingReservationGroup;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.licensing.ReservationOutcome;
import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring registers this controller under the bean name given here; every handler relies on fields
 * inherited from ReservationApiBase (dbService, reservationService, licReservations, rulesCache,
 * log, objectMapper), so it only works as a managed bean.
 */
@RestController("resgroups")
@Tag(name = "reservation groups")
public class RestApiReservationGroups extends ReservationApiBase {

    /**
     * Table entry at index 0, accepted as an extra query key on the group list endpoint.
     */
    private static final String LIST_FILTER_KEY;

    /**
     * Table entry at index 20, read as the boolean that switches the single-group endpoint to
     * feature counts.
     */
    private static final String DETAIL_FLAG_KEY;

    /**
     * Shared lookup table of interned strings; each index is fixed by the order in which
     * decodeInto writes segments, so changing a segment's position shifts every later index.
     */
    private static final String[] STRINGS;

    static {
        // Sized to 26 because indexes 0 to 25 are read below; writing more segments than that
        // would throw ArrayIndexOutOfBoundsException.
        String[] decoded = new String[26];
        // The returned count is the next free slot, so the second call appends its segments
        // directly after the first call's segments rather than overwriting them.
        int count = decodeInto(decoded, 0, "", 4, 89);
        decodeInto(decoded, count, "", 30, 11);
        STRINGS = decoded;
        LIST_FILTER_KEY = STRINGS[0];
        // Both keys are copied out only after STRINGS is assigned, because static fields
        // initialise in textual order and the constructor reads them later.
        DETAIL_FLAG_KEY = STRINGS[20];
    }

    /**
     * Used by the list endpoint; created paginated so RequestParams can produce a QueryPage for
     * findGroupsPage.
     */
    private final QueryParamFilter listParamSpec;

    /**
     * Used by the single-group endpoint; unpaginated because only one entity is returned.
     */
    private final QueryParamFilter detailParamSpec;

    public RestApiReservationGroups() {
        // Built per controller instance from the static keys, which are already filled in because
        // the static block runs before any constructor.
        this.listParamSpec = QueryParamFilter.createPaginated()
                .addKeys(LIST_FILTER_KEY);
        this.detailParamSpec = QueryParamFilter.createUnpaginated()
                .addKeys(STRINGS[25]);
    }

    /**
     * Unpacks length-prefixed, XOR-masked segments of the packed data into the table,
     * returning the next free slot.
     */
    private static int decodeInto(String[] target, int count, String data, int firstLength, int key) {
        // A string with no characters makes the method return count without writing, leaving those
        // slots as they were.
        int length = data.length();
        int segmentLength = firstLength;
        // Starts at -1 because the loop increments pos first; for the first segment this yields 0,
        // and for later segments it skips the character that held the length.
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            // Example with firstLength 3 and 7 characters of data: the first pass takes characters
            // 0 to 2, pos becomes 3, the character at 3 gives the next length (say 3), the next
            // pass takes 4 to 6, pos becomes 7 and the method returns.
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Each character is XORed with the segment key combined with a position mask; XOR
                // applied twice with the same value restores the input, so the same routine both
                // encodes and decodes.
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
            }
            // Interning lets equal strings share one instance, so the table entries can be
            // compared by reference as well as by equals.
            target[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos >= length) {
                return count;
            }
            // A char is used directly as the next segment length, so a single segment can be up to
            // 65535 characters long.
            segmentLength = data.charAt(pos);
        }
    }

    /**
     * Returns one of seven fixed values chosen by index % 7, so the mask repeats every seven
     * characters; for example indexes 1 and 8 both get case 1.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 97;
            case 1:
                return 57;
            case 2:
                return 63;
            case 3:
                return 109;
            case 4:
                return 87;
            case 5:
                return 78;
            default:
                return 125;
        }
    }

    @PostMapping("/api/1.0/instances/{instanceid}/reservationgroups")
    @LicensingTransaction
    @ReservationAuthorize
    @Operation(summary = "Create new reservation group", security = @SecurityRequirement(name = "jwtToken"), requestBody = @RequestBody(description = "Reservations", required = true, content = @Content(examples = @ExampleObject("{\"name\": \"group1\",\"reservations\": [{\"hostId\": {\"value\": \"dev1\",\"type\": \"STRING\"},\"reservationEntries\": [{\"featureName\": \"f1\",\"featureVersion\": \"1.0\",\"featureCount\": 1}]}]}"))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Reservation Groups", content = @Content(array = @ArraySchema(schema = @Schema(implementation = GlsReservationGroup.class, name = "ReservationGroup")))),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content) })
    public ResponseEntity<ReservationOutcome> newReservations(HttpServletRequest request,
                                                              @Parameter(hidden = true) GlsServerInstance instance,
                                                              @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
                                                              @NoRefresh @org.springframework.web.bind.annotation.RequestBody GlsReservationGroup reservations)
            throws FlxException {
        // The parsed parameters are discarded; the call is kept for whatever request validation
        // createDefault performs.
        RequestParams.createDefault(request);

        checkNotBackup(instance);
        // A true configuration value for this instance refuses group creation outright, before any
        // lock is taken.
        if (dbService.getBooleanConfigValue(instance, STRINGS[16])) {
            throw new FlxException(STRINGS[24], new Object[] { STRINGS[22] });
        }

        // Sanitised before the lock check so malformed input fails without acquiring the
        // reservation.
        reservations.sanitise();

        rulesCache.prepare(instance);
        // This check sits outside the try, so when the reservation is not held the busy exception
        // is thrown without calling unlockReservation.
        if (!licReservations.isReservationHeld(instance)) {
            log.error(STRINGS[8]);
            throw new ServiceBusyException(STRINGS[15]);
        }
        try {
            String groupName = reservations.getName();
            log.fmtInfo(STRINGS[17], reservations.getLabel());
            // Duplicate-name checking applies only to named groups; a null or empty name skips the
            // lookup, so any number of unnamed groups can be created.
            if (groupName != null && !groupName.isEmpty()) {
                GlsReservationGroup groupExisting = reservationService.findGroupByName(instance, groupName);
                if (groupExisting != null) {
                    log.fmtError(STRINGS[12], groupName);
                    throw new ApiMessageException(STRINGS[19], groupName);
                }
            }
            // The client address recorded on the group comes from the servlet request, which
            // behind a proxy is the proxy's address.
            reservations.setIpAddress(request.getRemoteAddr());
            // Links the group to this instance before licReservations processes it, since
            // addReservationGroup receives the same object.
            reservations.addRelationships(instance);

            log.fmtDebug(STRINGS[10], reservations.toString());

            EntitySaver dbSaver = new EntitySaver(dbService, reservationService);
            // The licensing layer queues entities on dbSaver instead of writing them; nothing
            // reaches the database until the save calls below.
            ReservationOutcome reservationOutcome = licReservations.addReservationGroup(instance, reservations, dbSaver);

            // The instance is saved first, then the remaining queued entities; the same two-step
            // order appears in deleteAllReservations and appendSingleReservation.
            dbSaver.save(instance);
            log.info(STRINGS[11]);
            dbSaver.save();

            // Reloads the instance after saving so the cache rebuild sees persisted state; the
            // finally block then unlocks using this reloaded reference.
            instance = dbService.findServerInstance(instanceid);
            rulesCache.rebuild(instance);

            HttpHeaders headers = new HttpHeaders();
            // The header is added only when its name entry is non-null; its value is the URI
            // reported by the licensing outcome.
            if (STRINGS[23] != null) headers.put(STRINGS[23], Collections.singletonList(reservationOutcome.getURI()));

            // Answers 201 CREATED with the outcome as the body.
            return new ResponseEntity<>(reservationOutcome, headers, HttpStatus.CREATED);
        } finally {
            licReservations.unlockReservation(instance);
        }
    }

    @GetMapping("/api/1.0/instances/{instanceid}/reservationgroups")
    @ReadAuthorize
    @Operation(summary = "Get all reservation groups, or a named reservation group", security = @SecurityRequirement(name = "jwtToken"))
    @Parameters(value = { @Parameter(name = "name", description = "Reservation group matching this name", schema = @Schema(implementation = String.class), in = ParameterIn.QUERY) })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Reservation Groups", content = @Content(array = @ArraySchema(schema = @Schema(implementation = GlsReservationGroup.class)))),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content()) })
    public HttpEntity<JsonResponse> reservations(HttpServletRequest request,
                                                 @Parameter(hidden = true) GlsServerInstance instance,
                                                 @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid)
            throws FlxException, JsonProcessingException {
        // Parsing with listParamSpec restricts the accepted query keys and yields the page
        // settings read below.
        RequestParams params = RequestParams.create(request, listParamSpec);
        boolean detailedView = RestApiAuthorizeCommon$Token.isFlag();

        checkNotBackup(instance);
        // When this parameter is present the endpoint looks up one group by name instead of paging
        // through all of them.
        String name = params.getString(STRINGS[6]);
        QueryPage pageSpec = params.getQueryPage();

        List<?> groupList;
        Page groupPage;

        if (name != null) {
            GlsReservationGroup group = reservationService.findGroupByName(instance, name);
            if (group == null) {
                // An unknown name raises ResourceNotFoundException rather than returning an empty
                // list.
                throw new ResourceNotFoundException(STRINGS[9], new Object[] { name });
            }

            // Wraps the single match as a page of size 1 with one total element, so getTotalPages
            // gives 1 and the pagination headers stay consistent with the list case.
            Page pageObject = new PageImpl<>(Collections.singletonList(new DelegatingReservationGroup(group)),
                    PageRequest.of(0, 1), 1L);
            groupList = pageObject.getContent();
            groupPage = pageObject;
            // When the flag is set, the single-name result is replaced by the full paged list,
            // using the same query as the branch without a name.
            if (detailedView) {
                groupPage = reservationService.findGroupsPage(instance, pageSpec
                        .toPageable());
                groupList = DelegatingReservationGroup.wrapAll(groupPage.getContent());
            }

        } else {
            groupPage = reservationService.findGroupsPage(instance, pageSpec.toPageable());
            groupList = DelegatingReservationGroup.wrapAll(groupPage.getContent());
        }

        log.fmtDebug(STRINGS[14], groupPage.getNumberOfElements(), pageSpec.toString(), groupPage.getTotalPages());

        // methodOn records the call on a proxy to build a self link for this mapping; it does not
        // run the handler again.
        Link link = WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(RestApiReservationGroups.class).reservations(request, instance, instanceid)).withSelfRel();
        // Totals come from whichever page was selected above, so a named lookup reports one
        // element on one page.
        PaginationHeaders headers = new PaginationHeaders(link, pageSpec, groupPage.getTotalElements(), groupPage.getTotalPages());

        return new HttpEntity<>(new JsonResponse(objectMapper, groupList), headers.getHttpHeaders());
    }

    @DeleteMapping("/api/1.0/instances/{instanceid}/reservationgroups")
    @LicensingTransaction
    @ReservationAuthorize
    @ResponseStatus(HttpStatus.GONE)
    @Operation(summary = "Delete all reservation groups", security = @SecurityRequirement(name = "jwtToken"))
    public void deleteAllReservations(HttpServletRequest request,
                                      @Parameter(hidden = true) GlsServerInstance instance,
                                      @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid)
            throws FlxException, IOException {
        // Parameters are parsed only for their validation side effects; this endpoint reads no
        // query values.
        RequestParams.createDefault(request);

        checkNotBackup(instance);
        // The lock check follows prepare, as in the other mutating endpoints, and a failed check
        // throws before the try, so no unlock is attempted.
        rulesCache.prepare(instance);
        if (!licReservations.isReservationHeld(instance)) {
            log.error(STRINGS[8]);
            throw new ServiceBusyException(STRINGS[15]);
        }
        try {
            log.info(STRINGS[3]);
            EntitySaver dbSaver = new EntitySaver(dbService, reservationService);

            licReservations.deleteAllReservationGroups(instance, dbSaver);
            // Called after the groups are removed so the rules cache installs its default model
            // for an instance with no reservations.
            rulesCache.installDefaultModelAfterDeletingReservations(instance);

            dbSaver.save(instance);
            log.info(STRINGS[11]);
            dbSaver.save();

            // Reloaded only so the finally block unlocks using the persisted instance; the method
            // returns nothing.
            instance = dbService.findServerInstance(instanceid);

        } finally {
            licReservations.unlockReservation(instance);
        }
    }

    @PostMapping("/api/1.0/instances/{instanceid}/reservationgroups/{gid}")
    @LicensingTransaction
    @ReservationAuthorize
    @Operation(summary = "Add new reservation to group", security = @SecurityRequirement(name = "jwtToken"), requestBody = @RequestBody(description = "New reservation", required = true, content = @Content(examples = @ExampleObject("{\"hostId\":{\"value\":\"dev3\",\"type\":\"STRING\"},\"reservationEntries\":[{\"featureName\":\"f1\",\"featureVersion\":\"1.0\",\"featureCount\":1}]}"))))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Reservation Group", content = @Content(examples = @ExampleObject("{\"status\": \"SUCCESS\",\"uri\": \"/api/1.0/instances/{instanceid}/reservations/{rid}\"}"))),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content()) })
    public ResponseEntity<ReservationOutcome> appendSingleReservation(HttpServletRequest request,
                                                                      HttpServletResponse response,
                                                                      @Parameter(hidden = true) GlsServerInstance instance,
                                                                      @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
                                                                      @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") Long gid,
                                                                      @NoRefresh @org.springframework.web.bind.annotation.RequestBody GlsReservation newReservation)
            throws FlxException {

        RequestParams.createDefault(request);

        checkNotBackup(instance);
        // Sanitised before locking so rejected input never holds the reservation.
        newReservation.sanitise();
        rulesCache.prepare(instance);
        if (!licReservations.isReservationHeld(instance)) {
            log.error(STRINGS[8]);
            throw new ServiceBusyException(STRINGS[15]);
        }

        try {
            log.fmtInfo(STRINGS[5], gid);

            // Looks up the group within this instance; the helper is inherited and decides what
            // happens for an unknown id.
            GlsReservationGroup group = getReservationGroup(instance, gid.longValue());

            // Attaches the reservation to both the instance and the group and records the client
            // address in a single call.
            newReservation.addRelationships(instance, group, request.getRemoteAddr());
            log.fmtDebug(STRINGS[21], newReservation.toString());

            EntitySaver dbSaver = new EntitySaver(dbService, reservationService);
            // Like group creation, the licensing layer queues changes on dbSaver and returns an
            // outcome whose URI is used for the response header.
            ReservationOutcome reservationOutcome = licReservations.addReservation(instance, group, newReservation, dbSaver);

            dbSaver.save(instance);
            log.info(STRINGS[1]);
            dbSaver.save();

            HttpHeaders headers = new HttpHeaders();
            // Uses a different table entry for the header name than group creation does; the
            // header is skipped when that entry is null.
            if (STRINGS[2] != null) headers.put(STRINGS[2], Collections.singletonList(reservationOutcome.getURI()));

            // Responds 201 CREATED; the API docs above list 201 for this endpoint, while group
            // creation is documented as 200 but also returns 201.
            return new ResponseEntity<>(reservationOutcome, headers, HttpStatus.CREATED);
        } finally {
            licReservations.unlockReservation(instance);
        }
    }

    @GetMapping("/api/1.0/instances/{instanceid}/reservationgroups/{gid}")
    @ReadAuthorize
    @Operation(summary = "Get reservation group by IDs", security = @SecurityRequirement(name = "jwtToken"))
    @Parameters(value = { @Parameter(name = "summary", description = "Return summary of reservations", schema = @Schema(implementation = Boolean.class, defaultValue = "false"), in = ParameterIn.QUERY) })
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200", description = "Reservation Group",
                    content = @Content(schema = @Schema(oneOf = { GlsReservationGroup.class, FeatureCounts.class }), examples = {
                            @ExampleObject(name = "Default", ref = "#/components/schemas/ReservationGroup"),
                            @ExampleObject(name = "Summary", value = "[{\"featureVersion\": \"1.0\",\"featureName\": \"f1\",\"featureCount\": 0}]") }
                    )
            ),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content()) })
    public HttpEntity<JsonResponse> reservationGroup(HttpServletRequest request,
                                                     HttpServletResponse response,
                                                     @Parameter(hidden = true) GlsServerInstance instance,
                                                     @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
                                                     @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") Long gid)
            throws FlxException, JsonProcessingException {
        // detailParamSpec accepts only its single key, so parameters outside that spec are handled
        // by RequestParams' own rules.
        RequestParams params = RequestParams.create(request, detailParamSpec);
        boolean detailedView = RestApiAuthorizeCommon$Token.isFlag();

        checkNotBackup(instance);
        // A missing summary parameter is read as false by getBoolean, which matches the documented
        // default.
        boolean summary = params.getBoolean(DETAIL_FLAG_KEY);
        GlsReservationGroup reservationGroup = getReservationGroup(instance, gid.longValue());

        Object result;

        // Summary mode returns per-feature counts from reservationService instead of the group
        // itself.
        if (summary) {
            result = reservationService.countFeatures(reservationGroup);
            // When the flag is set, summary mode is overridden and the full group is returned, the
            // same as the non-summary branch.
            if (detailedView) {
                result = new DelegatingReservationGroup(reservationGroup);
            }
        } else {
            result = new DelegatingReservationGroup(reservationGroup);
        }

        return new HttpEntity<>(new JsonResponse(objectMapper, result));
    }

    @DeleteMapping("/api/1.0/instances/{instanceid}/reservationgroups/{gid}")
    @LicensingTransaction
    @ReservationAuthorize
    @ResponseStatus(HttpStatus.GONE)
    @Operation(summary = "Delete reservation group by IDs", security = @SecurityRequirement(name = "jwtToken"))
    public void deleteReservationGroup(HttpServletRequest request,
                                       @Parameter(hidden = true) GlsServerInstance instance,
                                       @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid") String instanceid,
                                       @Parameter(description = "Reservation Group ID", required = true, in = ParameterIn.PATH) @PathVariable("gid") long gid)
            throws FlxException, IOException {
        // Parameters are parsed only for validation; gid comes from the path as a primitive long,
        // unlike the other group endpoints, which take a Long.
        RequestParams.createDefault(request);

        checkNotBackup(instance);
        rulesCache.prepare(instance);
        // This endpoint logs and throws with different table entries than the other mutating
        // endpoints when the reservation is not held.
        if (!licReservations.isReservationHeld(instance)) {
            log.error(STRINGS[7]);
            throw new ServiceBusyException(STRINGS[18]);
        }
        try {
            log.fmtInfo(STRINGS[4], gid);
            GlsReservationGroup groupToDelete = getReservationGroup(instance, gid);
            EntitySaver dbSaver = new EntitySaver(dbService, reservationService);

            // The licensing layer returns the updated instance, and that reference is used for the
            // cache update and for unlocking in finally.
            instance = licReservations.deleteReservationGroup(instance, groupToDelete, dbSaver);

            rulesCache.installDefaultModelAfterDeletingReservations(instance);
            // Only the queued entities are saved here; unlike the other mutating endpoints, there
            // is no separate save(instance) call first.
            dbSaver.save();
            log.fmtInfo(STRINGS[13], groupToDelete.getLabel());
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Runs on success and on any exception thrown inside the try, releasing the
            // reservation taken for this request.
            licReservations.unlockReservation(instance);
        }
    }

}
