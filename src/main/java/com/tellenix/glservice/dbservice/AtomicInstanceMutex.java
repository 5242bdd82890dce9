package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.dbservice.InstanceMutex;
import com.tellenix.glservice.interfaces.dbservice.MutexType;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * This is a simple implementation of {@link InstanceMutex}
 * that can be used in "single server" environments. In other words, it
 * will not work in multiple-server environments.
 */
public class AtomicInstanceMutex implements InstanceMutex {

    /**
     * True while a caller holds the mutex. One flag is shared by every instance argument, so this
     * is a single lock for the process.
     */
    private final AtomicBoolean held = new AtomicBoolean(false);

    
    @Override
    /**
     * Acquire the mutex. If the mutex is held by another, then wait
     * (checking once a second) until it can be acquired or the timeout
     * is reached. If the timeout is reached, the method returns false.
     */
    public boolean acquire(GlsServerInstance instance, long timeout) {
        boolean acquired = false;
        long start = System.currentTimeMillis();
        long end = start + timeout;
        // A timeout of 0 or less skips the loop and returns false without trying. Because polling
        // is once a second, a wait can end up to a second past the timeout.
        while (System.currentTimeMillis() < end) {
            acquired = this.held.compareAndSet(false, true);
            if (acquired) {
                break;
            }
            else {
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1L));
            }
        }
        return acquired;
    }


    @Override
    public boolean release(GlsServerInstance instance) {
        // Clears the flag whether or not this caller held it.
        this.held.set(false);
        return true;
    }


    @Override
    public boolean supports(MutexType mt) {
        // Accepts every mutex type.
        return true;
    }
}
