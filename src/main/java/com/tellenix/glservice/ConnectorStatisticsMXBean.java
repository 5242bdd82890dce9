/*
 * Declares the connection, request, error, latency, throughput and byte counters a connector
 * exposes over JMX, plus a reset operation and a status string.
 */
package com.tellenix.glservice;

import javax.management.MXBean;

@MXBean
public interface ConnectorStatisticsMXBean {
    
    public long getConnectionCount();
    
    public long getRequestCount();
    
    public long getErrorCount();
    
    public double getAverageLatency();
    
    public double getThroughput();
    
    public long getBytesSent();
    
    public long getBytesReceived();
    
    public long getActiveConnections();
    
    public void reset();
    
    public String getStatus();
}
