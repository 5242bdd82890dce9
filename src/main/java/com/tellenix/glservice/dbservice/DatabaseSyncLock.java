/*
 * Serves as the sync lock for SYNC flows by recording a sync start time on the server instance in
 * the database. The lock counts as held until five minutes after that time, measured against the
 * database service's current timestamp. acquire claims the lock when no start time is set or the
 * old one has expired. release clears the start time only if an acquire on this same object
 * succeeded earlier in the same thread, so both calls must go through one bean.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.DbService;
import com.tellenix.glservice.interfaces.FlowType;
import com.tellenix.glservice.interfaces.SyncLock;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.EntityManager;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sync lock kept in the database as the instance's sync start time; it expires after five minutes.
 */
public class DatabaseSyncLock implements SyncLock {
    private static final FormatLogger LOG = FormatLogger.getLogger(DatabaseSyncLock.class);

    @Autowired
    private DbService dbService;

    @Autowired
    private EntityManager em;

    private static final long SYNC_TIMEOUT_MILLIS = 5L * 60L * 1000L; // 5 mins, in milliseconds
    /**
     * Set per thread by a successful acquire and cleared by the release that follows it.
     */
    private final ThreadLocal<Boolean> syncStarted = ThreadLocal.withInitial(() -> false);


    @Override
    public boolean supports(FlowType flow) {
        return flow == FlowType.SYNC;
    }

    @LicensingTransaction(retries = 1)
    public boolean acquire(GlsServerInstance instance, long timeout) {

        Objects.requireNonNull(instance);
        // The time comes from the database service rather than the local clock, and this same
        // value is stored as the new start time.
        Timestamp systemTime = dbService.currentTimestamp();
        final Timestamp startTime = instance.getSyncStartTime();
        // Example: a start time of 1000 ms gives an expiration of 301000 ms; at exactly 301000 ms
        // compareTo returns 0, so the lock is still refused until a later time.
        final Timestamp expirationTime = (startTime == null) ? null : new Timestamp(SYNC_TIMEOUT_MILLIS + startTime.getMilliseconds(),
                PropTimeUnits.MILLISECONDS);
        // lock can be acquired only if there is no expirationTime or it is lower than system time
        if (expirationTime == null || systemTime.compareTo(expirationTime) > 0) {
            instance.getSyncData().setSyncStartTime(systemTime);
            dbService.saveServerInstance(instance);
            syncStarted.set(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    @LicensingTransaction
    public boolean release(GlsServerInstance instance) {
        Objects.requireNonNull(instance);
        if (syncStarted.get()) {
            // Reloads the instance by id instead of saving the passed object; if it no longer
            // exists, nothing is written, and release returns true either way.
            GlsServerInstance managed = dbService.findServerInstance(instance.getServerInstanceId());
            if (managed != null) {
                managed.getSyncData().setSyncStartTime(null);
                dbService.saveServerInstance(managed);
            }
        }
        syncStarted.remove();
        return true;
    }
}
