/*
 * Declares checks and releases for reservation locks. Each check exists in two forms, keyed by a
 * GlsServerInstance or by a feature name-version string. They cover whether a lock is held,
 * whether a reservation is pending, and releasing it. unlockReservation has only the server form.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Operations for managing licensing reservation locks
 */

public interface LicensingReservationLocking {
    boolean isReservationHeld(GlsServerInstance server);
    boolean isReservationHeldById(String featureNameVersion);
    boolean hasPendingReservation(GlsServerInstance server);
    boolean hasPendingReservationById(String featureNameVersion);
    void releaseReservation(GlsServerInstance server);
    void releaseReservationById(String featureNameVersion);
    void unlockReservation(GlsServerInstance server);
}
