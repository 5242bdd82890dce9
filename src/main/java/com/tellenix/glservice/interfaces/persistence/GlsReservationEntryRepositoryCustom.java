/*
 * Custom save, delete and detachUsage operations on one reservation entry; save returns a
 * GlsReservationEntry.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsReservationEntryRepositoryCustom {

    GlsReservationEntry save(GlsReservationEntry reservationEntry);

    void delete(GlsReservationEntry reservationEntry);
    void detachUsage(GlsReservationEntry reservationEntry);

}
