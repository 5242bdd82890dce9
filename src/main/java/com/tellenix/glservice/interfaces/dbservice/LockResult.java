package com.tellenix.glservice.interfaces.dbservice;

/**
 * The outcome of trying to take an {@link InstanceLock}.
 */
public enum LockResult {
    /** the mutex was taken and is held until the lock is closed */
    ACQUIRED,
    /** the mutex could not be taken */
    NOT_ACQUIRED,
    /** the mutex does not handle this kind of lock, so nothing was taken */
    IGNORED
}
