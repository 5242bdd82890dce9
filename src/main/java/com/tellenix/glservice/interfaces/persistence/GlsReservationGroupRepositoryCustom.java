/*
 * Custom save and delete for reservation groups; save returns a GlsReservationGroup.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsReservationGroupRepositoryCustom {

    GlsReservationGroup save(GlsReservationGroup reservationGroup);

    void delete(GlsReservationGroup reservationGroup);

}
