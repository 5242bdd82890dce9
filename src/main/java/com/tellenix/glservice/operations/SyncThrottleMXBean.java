package com.tellenix.glservice.operations;

import java.util.Set;

import javax.management.MXBean;

/**
 * Exposes sync throttling information for diagnostics and operations.
 *
 */
@MXBean
public interface SyncThrottleMXBean {

    /**
     * Gets the set of currently throttled client identifiers.
     *
     * @return set of throttled client keys
     */
    Set<String> getThrottledClients();

    /**
     * Clears all throttling state.
     */
    void reset();
}
