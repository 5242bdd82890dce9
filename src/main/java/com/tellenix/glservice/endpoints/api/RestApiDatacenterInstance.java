/*
 * Exposes datacenter-profile REST endpoints for server instances: a two-step deletion, plus
 * create, edit and add-on-update notification handlers. For deletion, a POST marks an instance
 * pending deletion, a DELETE on the instance then removes it (forced or tried), and a DELETE on
 * the request clears the mark. The pending-deletion flag on the injected GlsServerInstance is the
 * state the three deletion handlers share, so the mark must be set before the final delete can
 * succeed. Persistence goes through the inherited dbService, while frontEndDbService drops cached
 * back-office responses when an instance's enterprise changes or an add-on update arrives. Error,
 * log and key texts come from the msg table filled by the static initializer.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.AdminAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.OperatorAuthorize;
import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.dbservice.BackOfficeDbService;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * RESTful API for server instances, active in the datacenter profile.
 */
@Profile("datacenter")
@RestController("dinstance")
@Tag(name = "instances")
public class RestApiDatacenterInstance extends ApiBase {

    /**
     * service that invalidates cached back-office responses
     */
    @Autowired
    private BackOfficeDbService frontEndDbService;

    /**
     * Used only by addOnUpdate, which asks it for licenses for a matched TAG-class server before
     * that server is marked ready.
     */
    @Autowired
    private LicenseRequestor licenseRequestor;

    /**
     * allowed HTTP query parameters for the delete request
     */
    private final QueryParamFilter requestFilter 
        = QueryParamFilter.createUnpaginated()
        .addKeys(msg[3]);

    /**
     * Turns the notification's host id into the value whose cached back-office response
     * addOnUpdate invalidates at its end.
     */
    @Autowired
    private GlsHostIdBuilderBean hostidBean;

    /**
     * Table of message and key texts filled once by the static initializer; the instance field
     * requestFilter reads msg[3], which works because class initialization finishes before any
     * instance is built, and the highest index read anywhere is msg[10].
     */
    private static final String[] msg;

    /**
     * Deletes a server instance whose deletion has been requested before.
     * <p>
     * If the flag query parameter is set, the instance is deleted unconditionally,
     * otherwise only a try-delete is made, which fails with an error if the instance
     * cannot be deleted at the moment.
     * @param request
     * @param response
     * @param instance
     * @param instanceid
     * @throws Exception
     */
    @DeleteMapping("/api/1.0/instances/{instanceid}")
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public void confirmDestroyServerInstance(HttpServletRequest request,
                                             HttpServletResponse response,
                                             @Parameter(hidden = true) GlsServerInstance instance,
                                             @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid")
                                                 String instanceid
                                    )
        throws Exception
    {
        // Parses the query through requestFilter, which is unpaginated and accepts only the key
        // held in msg[3].
        val params = RequestParams.create(request, requestFilter);
        // Deletion requires the pending-deletion mark set earlier by tryDestroyServerInstance;
        // without it nothing is touched and the call fails.
        if (!instance.getPendingDeletion()) {
            // Do not delete, if delete request was not confirmed
            throw new Exception(msg[7]);
        }

        try{
            // A true boolean under the msg[5] key forces deletion; otherwise
            // tryDeleteServerInstance is asked, and its false result becomes an error, so the
            // instance stays in place when it cannot be removed now.
            if (params.getBoolean(msg[5])) {
                dbService.deleteServerInstance(instance);
            } else if (!dbService.tryDeleteServerInstance(instance)) {
                // try-delete failed
                throw new Exception(msg[4]);
            }
        } catch (Exception e) {
            // unwrap returns the exception unchanged, so the caller sees the original exception
            // type.
            throw unwrap(e);
        }
        
        // Success is reported as 410 Gone rather than 200 or 204.
        response.setStatus(HttpStatus.GONE.value());
    }

    /**
     * Marks the server instance as pending deletion
     * @param request
     * @param instance
     * @param instanceid
     * @return always 1
     * @throws Exception
     */
    @PostMapping("/api/1.0/instances/{instanceid}/delete_requests")
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public int tryDestroyServerInstance(HttpServletRequest request,
                                        @Parameter(hidden = true) GlsServerInstance instance,
                                        @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid")
                                            String instanceid
                                       )
        throws Exception
    {
        {
            try{
                val params = RequestParams.createDefault(request);
                // A second delete request on an already marked instance fails with ApiException
                // instead of saving again.
                if (instance.getPendingDeletion()) {
                    throw new ApiException(msg[9]);
                }
            } catch(Exception e) {
                throw unwrap(e);
            }
        }
        // The mark is persisted so that a later DELETE on the instance itself can see it and
        // proceed.
        instance.setPendingDeletion(true);
        dbService.saveServerInstance(instance);
        
        // The value is constant; success is signalled by reaching this line without an exception.
        return 1;
    }

