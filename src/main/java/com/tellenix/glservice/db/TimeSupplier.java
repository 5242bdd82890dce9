package com.tellenix.glservice.db;

/**
 * Interface to mark providers of time
 */
public interface TimeSupplier {

    /**
     * Current time
     *
     * @return current time in milliseconds
     */
    long getTimeMillis();
}
