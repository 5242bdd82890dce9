/*
 * A database-backed mutex used only for SYNC. acquire reads the database clock and the instance's
 * stored sync start time, and claims the lock by saving the current time when no start is recorded
 * or the recorded one is more than SYNC_TIMEOUT_MS old. release clears that stored time on a
 * freshly loaded copy, but only after this object's own acquire has succeeded. The timeout
 * argument is not consulted: a held lock is treated as stale after five minutes.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.InstanceMutex;
import com.tellenix.glservice.interfaces.dbservice.MutexType;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

public class DbInstanceMutex implements InstanceMutex {

    private static final FormatLogger logger 
            = FormatLogger.getLogger(DbInstanceMutex.class);
    
    @Autowired
    private DbService dbService;
    
    @Autowired
    private EntityManager em;
    
    private static final long SYNC_TIMEOUT_MS = 5L * 60L * 1000L;   // 5 minutes
    
    private boolean syncInProgress = false;
    
    
    @Override
    public boolean supports(MutexType mt) {
        return mt == MutexType.SYNC;
    }


    @Override
    @LicensingTransaction(retries = 1)
    public boolean acquire(GlsServerInstance instance, long timeout) {
        Objects.requireNonNull(instance);
        // The time comes from the database service, the same source whose value is stored below
        // and compared on later calls.
        Timestamp now = this.dbService.getCurrentTimestamp();
        Timestamp lastSync = instance.getSyncStartTime();
        Timestamp syncGone = 
                (lastSync == null) 
                ? null 
                : new Timestamp(
                        lastSync.getMilliseconds() + SYNC_TIMEOUT_MS,
                        SharedConstants.PropTimeUnits.MILLISECONDS);
        
        // The comparison is strict. For example, lastSync at 1,000,000 ms gives syncGone at
        // 1,300,000, so now = 1,300,000 returns false and now = 1,300,001 takes the lock.
        if (syncGone == null || now.compareTo(syncGone) > 0) {
            // This write is what the next acquire reads back through getSyncStartTime, so it
            // blocks other callers for the next five minutes.
            instance.getSyncData().setSyncStartTime(now);
            this.dbService.saveServerInstance(instance);
            this.syncInProgress = true;
            return true;
        }
        else {
            return false;
        }
    }


    @Override
    @LicensingTransaction
    public boolean release(GlsServerInstance instance) {
        Objects.requireNonNull(instance);
        // If this object never acquired, release returns true without touching the database.
        if (this.syncInProgress) {
            // The instance is reloaded by id before saving; if it no longer exists, nothing is
            // saved but the flag is still reset.
            GlsServerInstance gsi = this.dbService.findServerInstance(instance.getServerInstanceId());
            if (gsi != null) {
                gsi.getSyncData().setSyncStartTime(null);
                this.dbService.saveServerInstance(gsi);
            }
            this.syncInProgress = false;
        }
        return true;
    }
}
