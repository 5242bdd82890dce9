package com.tellenix.glservice.interfaces.persistence;

/**
 * The reservation record of a server instance: when its reservations last changed.
 */
public interface GlsServerInstanceReservationData
{
    Long getId();

    void setLastReservationTime(long lastReservationTime);
}
