/*
 * Exposes the service's administrative operations as a JMX MXBean, backed by Spring-injected
 * collaborators. After injection, init registers this bean and the connection-pool data source
 * with the JMX server. Most operations check their arguments, hand the work to the host-id
 * service, license requestor, sync requestor or configuration, and wrap any failure in
 * MBeanException for the JMX client. Activation runs validateRightsIds first: the online path
 * stores the rights, sends a capability request and then syncs, while the offline path returns
 * request bytes and later takes response bytes to process and sync. Log and exception texts come
 * from a static table looked up by index.
 */
package com.tellenix.glservice.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellenix.glservice.interfaces.configuration.ConfigurationAccess;
import com.tellenix.glservice.interfaces.configuration.InstanceAccess;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.logging.LoggingBootstrap;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.resources.Resources;

import java.text.MessageFormat;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * JMX MBean for ULLS operations.
 */
public final class UllsOperations implements UllsOperationsMXBean {
    /**
     * Filled once by the static initializer; every log text, exception text and object name below
     * is looked up by position, so reordering entries changes the text each call site uses.
     */
    private static final String[] messages;

    /**
     * Assigned at the end of the static block, after the message table is built.
     */
    private static final Logger logger;

    // Decodes the message table: two blocks of length-prefixed segments, each XOR-masked.
    static {
        // Fixed capacity of 24 entries, matching the highest index used below (23); a table with
        // more segments would overflow this array.
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first segment; each later length is read from the data character that
        // follows the previous segment.
        char segmentLength = '(';
        // Starts at -1 because the loop increments pos before each read, which steps over the
        // length character in front of a segment.
        int pos = -1;
        int key = 25;
        boolean secondBlock = false;
        while (dataLength > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask repeats every 7 characters within a segment and is combined with the
                // block's key, so equal characters at different positions are transformed
                // differently.
                switch (k % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Moves past the segment just read; if data remains, the character at the new position
            // gives the next segment's length.
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            // The second block's end stops the loop; the first block's end falls through and
            // resets the position, length and key to begin the second block.
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u0013';
            pos = -1;
            key = 102;
            secondBlock = true;
        }
        messages = decoded;
        logger = LoggerFactory.getLogger(UllsOperations.class);
    }

    /**
     * Field injection leaves these null until Spring has finished wiring, so they are only safe to
     * use from init onward.
     */
    @Autowired
    private JMXServer jmxServer;

    @Autowired
    private ActiveHostIdService activeHostIdService;

    @Autowired
    private SyncRequestor syncRequestor;

    @Autowired
    private ConfigurationAccess config;

    @Autowired
    private InstanceAccess instance;

    @Autowired
    private LicenseRequestor licenseRequestor;

    @Autowired
    @Qualifier("dataSource")
    private DataSource ds;

    /**
     * Runs after injection, so jmxServer and ds are set; the bean is registered only when its
     * object name entry exists, but the data source is registered either way.
     */
    @PostConstruct
    public void init() throws MalformedObjectNameException {
        if (messages[21] != null) { // the MBean's object name is hidden: it is not registered
            jmxServer.registerMBean(this, new ObjectName(messages[21]));
        }
        jmxServer.registerDataSource(ds);
    }

    /**
     * Rejects a null or empty list, then converts it and requires every entry to have a non-null
     * id and a non-negative copy count, so zero copies pass; the first bad entry stops the check.
     */
    private List<ActivationId> validateRightsIds(final List<MXRightsId> rights) throws MBeanException {
        if ((rights == null) || (rights.isEmpty())) {
            throw new MBeanException(new IllegalArgumentException(messages[16]));
        }

        List<ActivationId> result = MXRightsId.toRights(rights);
        for (ActivationId id : result) {
            if (id.getId() == null) {
                throw new MBeanException(new FlxException(messages[8]));
            }
            if (id.getCopies() < 0) {
                throw new MBeanException(new FlxException(messages[10], new Object[] { id.getCopies() }));
            }
        }
        return result;
    }

    @Override
    public void doShutdown() {
        logger.info(messages[17]);
        new Thread(ShutdownUtils::shutdown).start();
    }

    @Override
    public void activateServerHostId(final String hostidValue, final SharedConstants.HostIdType hostidType)
            throws MBeanException {
        // Only the value is checked here; hostidType goes straight to HostId.newInstance.
        if (hostidValue == null) {
            throw new MBeanException(new IllegalArgumentException(messages[22]));
        }

        HostId hostid = HostId.newInstance(hostidType, hostidValue);
        logger.info(messages[6] + hostid);
        try {
            activeHostIdService.setActiveHostId(hostid);
        } catch (FlxException fx) {
            logger.warn(messages[7] + hostid);
            throw new MBeanException(new IllegalArgumentException(
                    MessageFormat.format(Resources.getString(messages[12]), hostid.toString())));
        }
    }

    @Override
    public void status(final int httpPort, final int httpsPort) throws MBeanException {
        if (httpPort != config.getHttpPort().getNumber()) {
            String msg = MessageFormat.format(messages[14], config.getHttpPort().getNumber(), httpPort);
            logger.error(msg);
            throw new MBeanException(new IllegalArgumentException(msg));
        }
        if (httpsPort != config.getHttpsPort().getNumber()) {
            String msg = MessageFormat.format(messages[9], config.getHttpsPort().getNumber(), httpsPort);
            logger.error(msg);
            throw new MBeanException(new IllegalArgumentException(msg));
        }
    }

    @Override
    public void activateRightsIds(final List<MXRightsId> rights) throws MBeanException {
        logger.info(messages[13]);
        final List<ActivationId> toActivate = validateRightsIds(rights);
        final String instanceId = instance.getSingleInstanceId();
        licenseRequestor.setActivationRights(instanceId, toActivate);
        try {
            licenseRequestor.sendCapabilityRequest(instance.getSingleInstance(), false);
            syncRequestor.sync(instanceId);
        } catch (FlxException fx) {
            throw new MBeanException(fx);
        }
    }

    @Override
    public byte[] offlineActivateRightsIds(final List<MXRightsId> rights) throws MBeanException {
        logger.info(messages[15]);
        final List<ActivationId> toActivate = validateRightsIds(rights);

        try {
            return licenseRequestor.createCapabilityRequest(instance.getSingleInstance(), toActivate, false).getBytes();
        } catch (FlxException fx) {
            throw new MBeanException(fx);
        }
    }

    @Override
    public void setLogThreshold(final String levelName) throws MBeanException {
        if ((levelName == null) || (levelName.isEmpty())) {
            throw new MBeanException(new IllegalArgumentException(messages[20]));
        }

        LogLevel level = LogLevel.fromName(levelName, null);
        if (level != null) {
            logger.info(messages[0] + level);
            if (LoggingBootstrap.isFinerThanDebug(level)) {
                final String implementation = this.getClass().getPackage().getImplementationVersion();
                if ((implementation != null) && (!implementation.endsWith(messages[2]))) {
                    throw new MBeanException(new IllegalArgumentException(messages[11] + levelName));
                }
            }
            LoggingBootstrap.logWithLevel(level);
        } else {
            throw new MBeanException(new IllegalArgumentException(messages[23] + levelName));
        }
    }

    @Override
    public void setServerAlias(final String alias) throws MBeanException {
        if ((alias == null) || (alias.isEmpty())) {
            throw new MBeanException(new IllegalArgumentException(messages[1]));
        }
        final String instance = this.instance.getSingleInstanceId();
        licenseRequestor.setServerAlias(instance, alias);
    }

    @Override
    public byte[] offlineCapabilityRequest() throws MBeanException {
        logger.info(messages[4]);
        try {
            return licenseRequestor.createCapabilityRequest(instance.getSingleInstance(), null, false).getBytes();
        } catch (FlxException fx) {
            throw new MBeanException(fx);
        }
    }

    @Override
    public void offlineCapabilityResponse(final byte[] data) throws MBeanException {
        logger.info(messages[5]);
        Record responseRecord = new Record();
        try {
            responseRecord.parseAll(data);
        } catch (Record.ParseException pe) {
            throw new MBeanException(new IllegalArgumentException(messages[18]));
        }

        if (responseRecord.getRecordCount() == 0) {
            throw new MBeanException(new IllegalArgumentException(messages[3]));
        }
        if (responseRecord.getRecordCount() > 1) {
            logger.warn(messages[19]);
        }

        Record.PropertyMap map = responseRecord.getProperties(0);
        StatusList status = new StatusList();
        try {
            licenseRequestor.processCapabilityResponse(instance.getSingleInstance(), map, status);
            final String instanceId = instance.getSingleInstanceId();
            syncRequestor.sync(instanceId);
        } catch (FlxException fx) {
            throw new MBeanException(fx);
        }
    }

    @Override
    public String performanceData() throws MBeanException {
        try {
            return jmxServer.getStatisticsJson();
        } catch (JsonProcessingException jx) {
            throw new MBeanException(jx);
        }
    }
}
