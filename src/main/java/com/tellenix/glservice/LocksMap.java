package com.tellenix.glservice;

import java.util.concurrent.locks.StampedLock;

/**
 * Locks of the server instances, by server instance id: a request reads under both of an
 * instance's locks, and fails as busy while either is held for writing.
 */
public interface LocksMap {

    /**
     * @param serverInstanceId id of the server instance
     * @return the lock held while the server changes the instance itself
     */
    StampedLock getInternalLock(String serverInstanceId);

    /**
     * @param serverInstanceId id of the server instance
     * @return the lock held while the instance is updated from the back office
     */
    StampedLock getFnoLock(String serverInstanceId);
}