    /**
     * unprotect server instance from destruction
     * @param instance
     * @throws Exception 
     */
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/delete_requests/{id}", method = RequestMethod.DELETE)
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public void cancelDestroyServerInstance(HttpServletRequest request,
                                            HttpServletResponse response,
                                            @Parameter(hidden = true) GlsServerInstance instance,
                                            @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid")
                                                String instanceid,
                                            @Parameter(description = "Request ID", required = true, in = ParameterIn.PATH) @PathVariable("id")
                                                String id
                                       )
        throws Exception
    {
        {
            try{
                val params = RequestParams.createDefault(request);
                // Only a marked instance is unmarked and saved; the mark is a single flag, so the
                // id path variable does not pick among several requests.
                if (instance.getPendingDeletion()) {
                    instance.setPendingDeletion(false);
                    dbService.saveServerInstance(instance);
                    
                    response.setStatus(HttpStatus.OK.value());
                } else {
                    // Cancelling when no deletion is pending fails, so a repeated cancel reports
                    // an error rather than succeeding silently.
                    throw new Exception(msg[10]);
                }
            } catch(Exception e) {
                throw unwrap(e);
            }
        }
    }

    /**
     * Creates a new server instance for the given enterprise and tenant.
     * @param request
     * @param serverInstance
     * @return the created server instance
     * @throws FlxException
     */
    @PostMapping("/api/1.0/instances")
    @Operation(summary = "Create a new server instance", requestBody = @RequestBody(description = "", required = true))
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public GlsServerInstance createServerInstance(HttpServletRequest request,
                                                  @org.springframework.web.bind.annotation.RequestBody ServerInstanceRequest serverInstance
                                      ) 
        throws FlxException
    {
        @SuppressWarnings("unused")
        val params = RequestParams.createDefault(request);
        // Each call creates a new server with a fresh random client id, so sending the same body
        // twice yields two distinct instances; the identity string is stored as its UTF-8 bytes
        // and the remaining optional arguments are passed as null.
        return dbService.createServer(serverInstance.getEnterpriseId(), serverInstance.getTenantId(), 
            serverInstance.getSiteName(), 
            // server instance client id value is a randomly generated UUID
            UUID.randomUUID().toString(),
            null,null, serverInstance.getIdentity().getBytes(StandardCharsets.UTF_8), null, null
        );
    }

    /**
     * Applies a partial edit inside a licensing transaction, where a null field in the body leaves
     * the stored value unchanged and the saved instance is returned; for example, a body with only
     * siteName set changes just the site name, apart from the user rule below.
     */
    @PutMapping("/api/1.0/instances/{instanceid}")
    @Operation(summary = "Edit a server instance", requestBody = @RequestBody(description = "", required = true))
    @LicensingTransaction
    @AdminAuthorize
    @EndpointSemantics(idempotent=true)
    @SneakyThrows
    public GlsServerInstance updateServerInstance(HttpServletRequest request,
                                                  @Parameter(hidden = true) GlsServerInstance instance,
                                                  @Parameter(description = "Server Instance Identifier", required = true, in = ParameterIn.PATH) @PathVariable("instanceid")
                                                      String instanceId,
                                                  @org.springframework.web.bind.annotation.RequestBody ServerInstanceUpdateRequest serverInstance)
                              throws FlxException
    {
        @SuppressWarnings("unused")
        val params = RequestParams.createDefault(request);
        {
            val enterpriseId = serverInstance.getEnterpriseId();
            // Only an actual change of enterprise is applied and invalidates cached back-office
            // responses for the instance; sending the current enterprise id again does nothing.
            if ((enterpriseId != null) && (!enterpriseId.equals(instance.getEnterpriseId()))) {
              instance.setEnterpriseId(enterpriseId);
              log.fmtTrace(msg[0], new Object[]{instanceId});
              frontEndDbService.invalidateBackOfficeResponses(instance);
            }
        }
        {
            val tenantId = serverInstance.getTenantId();
            // Tenant is overwritten whenever it is present, even with an equal value, and causes
            // no cache invalidation.
            if (tenantId != null) instance.setTenantId(tenantId);
        }
        {
            val siteName = serverInstance.getSiteName();
            if (siteName != null) {
                instance.setSiteName(siteName);
            }
        }
        {
            // An instance with no users gets one added, with null as the second argument, before
            // the save, so editing a user-less instance also changes its users.
            val users = instance.getUsers();
            if (users.isEmpty()) {
              dbService.addUser(instance, null);
            }
        }
        // The instance returned by saveServerInstance is the response body.
        return dbService.saveServerInstance(instance);
    }
    
