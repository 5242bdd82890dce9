package com.tellenix.glservice.operations;

import javax.management.MXBean;

/**
 * Interface for tracking and exposing request statistics via JMX.
 *
 */
@MXBean
public interface RequestStatisticsMXBean {
    /**
     * Resets all counters and statistics to their initial values.
     */
    void reset();

    /**
     * @return Number of requests currently being processed
     */
    int getActiveRequests();
    
    /**
     * @return Total number of completed requests
     */
    int getCompletedRequests();
    
    /**
     * @return Total number of failed requests
     */
    int getFailedRequests();
    
    /**
     * @return Total bytes processed across all requests
     */
    long getTotalBytes();
    
    /**
     * @return Maximum request latency in milliseconds
     */
    long getMaxLatency();

    /**
     * Returns the average latency of all requests in milliseconds.
     * @return Double value representing the average latency
     */
    double getAverageLatency();

    /**
     * Returns the average size of all requests in bytes.
     *
     * @return Double value representing the average request size
     */
    double getAverageSize();
    
    /**
     * @return Number of pending requests
     */
    int getPendingRequests();
    
    /**
     * @return Number of rejected requests
     */
    int getRejectedRequests();
    
    /**
     * @return Number of retry attempts
     */
    int getRetryCount();

    /**
     * Gets the timestamp when request statistics tracking began.
     * @return Epoch milliseconds of when tracking started
     */
    long getStartTime();

    /**
     * @return Time since service start in milliseconds
     */
    long getUptime();

    /**
     * @return Requests per second
     */
    double getRequestsPerSecond();

    /**
     * Gets the current error rate.
     * @return Rate of requests that resulted in errors
     */
    double getErrorRate();
    
    /**
     * @return Number of cache hits
     */
    int getHitCount();
    
    /**
     * @return Number of cache misses
     */
    int getMissCount();
    
    /**
     * @return Number of timed out requests
     */
    int getTimeoutCount();
    
    /**
     * @return Number of cancelled requests
     */
    int getCancelledCount();

    /**
     * @return Number of requests waiting in queue
     */
    int getQueuedCount();

    /**
     * @return Number of requests that have been throttled
     */
    int getThrottledCount();

    /**
     * @return Number of successful requests
     */
    int getSuccessCount();

    /**
     * @return Number of requests that completed with warnings
     */
    int getWarningCount();

    /**
     * @return Number of invalid requests rejected
     */
    int getInvalidCount();

    /**
     * @return Number of duplicate requests detected
     */
    int getDuplicateCount();

    /**
     * @return Timestamp of the last request processed
     */
    long getLastRequestTime();

    /**
     * @return Timestamp of the last statistics reset
     */
    long getLastResetTime();

}
