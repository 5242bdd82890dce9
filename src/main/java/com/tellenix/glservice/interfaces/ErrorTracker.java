package com.tellenix.glservice.interfaces;

import com.tellenix.lm.binary.ErrorRecord;

/**
 * Interface implemented by beans tracking error state by invocation id.
 */
public interface ErrorTracker {

    /**
     * Clear the state of the invocation.
     */
    void clearError(String invocationId);

    /**
     * Return true if the invocation has error status.
     */
    boolean hasError(String invocationId);

    /**
     * Return true if the invocation is blocked.
     */
    boolean isBlocked(String invocationId);

    /**
     * Set process state to 'has error'.
     */
    void markFailed(String invocationId);

    /**
     * Set process state to 'succeeded'.
     */
    void markSucceeded(String invocationId);

    /**
     * Set process state to 'pending'.
     */
    void markPending(String invocationId);

    /**
     * Associate the error record with the invocation.
     */
    void recordError(String invocationId, ErrorRecord record);

}
