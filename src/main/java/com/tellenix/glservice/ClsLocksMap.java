package com.tellenix.glservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

/**
 * The locks of a server holding many instances: a pair of locks for each instance, made when it
 * is first asked for.
 */
public class ClsLocksMap implements LocksMap {

    private final Map<String, StampedLock> internalLocks = new ConcurrentHashMap<>();
    private final Map<String, StampedLock> fnoLocks = new ConcurrentHashMap<>();

    @Override
    public StampedLock getInternalLock(String serverInstanceId) {
        return internalLocks.computeIfAbsent(serverInstanceId, id -> new StampedLock());
    }

    @Override
    public StampedLock getFnoLock(String serverInstanceId) {
        return fnoLocks.computeIfAbsent(serverInstanceId, id -> new StampedLock());
    }
}
