package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Client activity of the server instances: how many clients checked out, checked in, renewed
 * and were deleted in the current hour and day.
 */
public interface ClientActivity {

    /**
     * Activity counts of one server instance in the current hour and day.
     */
    interface ClientActivityCounts {

        long getHourlyDeleted();

        long getHourlyRenewals();

        long getHourlyCheckouts();

        long getHourlyCheckins();

        long getDailyDeleted();

        long getDailyRenewals();

        long getDailyCheckouts();

        long getDailyCheckins();
    }

    /**
     * Return the activity counts of the instance.
     */
    ClientActivityCounts getCounts(GlsServerInstance instance);

    /**
     * Record that clients of the instance were deleted.
     *
     * @param instance the server instance
     * @param clients the number of clients deleted
     */
    void recordDeletions(GlsServerInstance instance, int clients);
}
