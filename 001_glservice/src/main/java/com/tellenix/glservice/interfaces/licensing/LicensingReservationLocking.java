package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Operations for managing licensing reservation locks
 */

public interface LicensingReservationLocking {
    boolean tryLock(GlsServerInstance server);
    boolean tryLockKey(String featureNameVersion);
    boolean isLocked(GlsServerInstance server);
    boolean isLockedKey(String featureNameVersion);
    void lock(GlsServerInstance server);
    void lockKey(String featureNameVersion);
    void unlock(GlsServerInstance server);
}
