package com.tellenix.glservice.db;

/**
 * Checks, when asked, whether the file system that holds the database still has more usable space than
 * the configured threshold.
 */
public interface DiskSpaceMonitor {

    /**
     * @return true while the usable space is above the threshold (or can't be read)
     */
    boolean checkFreeSpace();
}
