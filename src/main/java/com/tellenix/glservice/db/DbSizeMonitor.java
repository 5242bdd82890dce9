package com.tellenix.glservice.db;

/**
 * Reports the size of the database on disk.
 */
public interface DbSizeMonitor {

    /**
     * @return the size of the database file in bytes, or -1 if it cannot be read
     */
    long databaseSizeBytes();
}
