package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Timestamp;

/**
 * A simple tuple linking a serverInstance to its last sync timestamp.
 */
public class SyncStamp {

    public final GlsServerInstance serverInstance;
    public final Timestamp lastSyncTime;
    
    public SyncStamp(GlsServerInstance theInstance, Timestamp lastSync) {
        serverInstance = theInstance;
        lastSyncTime = lastSync;
    }
    
    /**
     * Takes the last sync time from the server instance.
     * 
     * @param theInstance
     */
    public SyncStamp(GlsServerInstance theInstance) {
        serverInstance = theInstance;
        lastSyncTime = theInstance.getLastSyncTime();
    }
}