    /**
     * Handles a notification that licenses changed for a host: the matching server is resolved
     * from the host id, handled according to the host class, and then the cached back-office
     * response for that host id is invalidated.
     */
    @PostMapping("/api/1.0/add_on_update")
    @EndpointSemantics(idempotent = true)
    @Operation(summary = "Add-on-update notification of updated licenses", 
               security = {@SecurityRequirement(name = "jwtToken")}, 
               requestBody = @RequestBody(description = "add-on-update parameters", required = true)
    )
    @OperatorAuthorize
    public void addOnUpdate(HttpServletRequest request, @org.springframework.web.bind.annotation.RequestBody AddOnUpdateRequest info)
        throws Exception
    {
        @SuppressWarnings("unused")
        val params = RequestParams.createDefault(request);
        log.fmtInfo(msg[6], new Object[]{info});
        val hostId = info.getHostId();
        val hostIdValue = hostId.getValue();
        val hostClass = info.getHostClass();
        GlsServerInstance server = null;
        try{
            // Lookup by host id happens only for STRING-type ids; for any other type, server stays
            // null.
            if (hostId.getType() == SharedConstants.HostIdType.STRING) {
                server = dbService.findServerInstanceByHostId(hostId.getValue());
            }
            switch(hostClass) {
                // A TAG host must resolve to a known server, else ResourceNotFoundException
                // carries the host id value; a found server first has licenses requested and is
                // then marked ready.
                case TAG: {
                    if (server == null) {
                        log.fmtInfo(msg[8], new Object[]{hostId});
                        throw new ResourceNotFoundException(msg[2], new Object[]{hostIdValue});
                    }
                    licenseRequestor.requestLicenses(server, false);
                    dbService.setServerReady(server, true);
                    break;
                }
                // A UUID host skips all server work but still reaches the cache invalidation
                // below.
                case UUID: {
                    break;
                }
                // Any other host class returns here and skips the cache invalidation.
                default: return;
            }
        } catch(Exception e) {
            throw unwrap(e);
        }
        {
            // Reached only for the TAG and UUID classes, after the switch completes without an
            // exception.
            val hostid = hostidBean.build(hostId);
            log.fmtTrace(msg[1], new Object[]{hostid});
            frontEndDbService.invalidateBackOfficeResponse(hostid);
        }
    }

    /**
     * Returns its argument as is; callers throw the result, so exceptions keep their type and
     * stack trace.
     */
    private static Exception unwrap(Exception e) {
        return e;
    }
    
    // decodes the packed string table
    static {
        // Filled in order through count, one slot per decoded part, and handed to msg once
        // complete.
        String[] strings = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Each later part is preceded by one char whose code is that part's length; the first
        // length is given here, and pos starts one before the first part.
        char partLength = ':';
        int pos = -1;
        outer: while (true) {
            // Parts from the first packed source use key 31; once that source runs out, the loop
            // switches to a second source decoded with key 87.
            int key = 31;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles through seven fixed values by character position, and each
                    // char is XORed with key ^ mask, so identical text decodes differently under
                    // the two keys.
                    switch (index % 7) {
                        case 0:
                            mask = 52;
                            break;
                        case 1:
                            mask = 28;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        case 4:
                            mask = 97;
                            break;
                        case 5:
                            mask = 37;
                            break;
                        default:
                            mask = 62;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Interned so that equal entries share one String instance.
                String decoded = new String(chars).intern();
                // Stage -1 handles parts of the first source and jumps back to outer for the next
                // part; stage 0 handles the second source and, when it is exhausted, publishes the
                // array to msg and leaves both loops.
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        // Moving pos past the part lands on the next length char; reaching the end
                        // means this source is exhausted.
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        msg = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue outer;
                        }
                        // When the first source ends, the second source is loaded with its own
                        // first length and pos reset to -1, and the inner loop continues with key
                        // 87 and stage 0.
                        packed = "";
                        packedLength = ""
                                .length();
                        partLength = '\u001b';
                        pos = -1;
                        break;
                }
                key = 87;
                pos++;
                part = packed.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }
}
