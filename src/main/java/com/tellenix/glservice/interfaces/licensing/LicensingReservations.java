/*
 * Declares the reservation lifecycle for a server instance, on top of the lock operations it
 * inherits. Reservations form a hierarchy of group, reservation and entry: each add method takes
 * the parent of what it adds, and deletes exist at every level. All methods except
 * clearReservations take an EntitySaver and declare FlxException. The add methods and
 * setReservationEntryState return a ReservationOutcome describing any problem found.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.FlxException;

import java.util.List;

/**
 * Operations for managing licensing and feature reservations.
 */
public interface LicensingReservations extends LicensingReservationLocking {
    /**
     * validateReservations and revalidate take identical arguments, including a uri string.
     */
    void validateReservations(GlsServerInstance serverInstance, String uri, EntitySaver entitySaver) throws FlxException;

    void revalidate(GlsServerInstance serverInstance, String uri, EntitySaver entitySaver) throws FlxException;

    ReservationOutcome addReservationGroup(GlsServerInstance serverInstance, GlsReservationGroup reservationGroup, EntitySaver entitySaver) throws FlxException;

    ReservationOutcome addReservation(GlsServerInstance serverInstance, GlsReservationGroup reservationGroup, GlsReservation reservation, EntitySaver entitySaver) throws FlxException;

    /**
     * Takes a whole list of entries for one parent reservation and returns a single outcome for
     * the batch.
     */
    ReservationOutcome addReservationEntries(GlsServerInstance serverInstance, GlsReservation parentReservation, List<GlsReservationEntry> reservationEntries, String uri, EntitySaver entitySaver) throws FlxException;

    /**
     * Changes an entry's ReservationEntryState and reports the result as a ReservationOutcome,
     * like the add methods.
     */
    ReservationOutcome setReservationEntryState(GlsServerInstance serverInstance, GlsReservationEntry reservationEntry, ReservationEntryState entryState, EntitySaver entitySaver) throws FlxException;

    void deleteReservationEntry(GlsServerInstance serverInstance, GlsReservationEntry reservationEntry, EntitySaver entitySaver) throws FlxException;

    void deleteReservation(GlsServerInstance serverInstance, GlsReservation reservation, EntitySaver entitySaver) throws FlxException;

    /**
     * Unlike the other deletes, this one returns a GlsServerInstance.
     */
    GlsServerInstance deleteReservationGroup(GlsServerInstance serverInstance, GlsReservationGroup reservationGroup, EntitySaver entitySaver) throws FlxException;

    void deleteAllReservationGroups(GlsServerInstance serverInstance, EntitySaver entitySaver) throws FlxException;

    /**
     * Takes no EntitySaver and declares no exception, unlike every other method here.
     */
    void clearReservations(GlsServerInstance serverInstance);
}
