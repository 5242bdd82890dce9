package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

/**
 * SyncRequestRecord encapsulates SYNC_REQUEST records used to request
 * synchronization information.
 */
public class SyncRequestRecord extends SyncRecord {

    /**
     * Constructor
     *
     * @param map the contained property map
     */
    public SyncRequestRecord(PropertyMap map) {
        // This matches the signature source SyncRecord already set for map-based records.
        super(map);
        setSignatureSource(PropSigSource.SERVER);
    }

    /**
     * Constructor
     *
     * @param license the license used to identify the synchronization request
     * @param maxRecords the maximum number of records in a single batch.
     * @param timestamp the last synchronization time
     */
    public SyncRequestRecord(
        String license,
        int maxRecords,
        Timestamp timestamp
    ) {
        // Delegates with a null signer.
        this(null, license, maxRecords, timestamp);
    }

    /**
     * Constructor
     *
     * @param signer the signer
     * @param license the license used to identify the synchronization request
     * @param maxRecords the maximum number of records in a single batch.
     * @param timestamp the last synchronization time
     */
    public SyncRequestRecord(
        Signer signer,
        String license,
        int maxRecords,
        Timestamp timestamp
    ) {
        // super stores the last sync time, with null becoming zero microseconds, and marks the
        // record as server-signed. Unlike SyncMessageRecord, a request keeps the SERVER source.
        super(signer, PropMessageType.SYNC_REQUEST, license, timestamp);
        setMaxRecords(maxRecords);
        setSignatureSource(PropSigSource.SERVER);
    }

    /**
     * Get the maximum number of records in a single batch.
     *
     * @return the maximum number of records in a single batch.
     */
    public int getMaxRecords() {
        return properties.getIntValue(PropName.MAX_SYNC_RECORDS);
    }

    /**
     * Set the maximum number of records in a single batch.
     *
     * @param maxRecords the maximum number of records in a single batch.
     */
    public void setMaxRecords(int maxRecords) {
        // The value is stored as given; zero or negative limits are not rejected.
        this.properties.setIntValue(PropName.MAX_SYNC_RECORDS, maxRecords);
    }

    /**
     * Should this begin request activation summary data?
     *
     * @return true if this begin requests activation summary data, false
     * otherwise.
     */
    public boolean isActivationSummaryRequired() {
        // Backed by the ONE_TIME_ACTIVATION property. Any nonzero value means true, and the setter
        // writes only 1 or 0.
        return properties.getIntValue(PropName.ONE_TIME_ACTIVATION) != 0;
    }

    /**
     * Set whether this begin requests activation summary data.
     *
     * @param required true if begin requests activation summary data, false
     * otherwise.
     */
    public void setActivationSummaryRequired(boolean required) {
        properties.setIntValue(PropName.ONE_TIME_ACTIVATION, required ? 1 : 0);
    }

    /**
     * Should this begin request metered usage summary data?
     *
     * @return true if this begin requests metered usage summary data.
     */
    public boolean isMeteredUsageSummaryRequired() {
        // Here METERED_USAGE_SUMMARY is a 0/1 flag, while in SyncMessageRecord the same property
        // name holds a list of summary structs. Code reading it must know which record type it
        // has.
        return properties.getIntValue(PropName.METERED_USAGE_SUMMARY) != 0;
    }

    /**
     * Set whether this begin requests metered usage summary data.
     *
     * @param required true if this begin requests metered usage summary data,
     * false otherwise.
     */
    public void setMeteredUsageSummaryRequired(boolean required) {
        properties.setIntValue(PropName.METERED_USAGE_SUMMARY, required ? 1 : 0);
    }

}
