/*
 * Assembles a SyncMessageRecord for a server instance from its clients and features as of a given
 * time.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

/**
 * Sync message builder interface.
 */

public interface SyncMessageBuilder {
    /**
     * The target host id and its HostIdType travel as a pair. Failure is reported as the checked
     * FlxException, whereas SyncMessageHandler declares plain Exception.
     */
    public SyncMessageRecord buildSyncMessage(GlsServerInstance sinst, List<GlsClient> clients, List<GlsFeature> features, Timestamp asOfTime, String targetHostId, SharedConstants.HostIdType targetHostIdType) throws FlxException;
}
