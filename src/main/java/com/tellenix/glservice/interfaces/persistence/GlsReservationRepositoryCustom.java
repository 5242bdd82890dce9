/*
 * Custom save and delete for reservations; save returns a GlsReservation.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsReservationRepositoryCustom {

    GlsReservation save(GlsReservation reservation);

    void delete(GlsReservation reservation);

}
