package com.tellenix.glservice.operations;

import javax.management.MXBean;

/**
 * JMX interface for tracking database connection pool statistics.
 *
 */
@MXBean
public interface ConnectorStatisticsMXBean {

    /**
     * Gets total number of database connections acquired.
     *
     * @return connection count
     */
    long getConnectionCount();

    /**
     * Gets number of failed connection attempts.
     *
     * @return failure count
     */
    long getFailedConnectionCount();

    /**
     * Gets total number of bytes sent to database.
     *
     * @return bytes sent
     */
    long getBytesSent();

    /**
     * Gets average query latency in milliseconds.
     *
     * @return average latency
     */
    double getAverageLatency();

    /**
     * Gets average database response size in bytes.
     *
     * @return average response size
     */
    double getAverageResponseSize();

    /**
     * Gets peak number of concurrent database connections.
     *
     * @return peak connection count
     */
    long getPeakConnections();

    /**
     * Gets number of active database connections.
     *
     * @return active connections
     */
    long getActiveConnections();

    /**
     * Gets number of idle database connections in pool.
     *
     * @return idle connections
     */
    long getIdleConnections();

    /**
     * Resets all connector statistics counters.
     */
    void resetCounters();

    /**
     * Gets formatted status summary for database connections.
     *
     * @return status summary
     */
    String getStatusSummary();

}
