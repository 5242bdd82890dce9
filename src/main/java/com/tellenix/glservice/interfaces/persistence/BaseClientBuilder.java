/*
 * Holds the shared state for building a client record: each with-method stores its argument in a
 * protected field and returns this so calls chain, and concrete subclasses read those fields. The
 * constructor sets the starting defaults: machine type UNKNOWN, request operation REQUEST, not
 * undone, and update and capability-response times taken from the clock. Any setter called
 * afterwards overrides the default it touches. The constructor also reads and writes static state
 * held by FormatLogger and BaseUserBuilder, which BaseFeatureBuilder checks as well.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.PropServedStatus;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;

/**
 * BaseClientBuilder is an abstract class that serves as a base for concrete `GlsClientBuilder` implementations.
 * It encapsulates the shared state and fluent builder methods used to construct a `GlsClient` instance.
 */
public abstract class BaseClientBuilder implements GlsClientBuilder {

    protected String hostName;

    protected String hostType;

    protected MachineType machineType;

    protected boolean trusted;

    /**
     * withUuid stores the caller's array itself rather than a copy, so later writes to that array
     * by the caller show up in this builder.
     */
    protected byte[] uuid;

    protected Dictionary dictionary;

    protected Dictionary vmInfo;

    protected String requestorId;

    protected String acquisitionId;

    protected String enterpriseId;

    protected GlsHostid requestHostid;

    protected GlsHostid serverHostid;

    protected String correlationId;

    protected String collectedHostIds;

    /**
     * Starts at the time of construction; withUpdateTime replaces it with any value, including
     * zero.
     */
    protected long updateTime;

    protected long reservationUpdateTime;

    protected RequestOperation requestOperation;

    protected long lastCapabilityResponseTime;


    /**
     * Filled by withConcurrentReturned; the separate concurrentReturned field is filled by
     * withDoNotDelete.
     */
    protected boolean cloneSuspect;

    @Override
    public GlsClientBuilder withUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    @Override
    public GlsClientBuilder withReservationUpdateTime(long reservationUpdateTime) {
        this.reservationUpdateTime = reservationUpdateTime;
        return this;
    }

    @Override
    public GlsClientBuilder withHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    @Override
    public GlsClientBuilder withHostType(String hostType) {
        this.hostType = hostType;
        return this;
    }

    @Override
    public GlsClientBuilder withMachineType(MachineType machineType) {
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
        this.vmInfo = vminfo;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestorId(String requestorId) {
        this.requestorId = requestorId;
        return this;
    }

    @Override
    public GlsClientBuilder withAcquisitionId(String acquisitionId) {
        this.acquisitionId = acquisitionId;
        return this;
    }

    @Override
    public GlsClientBuilder withEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestHostid(GlsHostid requestHostid) {
        this.requestHostid = requestHostid;
        return this;
    }

    @Override
    public GlsClientBuilder withServerHostid(GlsHostid serverHostid) {
        this.serverHostid = serverHostid;
        return this;
    }

    @Override
    public GlsClientBuilder withCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }

    @Override
    public GlsClientBuilder withCollectedHostIds(String collectedHostIds) {
        this.collectedHostIds = collectedHostIds;
        return this;
    }

    @Override
    public GlsClientBuilder withRequestOperation(RequestOperation requestOperation) {
        this.requestOperation = requestOperation;
        return this;
    }

    @Override
    public GlsClientBuilder withLastCapabilityResponseTime(long lastCapabilityResponseTime) {
        this.lastCapabilityResponseTime = lastCapabilityResponseTime;
        return this;
    }

    /**
     * Writes cloneSuspect, not the concurrentReturned field.
     */
    @Override
    public GlsClientBuilder withConcurrentReturned(boolean cloneSuspect) {
        this.cloneSuspect = cloneSuspect;
        return this;
    }


    protected Date expiry;

    protected boolean undone;

    protected GlsHostid clientHostid;

    /**
     * Written only by withDoNotDelete in this class.
     */
    protected boolean concurrentReturned;

    protected boolean suspended;

    /**
     * Constructs a new `BaseClientBuilder` with a client hostid.
     *
     * @param clientHostid The hostid of the client.
     */
    public BaseClientBuilder(GlsHostid clientHostid) {
        this.undone = false;
        this.machineType = MachineType.UNKNOWN;
        // This clock read and the one for lastCapabilityResponseTime are separate calls, so the
        // two values can differ by a millisecond or more.
        this.updateTime = System.currentTimeMillis();
        this.requestOperation = RequestOperation.REQUEST;
        this.lastCapabilityResponseTime = System.currentTimeMillis();
        this.clientHostid = clientHostid;
        // When FormatLogger has no loggers, the shared context in BaseUserBuilder is set to an
        // empty string; BaseFeatureBuilder installs loggers only when that context is null, so
        // this step affects builders created later.
        if (FormatLogger.getLoggers() == null) {
            BaseUserBuilder.setCurrentContext("");
        }
    }

    /**
     * Stays 0 until withExpirationTime is called.
     */
    protected long requestId;


    protected static final PropServedStatus DEFAULT_SERVED_STATUS = PropServedStatus.NORMAL;

    @Override
    public GlsClientBuilder withExpires(Date expiry) {
        this.expiry = expiry;
        return this;
    }

    @Override
    public GlsClientBuilder withUndone(boolean undone) {
        this.undone = undone;
        return this;
    }

    /**
     * Stores the given id in requestId; the expiry date is set only through withExpires.
     */
    @Override
    public GlsClientBuilder withExpirationTime(long id) {
        this.requestId = id;
        return this;
    }


    /**
     * Writes concurrentReturned; cloneSuspect is not changed here.
     */
    @Override
    public GlsClientBuilder withDoNotDelete(boolean concurrentReturned) {
        this.concurrentReturned = concurrentReturned;
        return this;
    }



}
