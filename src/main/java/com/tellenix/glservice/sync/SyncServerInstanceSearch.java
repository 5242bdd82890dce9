/*
 * Contract for choosing which server instances a sync pass should process.
 */
package com.tellenix.glservice.sync;

public interface SyncServerInstanceSearch {
    PriorityInstances findSyncJobs();
}
