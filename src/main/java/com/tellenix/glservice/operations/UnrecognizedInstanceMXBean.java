package com.tellenix.glservice.operations;

import javax.management.MXBean;

/**
 * Interface for tracking unrecognized server instances via JMX.
 *
 */
@MXBean
public interface UnrecognizedInstanceMXBean {
    
    /**
     * Gets the list of unrecognized server instances.
     *
     * @return Array of server instance identifiers that couldn't be recognized
     */
    String[] getUnrecognizedInstances();

    /**
     * Clears all recorded unrecognized instances.
     */
    void clear();
}
