package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsClientIdAndUpdateTime;
import com.tellenix.lm.FlxException;

import java.util.List;

/**
 * <p>Sends batches of client records.
 */
public interface BatchSender {

    /**
     * <p>Sends a batch of client records for the given session.
     * 
     * @param batch the client records to send
     * @param sessionInfo the session and server instance the batch belongs to
     * @throws com.tellenix.lm.FlxException
     * @return the sync chunk lists resulting from the send
     */
    List<List<Long>> sendBatch(List<GlsClientIdAndUpdateTime> batch, SyncSession sessionInfo)
                                    throws FlxException;
}
