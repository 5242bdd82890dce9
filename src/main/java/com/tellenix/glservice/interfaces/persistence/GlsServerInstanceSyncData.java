package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Timestamp;

/**
 * The sync record of a server instance: when it last synced with the back office, with other
 * servers and offline, when a sync started, and when the back office was last reached.
 */
public interface GlsServerInstanceSyncData
{
    Long getId();

    void setLastSyncTime(Timestamp time);

    void setLastServerToServerSyncTime(Timestamp time);

    void setLastOfflineSyncTime(Timestamp time);

    void setSyncStartTime(Timestamp time);

    Timestamp getLastBackOfficeConnection();

    void setLastBackOfficeConnection(Timestamp time);

    void setLastSyncClientModTime(Timestamp time);

    void setLastBackOfficeSyncSessionTime(Timestamp time);

    void setLastServerSyncSessionTime(Timestamp time);
}
