/*
 * Declares local persistence operations for reservation groups, reservations and reservation
 * entries. Most lookups, counts and page queries take a GlsServerInstance, so results are scoped
 * to one server instance. Entries can be found by hostid together with name and version, or by
 * name and version alone. Counting and FeatureCounts methods return totals per instance or per
 * group. Every save method returns a Long.
 */
package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.ReservationSaveDispatcher;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Reservation management service for local glservice. Allows to create reservation groups, reservation entries, etc.
 *
 */
public interface ReservationService {
    /**
     * Takes a ReservationSaveDispatcher instead of a single entity; it returns a Long like the
     * typed save methods below.
     */
    Long save(ReservationSaveDispatcher reservationSaveDispatcher);

    Long saveReservationGroup(GlsReservationGroup instance);

    Long saveReservation(GlsReservation reservation);

    Long saveReservationEntry(GlsReservationEntry entry);

    void deleteReservationEntry(GlsReservationEntry reservationEntry);

    /**
     * Accepts a whole list of entries in one call, unlike saveReservationEntry.
     */
    void updateReservations(List<GlsReservationEntry> entriesToSave);

    GlsReservationGroup findGroupByName(GlsServerInstance id, String name);

    GlsReservationGroup findGroupById(GlsServerInstance serverInstance, Long id);

    List<GlsReservationGroup> findGroups(GlsServerInstance id);

    Page<GlsReservationGroup> findGroupsPage(GlsServerInstance id, Pageable pageable);

    GlsReservation findReservationById(GlsServerInstance id, Long reservationId);

    GlsReservationEntry findEntryById(GlsServerInstance id, Long entryId);

    GlsReservationEntry findEntry(GlsServerInstance id, GlsHostid hostid, String name, String version);

    GlsReservation findReservation(GlsServerInstance id, GlsHostid hostid);

    Set<GlsHostid> findHostids(GlsServerInstance serverInstance);

    void deleteReservationGroup(GlsReservationGroup reservationGroup);

    void deleteReservation(GlsReservation reservation);

    void removeEntry(GlsReservationEntry entry);

    /**
     * This query is scoped by group alone; findGroupReservationsPage also takes the server
     * instance.
     */
    Page<GlsReservation> findReservationsPage(GlsReservationGroup group, Pageable pageable);

    List<GlsReservationEntry> findReservationEntries(GlsServerInstance id, String name, String version);

    List<FeatureCounts> countFeatures(GlsReservationGroup group);

    List<FeatureCounts> getFeatureCounts(GlsServerInstance serverInstance);

    Page<GlsReservation> findGroupReservationsPage(GlsServerInstance id, GlsReservationGroup group, Pageable pageable);

    /**
     * Checks a hostid against both a server instance and a reservation group.
     */
    boolean isHostIdAvailable(GlsServerInstance id, GlsReservationGroup group, GlsHostid hostid);

    long countReservationGroups(GlsServerInstance serverInstance);

    long countReservations(GlsServerInstance serverInstance);

    long countReservationEntries(GlsServerInstance serverInstance);

    void releaseEntry(@Nonnull GlsReservationEntry entry);

    List<GlsReservationEntry> getAllReservationEntries(GlsServerInstance serverInstance);
}
