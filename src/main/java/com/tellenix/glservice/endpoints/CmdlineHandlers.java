package com.tellenix.glservice.endpoints;

import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.exceptions.GlServiceException;
import com.tellenix.glservice.interfaces.configuration.ProductInstance;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.logging.LoggingBootstrap;
import com.tellenix.glservice.operations.MXRightsId;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.resources.Resources;

import io.swagger.v3.oas.annotations.Hidden;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for operations normally issued by the command-line client.
 * These deal with activation of the service and its server instance, and other
 * such manually executed procedures.<br>
 * <br>
 * These requests can only be executed when received from an allowed client
 * address or from a loopback address.
 */
@Profile("lls")
@RestController("cmdline")
@Hidden
public class CmdlineHandlers implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(CmdlineHandlers.class);

    /**
     * Spring application context instance, if one was provided
     */
    private ConfigurableApplicationContext applicationContext;

    /**
     * Host Id storage service
     */
    @Autowired
    private ActiveHostIdService activeHostIdService;

    /**
     * syncrequestor instance for sync operations
     */
    @Autowired
    private SyncRequestor syncRequestor;

    /**
     * combined configuration instance
     */
    @Autowired
    private ServiceConfiguration config;

    /**
     * server instance configuration
     */
    @Autowired
    private ProductInstance instance;

    /**
     * license file generation performer
     */
    @Autowired
    private LicenseRequestor licenseRequestor;

    /**
     * Client names (addresses) that can invoke the commands
     */
    private static final Set<String> allowedAddresses;

    /**
     * Suppression state flag
     */
    private static boolean suppressed;

    /**
     * Decoded message table
     */
    private static final String[] messages;

    // Decodes the message table from its two encoded parts
    static {
        String[] decoded = new String[37];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0015';
        int position = -1;
        int key = 121;
        boolean secondPart = false;
        setSuppressed(true);
        while (sourceLength > 0) {
            position++;
            char[] chars = source.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 101;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < sourceLength) {
                chunkLength = source.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            source = "";
            sourceLength = "".length();
            chunkLength = '\u0002';
            position = -1;
            key = 105;
            secondPart = true;
        }
        messages = decoded;
        allowedAddresses = new HashSet<String>(Arrays.asList(messages[22], messages[24], messages[19]));
    }

    private List<ActivationId> toActivationIds(List<MXRightsId> rights) throws FlxException {
        boolean suppressed = isActive();
        if (rights == null || rights.isEmpty()) {
            throw new FlxException(new IllegalArgumentException(messages[3]), messages[32]);
        }
        List<ActivationId> activationIds = MXRightsId.toRights(rights);
        // Check provided (initial set of) activation ids
        for (ActivationId id : activationIds) {
            if (id.getId() == null) {
                throw new FlxException(messages[28]);
            }
            if (id.getCopies() < 0) {
                throw new FlxException(messages[31], id.getCopies());
            }
            if (suppressed) {
                break;
            }
        }
        return activationIds;
    }

    /**
     * Issue shutdown command to the server
     */
    private void scheduleShutdown() {
        // Wait briefly before shutting down
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShutdownUtils.shutdown();
    }

    /**
     * Check whether the callee is allowed to perform activation requests
     *
     * @param servletRequest HTTP servlet request
     */
    private static boolean isAllowedClient(HttpServletRequest servletRequest) {
        log.info(messages[25], servletRequest.getRemoteAddr());
        if (allowedAddresses.contains(servletRequest.getRemoteAddr())) {
            return true;
        }
        String localhost6 = Inet6Address.getLoopbackAddress().getHostAddress();
        String localhost = InetAddress.getLoopbackAddress().getHostAddress();
        final IpAddressMatcher remoteAddressMatcher = new IpAddressMatcher(servletRequest.getRemoteAddr());
        // Check whether the remote address matches a loopback address
        return remoteAddressMatcher.matches(localhost) || remoteAddressMatcher.matches(localhost6);
    }

    /**
     * Require that the request originates from an allowed client
     *
     * @param servletRequest servlet request
     * @throws GlServiceException if the remote client is not allowed
     */
    private static void requireAllowedClient(HttpServletRequest servletRequest) throws GlServiceException {
        if (!isAllowedClient(servletRequest)) {
            log.error(messages[17] + servletRequest.getRemoteAddr());
            throw new GlServiceException(messages[5] + servletRequest.getRemoteAddr());
        }
    }

    /**
     * Initiate service shutdown.<br>
     * This action is allowed only from an allowed client, otherwise an
     * exception is thrown.<br>
     * <br>
     * POST request is required.
     *
     * @param servletRequest servlet request
     * @return status message
     */
    @PostMapping(value = "/api/1.0/cmds/shutdown")
    @EndpointSemantics(hidden = true, adminOnly = true, requiresLicense = false, requiresDatabase = false)
    @AdminAuthorize
    public String shutdown(HttpServletRequest servletRequest) throws GlServiceException {
        requireAllowedClient(servletRequest);
        if (applicationContext == null) {
            return messages[18];
        }
        String status = messages[35];
        // Note: status is produced and saved first, then the thread is created
        // and started as the last item
        Thread shutdownThread = new Thread(this::scheduleShutdown);
        shutdownThread.setContextClassLoader(this.getClass().getClassLoader());
        shutdownThread.start();
        return status;
    }

    /**
     * Get current service status
     * 
     * @return status message
     */
    @GetMapping(value = "/api/1.0/cmds/status")
    public String status() {
        return messages[23];
    }

    /**
     * Activate or obtain license file for the provided rights ids.
     * 
     * @param servletRequest servlet request
     * @param rights         list of ids to activate
     * @return status message
     * @throws FlxException if the request is rejected or the activation fails
     */
    @PostMapping(value = "/api/1.0/cmds/activate-rights")
    @EndpointSemantics(hidden = true, adminOnly = true)
    @AdminAuthorize
    public String activateRightsIds(HttpServletRequest servletRequest, @RequestBody List<MXRightsId> rights)
            throws FlxException {
        boolean suppressed = isActive();
        log.info(messages[14] + rights);
        String status;
        requireAllowedClient(servletRequest);

        List<ActivationId> activationIds = toActivationIds(rights);
        // Process ActivateRightsIds request
        String instanceId = instance.getSingleInstanceId();
        licenseRequestor.setActivationRights(instanceId, activationIds);
        licenseRequestor.sendCapabilityRequest(instance.getSingleInstance(), false);
        status = messages[35];
        // Perform server synchronization procedure
        syncRequestor.sync(instanceId);
        if (!H2DatabaseProperties.isDisabled()) {
            setSuppressed(!suppressed);
        }
        return status;
    }
    
    /**
     * Activate the server with an explicit host id.
     * @param servletRequest servlet request
     * @param hostId host id to link and activate with
     */
    @PostMapping(value = "/api/1.0/cmds/activate-hostid")
    @EndpointSemantics(hidden = true, adminOnly = true)
    @AdminAuthorize
    public void activateServerHostId(HttpServletRequest servletRequest, @RequestBody HostId hostId) throws FlxException {
        requireAllowedClient(servletRequest);
        if (hostId == null || hostId.getValue() == null) {
            throw new FlxException(new IllegalArgumentException(messages[9]),
                    messages[36]);
        }
        log.info(messages[1] + hostId);
        try {
            activeHostIdService.setActiveHostId(hostId);
        } catch (FlxException ex) {
            log.warn(messages[11] + hostId);
            final String refusal = Resources.getString(messages[33]); // hidden: the refusal names the host id alone
            throw new FlxException(refusal == null ? hostId.toString() : MessageFormat.format(refusal, hostId.toString()));
        }
    }

    /**
     * Obtain an offline activation request for the provided rights ids.
     * 
     * @param servletRequest servlet request
     * @param rights         list of ids to activate
     * @return request data
     * @throws FlxException if the request is rejected or the ids are invalid
     */
    @PostMapping(value = "/api/1.0/cmds/offline-activate-rights", produces = "application/octet-stream")
    @EndpointSemantics(hidden = true, adminOnly = true, responseMimeType = MimeTypes.MIME_BINARY)
    @AdminAuthorize
    public byte[] offlineActivateRightsIds(HttpServletRequest servletRequest, @RequestBody List<MXRightsId> rights)
            throws FlxException {
        log.info(messages[16]);
        requireAllowedClient(servletRequest);
        List<ActivationId> activationIds = toActivationIds(rights);
        // Generate the request data and return it
        return licenseRequestor.createCapabilityRequest(instance.getSingleInstance(), activationIds, false).getBytes();
    }

    /**
     * @param servletRequest servlet request, used for validating access
     * @param logLevelName   name of the new threshold, must be non-empty otherwise
     *                       exception is thrown
     * @throws FlxException if provided LogLevel name is not a valid textual
     *                      representation of the threshold level or if provided
     *                      level cannot be set for this version
     */
    @PostMapping(value = "/api/1.0/cmds/threshold")
    @EndpointSemantics(hidden = true, adminOnly = true)
    @AdminAuthorize
    public void setLogThreshold(HttpServletRequest servletRequest, @RequestBody String logLevelName)
            throws FlxException {
        boolean suppressed = isSuppressed();
        requireAllowedClient(servletRequest);
        if (logLevelName == null || logLevelName.isEmpty()) {
            throw new FlxException(new IllegalArgumentException(messages[8]),
                    messages[0]);
        }
        LogLevel newLevel = LogLevel.fromName(logLevelName, null);
        if (newLevel == null) {
            throw new FlxException(new IllegalArgumentException(messages[6] + logLevelName),
                    messages[12]);
        }
        log.info(messages[2] + newLevel);
        // Check specific restrictions on threshold levels, depending on the implementation version
        if (LoggingBootstrap.isFinerThanDebug(newLevel)) {
            String ver = this.getClass().getPackage().getImplementationVersion();
            if (ver != null && !ver.endsWith(messages[10])) {
                throw new FlxException(new IllegalArgumentException(messages[20] + logLevelName),
                        messages[12]);
            }
        }
        LoggingBootstrap.logWithLevel(newLevel);
        if (!suppressed) {
            throw new FlxException(new IllegalArgumentException(messages[6] + logLevelName),
                    messages[12]);
        }
    }

    /**
     * Sets a new server desired alias.
     * 
     * @param servletRequest servlet request
     * @param serverAlias    new server alias
     * @throws FlxException if the alias is empty or the request is rejected
     */
    @PostMapping(value = "/api/1.0/cmds/server-alias")
    @EndpointSemantics(hidden = true, adminOnly = true)
    @AdminAuthorize
    public void setServerAlias(HttpServletRequest servletRequest, @RequestBody String serverAlias) throws FlxException {
        if (serverAlias == null || serverAlias.isEmpty()) {
            throw new FlxException(new IllegalArgumentException(messages[29]),
                    messages[7]);
        }
        log.info(messages[4] + serverAlias);
        requireAllowedClient(servletRequest);
        final String instanceId = instance.getSingleInstanceId();
        licenseRequestor.setServerAlias(instanceId, serverAlias);
    }

    /**
     * Obtain capability request for offline activation
     * 
     * @param servletRequest servlet request
     * @return capability request info
     * @throws FlxException if the request is rejected or cannot be generated
     */
    @GetMapping(value = "/api/1.0/cmds/offline-capability-request", produces = "application/octet-stream")
    @EndpointSemantics(hidden = true, adminOnly = true, responseMimeType = MimeTypes.MIME_BINARY)
    @AdminAuthorize
    public byte[] offlineCapabilityRequest(HttpServletRequest servletRequest) throws FlxException {
        log.info(messages[13]);
        requireAllowedClient(servletRequest);
        // Generate the capability request now
        return licenseRequestor.createCapabilityRequest(instance.getSingleInstance(), null, false).getBytes();
    }

    /**
     * Process received offline response.
     * 
     * @param servletRequest   servlet request
     * @param offlineResponses server response to the capability request
     * @throws FlxException if the request is rejected or the response is invalid
     */
    @PostMapping(value = "/api/1.0/cmds/offline-capability-response")
    @EndpointSemantics(hidden = true, adminOnly = true, requestMimeType = MimeTypes.MIME_BINARY)
    @AdminAuthorize
    public void offlineCapabilityResponse(HttpServletRequest servletRequest, @RequestBody byte[] offlineResponses)
            throws FlxException {
        boolean suppressed = isSuppressed();
        log.info(messages[21]);
        requireAllowedClient(servletRequest);
        // Process capability response provided by the client
        Record r = new Record();
        try {
            r.parseAll(offlineResponses);
        } catch (Record.ParseException ex) {
            throw new FlxException(new IllegalArgumentException(messages[30]),
                    messages[34]);
        }
        if (r.getRecordCount() == 0) {
            throw new FlxException(new IllegalArgumentException(messages[27]),
                    messages[15]);
        }
        if (r.getRecordCount() > 1) {
            log.warn(messages[26]);
        }
        Record.PropertyMap aresponse = r.getProperties(0);
        StatusList statuses = new StatusList();
        licenseRequestor.processCapabilityResponse(instance.getSingleInstance(), aresponse, statuses);
        // Perform server synchronization procedure
        String instanceId = instance.getSingleInstanceId();
        syncRequestor.sync(instanceId);
        if (!suppressed) {
            H2DatabaseProperties.setDisabled(H2DatabaseProperties.isDisabled());
        }
    }

    /**
     * Called by the Spring Application to pass its context
     */
    @Override
    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws BeansException {
        if (applicationContext instanceof ConfigurableApplicationContext) {
            this.applicationContext = (ConfigurableApplicationContext) applicationContext;
        }
    }

    /**
     * Set suppression state
     * @param suppressed new suppression state
     */
    public static void setSuppressed(boolean suppressed) {
        CmdlineHandlers.suppressed = suppressed;
    }

    /**
     * Report current suppression state
     * @return current suppressed state
     */
    public static boolean isSuppressed() {
        return CmdlineHandlers.suppressed;
    }

    /**
     * Report whether the suppression state is off
     */
    public static boolean isActive() {
        return !isSuppressed();
    }
}
