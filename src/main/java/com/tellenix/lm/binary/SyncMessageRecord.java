package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.SharedConstants.SyncVersion;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

/**
 * SyncMessageRecord encapsulates SYNC_MESSAGE records used to communicate
 * synchronization information.
 */
public class SyncMessageRecord extends SyncRecord {

    /**
     * Constructor
     *
     * @param map the contained property map
     */
    public SyncMessageRecord(PropertyMap map) {
        // Records rebuilt from a parsed property map are marked as server-signed, and no signer is
        // attached here.
        super(map);
        setSignatureSource(PropSigSource.SERVER);
    }

    /**
     * Constructor
     *
     * @param map the contained property map
     * @param signer the signer
     */
    public SyncMessageRecord(PropertyMap map, Signer signer) {
        // Unlike the map-only constructor, this one attaches a signer and marks the record as
        // signed by the back office.
        super(map);
        setSigner(signer);
        setSignatureSource(PropSigSource.BACK_OFFICE);
    }

    /**
     * Constructor
     *
     * @param license the license used to identify the synchronization request
     */
    public SyncMessageRecord(String license) {
        // Delegates with a null signer.
        this(null, license);
    }

    /**
     * Constructor
     *
     * @param signer the signer
     * @param license the license used to identify the synchronization request
     */
    public SyncMessageRecord(Signer signer, String license) {
        // The null time becomes a zero last sync time in microseconds through
        // SyncRecord.setLastSyncTime. An empty batch's getNextSyncTime therefore returns that zero
        // value.
        super(signer, PropMessageType.SYNC_MESSAGE, license, null);
        // This must follow super, which marks every SyncRecord as server-signed; BACK_OFFICE
        // overrides that.
        setSignatureSource(PropSigSource.BACK_OFFICE);
        initMessageTime();
        // Every newly built message carries CMS_RESTORE. Messages rebuilt from a map keep whatever
        // version they hold.
        setVersion(SyncVersion.CMS_RESTORE);
    }

    /**
     * Get the synchronization protocol version.
     *
     * @return this action's synchronization protocol version, or UNKNOWN if
     * the stored version is not recognized
     */
    public SyncVersion getVersion() {
        // Any id that findId does not recognize falls back to UNKNOWN, so this never returns null.
        SyncVersion version
                = SyncVersion.findId(properties.getIntValue(PropName.SYNC_VERSION));
        return version != null ? version : SyncVersion.UNKNOWN;
    }

    /**
     * Set the synchronization protocol version.
     *
     * @param version the action's synchronization protocol version
     */
    public void setVersion(SyncVersion version) {
        // A null version throws NullPointerException here.
        properties.setIntValue(PropName.SYNC_VERSION, version.getId());
    }

    /**
     * Get the renewal interval.
     *
     * @return the serialized renewal interval
     */
    public int getRenewInterval() {
        return properties.getIntValue(PropName.RENEW_INTERVAL);
    }

    /**
     * Set the renewal interval.
     *
     * @param interval the serialized renewal interval
     */
    public void setRenewInterval(int interval) {
        this.properties.setIntValue(PropName.RENEW_INTERVAL, interval);
    }

    /**
     * Get the maximum borrow interval.
     *
     * @return the borrow interval
     */
    public int getBorrowInterval() {
        return properties.getIntValue(PropName.BORROW_INTERVAL);
    }

    /**
     * Set the maximum borrow interval.
     *
     * @param interval the borrow interval
     */
    public void setBorrowInterval(int interval) {
        this.properties.setIntValue(PropName.BORROW_INTERVAL, interval);
    }

    /**
     * Get the start time of this synchronization batch's deleted client range
     *
     * @return the start time of this synchronization batch's deleted client
     * range
     */
    public Timestamp getDeletedStartTime() {
        return properties.getTimestampValue(PropName.SYNC_DELETED_START);
    }

    /**
     * Set the start time of this synchronization batch's deleted client range
     *
     * @param timestamp the start time of this synchronization batch's deleted
     * client range
     */
    public void setDeletedStartTime(Timestamp timestamp) {
        // A null start is stored as zero in seconds. A null last sync time, by contrast, is stored
        // as zero in microseconds.
        if (timestamp == null) {
            timestamp = new Timestamp(0);
        }
        properties.setTimestampValue(PropName.SYNC_DELETED_START, timestamp);
    }

    /**
     * Get the end time of this synchronization batch's deleted client range
     *
     * @return the end time of this synchronization batch's deleted client
     * range
     */
    public Timestamp getDeletedEndTime() {
        return properties.getTimestampValue(PropName.SYNC_DELETED_END);
    }

    /**
     * Set the end time of this synchronization batch's deleted client range
     *
     * @param timestamp the last time of this synchronization batch's deleted
     * client range
     */
    public void setDeletedEndTime(Timestamp timestamp) {
        // Null is handled as in setDeletedStartTime: zero in seconds.
        if (timestamp == null) {
            timestamp = new Timestamp(0);
        }
        properties.setTimestampValue(PropName.SYNC_DELETED_END, timestamp);
    }

    /**
     * Get the count of deleted clients that occurred in this synchronization
     * batch's deleted client range
     *
     * @return the count of deleted clients that occurred in this batch's range
     */
    public int getDeletedCount() {
        return properties.getIntValue(PropName.SYNC_DELETED_COUNT);
    }

    /**
     * Set the count of deleted clients that occurred in this synchronization
     * batch's deleted client range
     *
     * @param count the count of deleted clients that occurred in this batch's
     * range
     */
    public void setDeletedCount(int count) {
        this.properties.setIntValue(PropName.SYNC_DELETED_COUNT, count);
    }

