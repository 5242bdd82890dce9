/*
 * Entry point for SyncRequestBuilder instances: createSyncBuilder starts one from a server
 * instance, host id, timestamp and served status, while withTimestamp starts one from a timestamp
 * alone.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants.PropServedStatus;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

public interface SyncBuilderFactory {
    SyncRequestBuilder withTimestamp(Timestamp timestamp);
    SyncRequestBuilder createSyncBuilder(GlsServerInstance serverInstance, final HostId hostId, 
            final Timestamp timestamp, final PropServedStatus servedStatus);
    
}
