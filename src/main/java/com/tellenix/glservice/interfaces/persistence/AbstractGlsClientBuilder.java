package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;

/**
 * Base of the client builders: holds the values given to the {@link GlsClientBuilder} methods for the
 * client of one host id; the subclass makes the client from them in {@link #buildClientEntity()}.
 * The update time and the time of the last capability response start at the time the builder is made,
 * the served status is normal, the machine type unknown and the request operation a request.
 */
public abstract class AbstractGlsClientBuilder implements GlsClientBuilder {

    protected GlsHostid hostid;

    protected long updateTime = System.currentTimeMillis();

    protected long reservationUpdateTime;

    protected long expires;

    protected SharedConstants.PropServedStatus servedStatus = SharedConstants.PropServedStatus.NORMAL;

    protected String hostName;

    protected String hostType;

    protected SharedConstants.MachineType machineType = SharedConstants.MachineType.UNKNOWN;

    protected boolean trusted;

    protected byte[] uuid;

    protected Dictionary dictionary;

    protected Dictionary vminfo;

    protected String requestorId;

    protected String acquisitionId;

    protected String enterpriseId;

    protected String correlationId;

    protected GlsHostid requestHostid;

    protected GlsHostid serverHostid;

    protected String collectedHostIds;

    protected SharedConstants.RequestOperation requestOperation = SharedConstants.RequestOperation.REQUEST;

    protected long lastCapabilityResponseTime = System.currentTimeMillis();

    protected boolean undone;

    protected boolean concurrentReturned;

    protected boolean doNotDelete;

    protected boolean cloneSuspect;

    /**
     * @param hostid the host id of the client
     */
    public AbstractGlsClientBuilder(GlsHostid hostid) {
        this.hostid = hostid;
    }

    /**
     * @return a new client with the builder's values
     */
    public abstract GlsClient buildClientEntity();

    @Override
    public GlsClient build() {
        return buildClientEntity();
    }

    @Override
    public GlsClientBuilder withUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    @Override
    public GlsClientBuilder withReservationUpdateTime(long updateTime) {
        this.reservationUpdateTime = updateTime;
        return this;
    }

    @Override
    public GlsClientBuilder withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    @Override
    public GlsClientBuilder withExpires(Date expires) {
        this.expires = (expires == null) ? 0L : expires.getTime();
        return this;
    }

    @Override
    public GlsClientBuilder withExpirationTime(long expires) {
        this.expires = expires;
        return this;
    }

    @Override
    public GlsClientBuilder withHostType(String hostType) {
        this.hostType = hostType;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestorId(String requestorId) {
        this.requestorId = requestorId;
        return this;
    }

    @Override
    public GlsClientBuilder withMachineType(SharedConstants.MachineType machineType) {
        this.machineType = machineType;
        return this;
    }

    @Override
    public GlsClientBuilder withTrusted(boolean trusted) {
        this.trusted = trusted;
        return this;
    }

    @Override
    public GlsClientBuilder withUuid(byte[] uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public GlsClientBuilder withDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    @Override
    public GlsClientBuilder withVminfo(Dictionary vminfo) {
        this.vminfo = vminfo;
        return this;
    }

    @Override
    public GlsClientBuilder withAcquisitionId(String acquisitionId) {
        this.acquisitionId = acquisitionId;
        return this;
    }

    @Override
    public GlsClientBuilder withCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }

    @Override
    public GlsClientBuilder withEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestHostid(GlsHostid hostid) {
        this.requestHostid = hostid;
        return this;
    }

    @Override
    public GlsClientBuilder withUndone(boolean undone) {
        this.undone = undone;
        return this;
    }

    @Override
    public GlsClientBuilder withServerHostid(GlsHostid hostid) {
        this.serverHostid = hostid;
        return this;
    }

    @Override
    public GlsClientBuilder withCollectedHostIds(String collectedHostIds) {
        this.collectedHostIds = collectedHostIds;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestOperation(SharedConstants.RequestOperation requestOperation) {
        this.requestOperation = requestOperation;
        return this;
    }

    @Override
    public GlsClientBuilder withLastCapabilityResponseTime(long lastCapabilityResponseTime) {
        this.lastCapabilityResponseTime = lastCapabilityResponseTime;
        return this;
    }

    @Override
    public GlsClientBuilder withConcurrentReturned(boolean concurrentReturned) {
        this.concurrentReturned = concurrentReturned;
        return this;
    }

    @Override
    public GlsClientBuilder withDoNotDelete(boolean doNotDelete) {
        this.doNotDelete = doNotDelete;
        return this;
    }

    @Override
    public GlsClientBuilder withCloneSuspect(boolean cloneSuspect) {
        this.cloneSuspect = cloneSuspect;
        return this;
    }
}
