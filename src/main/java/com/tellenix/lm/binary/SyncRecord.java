package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.signer.Signer;

/**
 * SyncRecord encapsulates base synchronization record information.
 */
public class SyncRecord extends RequestRecord {

    /**
     * Constructor
     *
     * @param map the contained property map
     */
    public SyncRecord(PropertyMap map) {
        // Records read from a map are marked as server-signed. Subclasses that need another source
        // must set it after this call.
        super(map);
        setSignatureSource(PropSigSource.SERVER);
    }

    /**
     * Constructor
     *
     * @param signer the signer
     * @param type the message type
     * @param license the license used to identify this record
     * @param time the last server synchronization time
     */
    public SyncRecord(
        Signer signer,
        PropMessageType type, 
        String license,
        Timestamp time
    ) {
        // setLastSyncTime turns a null time into zero microseconds, so a newly built record always
        // has a last sync time set.
        super(signer, type, license);
        setLastSyncTime(time);
        setSignatureSource(PropSigSource.SERVER);
    }

    /**
     * Get the default units of this action's timestamp data.
     *
     * @return the default units of this action's timestamp data.
     */
    public PropTimeUnits getUnits() {
        // Timestamp data in the record is taken to share the last sync time's units. MICROSECONDS
        // is the fallback when none is stored.
        Timestamp time = getLastSyncTime();

        return time == null ? PropTimeUnits.MICROSECONDS : time.getUnits();
    }

    /**
     * Get the last server synchronization time.
     *
     * @return the last server synchronization time
     */
    public Timestamp getLastSyncTime() {
        return properties.getTimestampValue(PropName.LAST_SYNC_TIME);
    }

    /**
     * Set the last server synchronization time.
     *
     * @param timestamp the last server synchronization time
     */
    public void setLastSyncTime(Timestamp timestamp) {
        if (timestamp == null) {
            timestamp = new Timestamp(0, PropTimeUnits.MICROSECONDS);
        }
        properties.setTimestampValue(PropName.LAST_SYNC_TIME, timestamp);
    }

    /**
     * Does this synchronization message contain server data?
     *
     * @return true if this synchronization message contains server data.
     */
    @Override
    public boolean isServer() {
        // Every sync record, request or message, reports server data; neither subclass overrides
        // this.
        return true;
    }
}
