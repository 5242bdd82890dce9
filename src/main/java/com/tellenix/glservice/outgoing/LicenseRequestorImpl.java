package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.LocksMap;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.outgoing.BinaryRequestSender;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Asks the back office for the licences of a server instance. A capability request takes the
 * instance's back-office write lock, so that no client is served while the response is applied;
 * the lock is given back when the response has been applied, or by a {@link LockReleaseTask}
 * when no response comes in time (an offline request whose response is never carried back).
 */
public class LicenseRequestorImpl implements LicenseRequestor {

    private static final FormatLogger log = FormatLogger.getLogger(LicenseRequestorImpl.class);

    /** How long a request may hold the back-office lock of an instance, in milliseconds. */
    private static final long LOCK_HOLD_TIME = 300000L;

    /** Message key of the refusal when the lock of the instance is held by another request. */
    private static final String BUSY = "glsErr.backOfficeRequestBusy";

    /** Message key of the refusal when no back-office address is set. */
    private static final String NO_URL = "glsErr.noBackOfficeUrl";

    @Autowired
    private DbService dbService;
    @Autowired
    private ServerConfiguration configuration;
    @Autowired
    private ServerInstanceHostId serverHostIds;
    @Autowired
    private BinaryRequestSender sender;
    @Autowired
    private CapabilityResponseTransaction responseTransaction;
    @Autowired
    private LocksMap locksMap;

    private final Map<String, List<ActivationId>> activationRights = new ConcurrentHashMap<>();
    private final Map<String, String> serverAliases = new ConcurrentHashMap<>();
    private final Map<String, Long> lockStamps = new ConcurrentHashMap<>();
    private final Map<String, LockReleaseTask> releaseTasks = new ConcurrentHashMap<>();
    private final Timer releaseTimer = new Timer(true);

    @Override
    public void setActivationRights(String instanceId, List<ActivationId> rights) {
        activationRights.put(instanceId, rights);
    }

    @Override
    public void setServerAlias(String instanceId, String alias) {
        serverAliases.put(instanceId, alias);
    }

    @Override
    public StatusList sendCapabilityRequest(GlsServerInstance instance, boolean force) throws FlxException {
        String url = configuration.getLfsUrl();
        if (url == null) {
            throw new FlxException(NO_URL);
        }
        String instanceId = instance.getServerInstanceId();
        CapabilityRequestRecord request = createCapabilityRequest(instance, null, force);
        StatusList status = new StatusList();
        try {
            Record.PropertyMap response = sender.send(request, url, serverHostIds.getHostIds(instance));
            instance = responseTransaction.updateLastTimeConnectedToBO(instance);
            responseTransaction.processCapabilityResponse(instance, response, status);
            activationRights.remove(instanceId);
        } finally {
            releaseLock(instanceId);
        }
        return status;
    }

    @Override
    public CapabilityRequestRecord createCapabilityRequest(GlsServerInstance instance, List<ActivationId> rights,
                                                           boolean force) throws FlxException {
        String instanceId = instance.getServerInstanceId();
        HostId hostId = serverHostIds.getHostId(instance);
        CapabilityRequestRecord request = new CapabilityRequestRecord(
                dbService.getSignerFactory(instance).getSigner(SignatureType.CLIENT_SERVER), hostId.getValue(), 0L);
        request.setTransactionIdType(hostId.getType());
        request.setSourceHostIds(serverHostIds.getHostIds(instance));
        request.setIdentityName(instance.getIdentity().getIdentityName());
        request.setServer(true);
        request.setResponseForced(force);
        List<ActivationId> activations = rights != null ? rights : activationRights.get(instanceId);
        if (activations != null && !activations.isEmpty()) {
            request.setActivationIds(activations);
        }
        String alias = serverAliases.get(instanceId);
        if (alias != null) {
            request.getPropertyMap().setStringValue(PropName.SERVER_NAME, alias);
        }
        holdLock(instanceId);
        return request;
    }

    @Override
    public boolean processCapabilityResponse(GlsServerInstance instance, Record.PropertyMap response,
                                             StatusList status) throws FlxException {
        try {
            return responseTransaction.processCapabilityResponse(instance, response, status);
        } finally {
            releaseLock(instance.getServerInstanceId());
        }
    }

    /**
     * Takes the back-office write lock of the instance, or keeps the one this requestor holds,
     * and (re)starts the task that gives it back.
     */
    private synchronized void holdLock(String instanceId) throws FlxException {
        StampedLock lock = locksMap.getFnoLock(instanceId);
        if (!lockStamps.containsKey(instanceId)) {
            long stamp = lock.tryWriteLock();
            if (stamp == 0L) {
                throw new ServiceBusyException(BUSY, instanceId);
            }
            lockStamps.put(instanceId, stamp);
        }
        LockReleaseTask previous = releaseTasks.remove(instanceId);
        if (previous != null) {
            previous.cancel();
        }
        LockReleaseTask task = new LockReleaseTask(this, lockStamps.get(instanceId), instanceId, lock);
        releaseTasks.put(instanceId, task);
        releaseTimer.schedule(task, LOCK_HOLD_TIME);
    }

    /**
     * Gives back the back-office write lock of the instance if this requestor holds it.
     */
    private synchronized void releaseLock(String instanceId) {
        LockReleaseTask task = releaseTasks.remove(instanceId);
        if (task != null) {
            task.cancel();
        }
        Long stamp = lockStamps.remove(instanceId);
        if (stamp != null) {
            locksMap.getFnoLock(instanceId).unlockWrite(stamp);
        }
    }

    static FormatLogger getLog() {
        return log;
    }

    static Map<String, Long> getLockStamps(LicenseRequestorImpl requestor) {
        return requestor.lockStamps;
    }

    static Map<String, LockReleaseTask> getReleaseTasks(LicenseRequestorImpl requestor) {
        return requestor.releaseTasks;
    }
}
