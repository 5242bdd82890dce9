/*
 * Persistence contract for reservation groups, reservations and reservation entries, with lookups
 * scoped to a GlsServerInstance. A reservation can be paged per group and found by host id. An
 * entry is found by host id plus feature name and version. Results come as lists, Sets or Spring
 * Data pages, and feature counts are available per group or per server.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.ReservationSaveDispatcher;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ReservationService {

  /**
   * Each save method here returns a Long rather than the saved object.
   */
  Long saveReservationDispatch(ReservationSaveDispatcher rsd);

  Long saveReservationGroup(GlsReservationGroup rg);

  Long saveReservation(GlsReservation reservation);

  Long saveReservationEntry(GlsReservationEntry entry);

  /**
   * Entries can be removed through deleteReservationEntry, removeReservationEntry or
   * purgeReservationEntry; the contract does not say how the three differ.
   */
  void deleteReservationEntry(
      GlsReservationEntry entry);

  /**
   * Saves a batch and returns nothing, unlike the single-entry save, which returns a Long.
   */
  void saveReservationEntries(
      List<GlsReservationEntry> entries);

  GlsReservationGroup findReservationGroupByName(
      GlsServerInstance si, String groupName);

  GlsReservationGroup findReservationGroupById(
      GlsServerInstance si, Long id);

  List<GlsReservationGroup> findReservationGroups(GlsServerInstance si);

  Page<GlsReservationGroup> findReservationGroupPage(
      GlsServerInstance si,
      Pageable page);

  GlsReservation findReservationById(
      GlsServerInstance si, Long id);

  GlsReservationEntry findReservationEntryById(
      GlsServerInstance si, Long id);

  /**
   * Takes the four values that identify one entry: server, host id, feature name and feature
   * version.
   */
  GlsReservationEntry findReservationEntry(
      GlsServerInstance si,
      GlsHostid hostid,
      String featureName, String featureVersion);

  GlsReservation findReservationByHostid(GlsServerInstance si,
                                         GlsHostid hostId);

  /**
   * The result is a Set, so a host id appears at most once.
   */
  Set<GlsHostid> findReservedHostids(GlsServerInstance glsServerInstance);

  void deleteReservationGroup(GlsReservationGroup group);

  void deleteReservation(GlsReservation reservation);

  void removeReservationEntry(GlsReservationEntry entry);

  Page<GlsReservation> findReservationsPageByGroup(
      GlsReservationGroup group, Pageable page);

  /**
   * queryString and sortOrder are plain strings whose syntax the implementation defines.
   */
  List<GlsReservationEntry> findReservationEntries(
      GlsServerInstance si, String queryString, String sortOrder);

  List<FeatureCounts> countFeaturesByGroup(GlsReservationGroup group);

  List<FeatureCounts> countFeaturesByServer(GlsServerInstance si);

  /**
   * Same result type as findReservationsPageByGroup, but here a server is supplied alongside the
   * group.
   */
  Page<GlsReservation> findReservationsPage(GlsServerInstance si,
                                            GlsReservationGroup rg,
                                            Pageable pageable);

  /**
   * Answers with a boolean whether source has a reservation in group on si, without loading the
   * reservation.
   */
  boolean hasReservation(GlsServerInstance si,
                         GlsReservationGroup group,
                         GlsHostid source);

  long countReservationGroups(GlsServerInstance si);

  long countReservations(GlsServerInstance si);

  long countReservationEntries(
      GlsServerInstance glsServerInstance);

  void purgeReservationEntry(
      @Nonnull final GlsReservationEntry entry);

  List<GlsReservationEntry> findAllReservationEntries(
      GlsServerInstance server);

}
