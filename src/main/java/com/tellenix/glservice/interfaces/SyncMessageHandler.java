package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.SyncMessageRecord;

/**
 * Interface for sync message generation and processing.
 */
public interface SyncMessageHandler {

    /**
     * Generate a sync record.
     *
     * @param si active server instance
     * @param includeLiveUsages usage records flag
     * @return sync record
     */
    SyncMessageRecord generateSyncMessage(GlsServerInstance si, boolean includeLiveUsages) throws Exception;

    /**
     * Apply the sync message.
     *
     * @param si active server instance
     * @param rxmap supplied property map
     * @param sl status list
     */
    void applySyncMessage(GlsServerInstance si, Record.PropertyMap rxmap, StatusList sl) throws Exception;
}
