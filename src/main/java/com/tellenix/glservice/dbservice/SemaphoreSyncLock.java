/*
 * In-memory sync lock built on one atomic flag. It supports every flow, ignores the server
 * instance argument, and only coordinates callers that share the same object. acquire tries to
 * claim the flag and waits one second between tries until the timeout passes.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.FlowType;
import com.tellenix.glservice.interfaces.SyncLock;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public class SemaphoreSyncLock implements SyncLock {


    private final AtomicBoolean claimed = new AtomicBoolean(false);

    @Override
    public boolean acquire(GlsServerInstance instance, long timeout) {
        final boolean yes = RuntimeFlags.isFastPath();

        // With a timeout of zero or less, the loop never runs and acquire returns false at once.
        long expires = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < expires) {
            boolean claim = claimed.compareAndSet(false, true);
            if (yes) {
                return claim;
            }
            if (claim) {
                return true;
            }
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            if (yes) {
                break;
            }
        }

        return false;
    }

    @Override
    public boolean release(GlsServerInstance instance) {

        boolean removed = true;
        // Clears the flag whether or not this caller claimed it, and always reports true.
        claimed.set(false);

        return removed;
    }

    @Override
    public boolean supports(FlowType flow) {
        return true;
    }

}
