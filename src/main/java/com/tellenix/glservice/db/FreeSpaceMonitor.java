package com.tellenix.glservice.db;

/**
 * Tells whether the file system that holds the database still has enough free space.
 */
public interface FreeSpaceMonitor {

    /**
     * @return false once the usable space has fallen to or below the configured threshold
     */
    boolean hasFreeSpace();
}
