package com.tellenix.glservice.interfaces.sync;

/**
 * Synchronizes this server with another license server it reports to.
 */
public interface SyncToFne {

    /**
     * Start a sync session now unless one is running.
     */
    void scheduleSession();
}
