/*
 * Queries reservation entries scoped through their owning reservation, so callers pass that
 * reservation's instance or group rather than a value held on the entry itself. Generic CRUD,
 * paging and specification queries come from the extended Spring Data interfaces, and extra
 * behaviour comes from the custom interface.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsReservationEntryEntity;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntryRepositoryCustom;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.ReservationEntryState;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsReservationEntry entities.
 * This interface relies upon CrudRepository, PagingAndSortingRepository, and
 * JpaSpecificationExecutor to generate the bulk of queries needed.
 */
@Repository
public interface GlsReservationEntryRepository extends JpaSpecificationExecutor<GlsReservationEntryEntity>, JpaRepository<GlsReservationEntryEntity, Long>, GlsReservationEntryRepositoryCustom {
    /**
     * Counts entries across all reservations of the instance by following r.reservation.instance.
     * Returns 0 when the instance has none.
     */
    @Query("select count(r.id) from GlsReservationEntryEntity r" +
            " where r.reservation.instance = :instance")
    long countReservationEntries(@Param("instance") GlsServerInstance instance);

    /**
     * Only ENABLED entries match, and both name and version must match exactly, so a disabled
     * entry for the same feature is ignored. Returns an empty list when nothing matches.
     */
    @Query("select r from GlsReservationEntryEntity r" +
            " where r.featureName = :featureName AND r.featureVersion = :featureVersion" +
            " AND r.state = com.tellenix.glservice.types.ReservationEntryState.ENABLED" +
            " AND r.reservation.instance = :instance"
    )
    List<GlsReservationEntry> findReservationEntriesForFeature(@Param("instance") GlsServerInstance instance,
                                       @Param("featureName") String featureName,
                                       @Param("featureVersion") String featureVersion);

    /**
     * Unlike the feature lookup, the caller chooses the state here, so this can return disabled
     * entries as well.
     */
    @Query("select r from GlsReservationEntryEntity r" +
            " where r.state = :state AND r.reservation.instance = :instance"
    )
    List<GlsReservationEntry> findByInstanceAndState(@Param("instance") GlsServerInstance instance,
                                                                   @Param("state") ReservationEntryState state);

    /**
     * Returns IDs of reservations in the group that hold at least one DISABLED entry. DISTINCT
     * collapses a reservation with several disabled entries to a single ID. The resulting list
     * fits the ids parameter of findReservationsById.
     */
    @Query("select DISTINCT r.reservation.id from GlsReservationEntryEntity r" +
            " where r.state = com.tellenix.glservice.types.ReservationEntryState.DISABLED" +
            " AND r.reservation.group = :reservationGroup"
    )
    List<Long> findDisabledReservations(@Param("reservationGroup") GlsReservationGroup reservationGroup);
}
