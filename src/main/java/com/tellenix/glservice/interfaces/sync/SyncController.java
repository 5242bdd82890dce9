package com.tellenix.glservice.interfaces.sync;

import com.tellenix.glservice.scheduling.TimerStatus;

/**
 * Schedules the synchronization of server instances with the back office and runs it on demand.
 */
public interface SyncController extends TimerStatus {

    /**
     * Synchronize the instance now.
     *
     * @param instanceId server instance id
     * @return the sync statistics
     */
    SyncStatisticsUpdate refreshInstance(String instanceId);
}
