package com.tellenix.glservice.operations;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.management.MXBean;

/**
 * Interface for tracking and exposing sync operation statistics via JMX.
 * Provides information about active sync sessions.
 *
 */
@MXBean
public interface SyncStatisticsMXBean {
    /**
     * Gets the identifiers with currently active sync sessions.
     *
     * @return Array of identifiers currently in an active sync session
     */
    @JsonProperty
    String[] getActiveSyncSessions();

    /**
     * Gets the identifiers with currently active high-priority sync sessions.
     *
     * @return Array of identifiers currently in an active high-priority sync session
     */
    @JsonProperty
    String[] getActiveHighPrioritySyncSessions();

}
