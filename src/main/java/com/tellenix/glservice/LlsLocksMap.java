package com.tellenix.glservice;

import java.util.concurrent.locks.StampedLock;

/**
 * The locks of a server holding a single instance: one pair of locks, whatever the id.
 */
public class LlsLocksMap implements LocksMap {

    private final StampedLock internalLock = new StampedLock();
    private final StampedLock fnoLock = new StampedLock();

    @Override
    public StampedLock getInternalLock(String serverInstanceId) {
        return internalLock;
    }

    @Override
    public StampedLock getFnoLock(String serverInstanceId) {
        return fnoLock;
    }
}