    /**
     * Is this batch being sent while the synchronization server is in an
     * offline state.
     *
     * @return true if the synchronization batch is being sent while the
     * synchronization server is in an offline state, false otherwise.
     */
    public boolean isOffline() {
        // Any nonzero stored value counts as offline; setOffline only ever writes 1 or 0.
        return properties.getIntValue(PropName.SYNC_OFFLINE) != 0;
    }

    /**
     * Set whether this batch is being sent while the synchronization server
     * is in an offline state.
     *
     * @param offline true if the synchronization batch is being sent while the
     * synchronization server is in an offline state, false otherwise.
     */
    public void setOffline(boolean offline) {
        properties.setIntValue(PropName.SYNC_OFFLINE, offline ? 1 : 0);
    }

    /**
     * Get the sequence of client sync records as device records.
     *
     * @return the sequence of device sync records
     */
    public DeviceSync[] getDevices() {
        // getDevices and getClients read the same CLIENT_SYNC list and differ only in the wrapper
        // type. An absent list yields an empty array, never null, and each call builds fresh
        // wrappers.
        PropertyMap[] structs = this.properties.getStructValues(PropName.CLIENT_SYNC);
        int size = structs == null ? 0 : structs.length;
        DeviceSync[] clients = new DeviceSync[size];
        for (int index = 0; index < size; index++) {
            clients[index] = new DeviceSync(structs[index]);
        }

        return clients;
    }

    /**
     * Does this synchronization batch contain clients?
     *
     * @return true if this synchronization batch contains clients
     */
    public boolean hasClients() {
        // This tests whether the CLIENT_SYNC property is present. The getters return an empty
        // array when it is not.
        return properties.haveValue(PropName.CLIENT_SYNC);
    }

    /**
     * Get the sequence of client sync records.
     *
     * @return the sequence of client sync records
     */
    public ClientSync[] getClients() {
        PropertyMap[] structs = this.properties.getStructValues(PropName.CLIENT_SYNC);
        int size = structs == null ? 0 : structs.length;
        ClientSync[] clients = new ClientSync[size];
        for (int index = 0; index < size; index++) {
            clients[index] = new ClientSync(structs[index]);
        }

        return clients;
    }

    /**
     * Add a client sync record.
     *
     * @param client the client record to add
     */
    public void addDevice(ClientSync client) {
        // Devices and clients share one CLIENT_SYNC list, so this is the same as addClient.
        addClient(client);
    }

    /**
     * Add a client sync record.
     *
     * @param client the client record to add
     */
    public void addClient(ClientSync client) {
        // getNextSyncTime takes its time from the last entry of this list.
        properties.addStructValue(PropName.CLIENT_SYNC, client);
    }

    /**
     * Does this synchronization batch contain client activation summary data?
     *
     * @return true if this synchronization batch contains client activation
     * summary data.
     */
    public boolean hasFeatureActivationSummary() {
        return properties.haveValue(PropName.FEATURE_ACTIVATION_SUMMARY);
    }

    /**
     * Get the sequence of FeatureActivationSummary records.
     *
     * @return the sequence of FeatureActivationSummary records
     */
    public FeatureActivationSummary[] getFeatureActivationSummaries() {
        // An absent property yields an empty array rather than null.
        PropertyMap[] structs
                = this.properties.getStructValues(PropName.FEATURE_ACTIVATION_SUMMARY);
        int size = structs == null ? 0 : structs.length;
        FeatureActivationSummary[] summaries
                = new FeatureActivationSummary[size];
        for (int index = 0; index < size; index++) {
            summaries[index] = new FeatureActivationSummary(structs[index]);
        }

        return summaries;
    }

    /**
     * Add a FeatureActivationSummary record.
     *
     * @param summary the record to add
     */
    public void addFeatureActivationSummary(FeatureActivationSummary summary) {
        properties.addStructValue(PropName.FEATURE_ACTIVATION_SUMMARY, summary);
    }

    /**
     * Does this synchronization batch contain managed metered feature usage
     * summary data?
     *
     * @return true if this synchronization batch contains managed metered
     * feature usage summary data.
     */
    public boolean hasMeteredUsageSummary() {
        return properties.haveValue(PropName.METERED_USAGE_SUMMARY);
    }

    /**
     * Get the sequence of MeteredUsageSummary records.
     *
     * @return the sequence of MeteredUsageSummary records
     */
    public MeteredUsageSummary[] getMeteredUsageSummaries() {
        // In a message this property holds summary structs, while SyncRequestRecord stores a 0/1
        // flag under the same name.
        PropertyMap[] structs
                = this.properties.getStructValues(PropName.METERED_USAGE_SUMMARY);
        int size = structs == null ? 0 : structs.length;
        MeteredUsageSummary[] summaries = new MeteredUsageSummary[size];
        for (int index = 0; index < size; index++) {
            summaries[index] = new MeteredUsageSummary(structs[index]);
        }

        return summaries;
    }

    /**
     * Add a MeteredUsageSummary record.
     *
     * @param summary the record to add
     */
    public void addMeteredUsageSummary(MeteredUsageSummary summary) {
        properties.addStructValue(PropName.METERED_USAGE_SUMMARY, summary);
    }

    /**
     * Get the synchronization time indicated by the last device in this batch.
     *
     * @return the synchronization time indicated by the last device in this
     * batch, or the last synchronization time if the batch has no devices.
     */
    public Timestamp getNextSyncTime() {
        // Only the final CLIENT_SYNC entry is consulted; update times of earlier entries play no
        // part. With no entries the record's last sync time is returned, which is zero
        // microseconds if it was built with a null time.
        PropertyMap[] structs = this.properties.getStructValues(PropName.CLIENT_SYNC);
        int size = structs == null ? 0 : structs.length;
        return size > 0
                ? new ClientSync(structs[size - 1]).getLastUpdateTime()
                : getLastSyncTime();
    }

}
