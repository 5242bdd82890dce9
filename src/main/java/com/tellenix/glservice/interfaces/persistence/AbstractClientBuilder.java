package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.Dictionary;

import java.util.Date;

/**
 * Abstract base implementation of {@link GlsClientBuilder}
 */
public abstract class AbstractClientBuilder implements GlsClientBuilder {

    /** run time id */
    protected long identifier;

    protected boolean undone;

    protected boolean reserved;

    protected boolean dirty;

    protected GlsHostid hostid = null;

    protected Date expiry = null;

    protected long updateTime;
    protected long reservationUpdateTime;

    /** default status */
    protected static final SharedConstants.PropServedStatus defaultStatus = SharedConstants.PropServedStatus.NORMAL;

    protected String hostName = null;

    protected String hostType = null;

    /**
     * Flex machine type of this hostid
     */
    protected MachineType machineType = MachineType.UNKNOWN;

    /**
     * indicates that the hostid is TRUSTED
     */
    protected boolean trusted = false;

    protected byte[] uuid = null;

    protected Dictionary dictionary = null;

    protected Dictionary vmInfo = null;

    /**
     * the requests requestor id
     */
    protected String requestorId = null;

    /**
     * the requests acquisition id
     */
    protected String acquisitionId = null;

    /**
     * the requests enterprise id
     */
    protected String enterpriseId = null;

    /**
     * the hostid used in the request
     */
    protected GlsHostid requestHostId = null;

    /**
     * the hostid of the server
     */
    protected GlsHostid serverHostId = null;

    protected String correlationId = null;

    protected String collectedHostIds = null;

    protected RequestOperation requestOperation = RequestOperation.REQUEST;

    protected long lastCapabilityResponseTime = System.currentTimeMillis();

    protected boolean cloneSuspect = false;

    /**
     * Constructor - requires a hostid reference
     * @param hostid - GlsHostid, required field.
     */
    public AbstractClientBuilder(GlsHostid hostid) {
        updateTime = System.currentTimeMillis();
        reservationUpdateTime = 0;
        this.hostid = hostid;
        if (FormatLogger.getLoggers() != null) {
            AbstractUserBuilder.setSharedArray(new String[3]);
        }
    }

    /**
     * By default - Builder creates this with the current time.
     * set custom update time
     * @param updateTime
     * @return
     */
    @Override
    public GlsClientBuilder setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    /**
     * run time id
     * @param id - a run time id
     * @return
     */
    @Override
    public GlsClientBuilder setId(long id) {
        identifier = id;
        return this;
    }

    /**
     * set custom reservation update time - default is zero
     * @param id
     * @return
     */
    @Override
    public GlsClientBuilder setReservationUpdateTime(long id) {
        reservationUpdateTime = id;
        return this;
    }

    /**
     * set the host name
     * @param hid
     * @return
     */
    @Override
    public GlsClientBuilder setHostName(String hid) {
        hostName = hid;
        return this;
    }

    /**
     * set the expiry
     * @param date - expiry
     * @return this
     */
    @Override
    public GlsClientBuilder setExpires(Date date) {
        expiry = date;
        return this;
    }

    /**
     * set the host type
     * @param hostType
     * @return
     */
    @Override
    public GlsClientBuilder setHostType(String hostType) {
        this.hostType = hostType;
        return this;
    }

    /**
     * set the correlation id
     * @param hostid
     * @return
     */
    @Override
    public GlsClientBuilder setCorrelationId(String hostid) {
        this.correlationId = hostid;
        return this;
    }


    /**
     * set the MachineType - optional field
     * @param machineType
     * @return
     */
    @Override
    public GlsClientBuilder setMachineType(MachineType machineType) {
        this.machineType = machineType;
        return this;
    }

    /**
     * set the hostid Trusted -  optional field
     * @param trusted
     * @return
     */
    @Override
    public GlsClientBuilder setTrusted(boolean trusted) {
        this.trusted = trusted;
        return this;
    }

    /**
     * set the UUID - optional field
     * @param uuid
     * @return
     */
    @Override
    public GlsClientBuilder setUuid(byte[] uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * set the dictionary - optional field
     * @param dict
     * @return
     */
    @Override
    public GlsClientBuilder setDictionary(Dictionary dict) {
        dictionary = dict;
        return this;
    }
    /**
     * set the vminfo dictionary - optional field
     * @param dict
     * @return
     */
    @Override
    public GlsClientBuilder setVminfo(Dictionary dict) {
        vmInfo = dict;
        return this;
    }

    /**
     * the requests requestor id
     * @param requestorId
     * @return
     */
    @Override
    public GlsClientBuilder setRequestorId(String requestorId) {
        this.requestorId = requestorId;
        return this;
    }

    /**
     * the requests acquisition id
     * @param acquisitionId
     * @return
     */
    @Override
    public GlsClientBuilder setAcquisitionId(String acquisitionId) {
        this.acquisitionId = acquisitionId;
        return this;
    }

    /**
     * the requests enterprise id
     * @param enterpriseId
     * @return
     */
    @Override
    public GlsClientBuilder setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
        return this;
    }

    /**
     * set the request hostid
     * @param requestHostId
     * @return
     */
    @Override
    public GlsClientBuilder setRequestHostid(GlsHostid requestHostId) {
        this.requestHostId = requestHostId;
        return this;
    }

    /**
     * set the undone flag
     * @param undone
     * @return
     */
    @Override
    public GlsClientBuilder setUndone(boolean undone) {
        this.undone = undone;
        return this;
    }

    /**
     * server's hostid
     * @param serverHostid
     * @return
     */
    @Override
    public GlsClientBuilder setServerHostid(GlsHostid serverHostid) {
        this.serverHostId = serverHostid;
        return this;
    }

    /**
     * List of hostids collected from the client
     * @param collectedHostids - list of potential hostids
     * @return builder
     */
    @Override
    public GlsClientBuilder setCollectedHostIds(String collectedHostids) {
        this.collectedHostIds = collectedHostids;
        return this;
    }

    @Override
    public GlsClientBuilder setRequestOperation(RequestOperation operation) {
        this.requestOperation = operation;
        return this;
    }

    /**
     * time last capability response was sent to client
     * @param time
     * @return
     */
    @Override
    public GlsClientBuilder setLastCapabilityResponseTime(long time) {
        this.lastCapabilityResponseTime = time;
        return this;
    }
    /**
     * set the cloneSuspect flag
     * @param cloneSuspect
     * @return
     */
    @Override
    public GlsClientBuilder setCloneSuspect(boolean cloneSuspect) {
        this.cloneSuspect = cloneSuspect;
        return this;
    }    
}
