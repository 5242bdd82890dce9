package com.tellenix.lm.binary;

import com.tellenix.lm.binary.Record.PropertyMap;

/**
 * SyncAcknowledgmentRecord encapsulates SYNC_ACKNOWLEDGMENT records, with which the back office
 * acknowledges a sync message: the last synchronization time it took over, the ids of the two
 * sides and the status of the sync.
 */
public class SyncAcknowledgmentRecord extends SyncRecord {

    /**
     * Constructor
     *
     * @param map the contained property map
     */
    public SyncAcknowledgmentRecord(PropertyMap map) {
        super(map);
    }
}
