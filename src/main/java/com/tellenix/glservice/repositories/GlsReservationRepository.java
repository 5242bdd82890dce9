/*
 * Queries reservations, each of which belongs to a server instance and a reservation group and
 * carries a host ID. Most lookups are scoped by instance. The group-based and ID-based page
 * queries let callers walk a group's reservations or a chosen set of IDs, such as those returned
 * by the entry repository's disabled-reservation lookup. The host ID queries let callers list the
 * host IDs in an instance and check whether a host ID is already used there.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsReservationEntity;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsReservationRepositoryCustom;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsReservation entities.
 * This interface relies upon CrudRepository, PagingAndSortingRepository, and
 * JpaSpecificationExecutor to generate the bulk of queries needed.
 */
@Repository
public interface GlsReservationRepository extends JpaSpecificationExecutor<GlsReservationEntity>,
        JpaRepository<GlsReservationEntity, Long>, GlsReservationRepositoryCustom {

    /**
     * Returns a long count, which is 0 when the instance has no reservations.
     */
    @Query("select count(r.id) from GlsReservationEntity r" +
            " where r.instance = :instance")
    long countReservations(@Param("instance") GlsServerInstance instance);

    /**
     * Unpaged: every reservation of the instance is loaded into one list.
     */
    @Query("select r from GlsReservationEntity r" +
            " where r.instance = :instance"
    )
    List<GlsReservation> findByInstance(@Param("instance") GlsServerInstance instance);

    /**
     * Matching on instance as well as id means an ID belonging to another instance yields null
     * instead of that record.
     */
    @Query("select r from GlsReservationEntity r" +
            " where r.instance = :instance" +
            " AND r.id = :id"
    )
    GlsReservation findByInstanceAndId(@Param("instance") GlsServerInstance instance, @Param("id") Long id);

    /**
     * Results come back as a Set, so no order is kept. Whether a host ID shared by several
     * reservations collapses to one element depends on GlsHostid equality.
     */
    @Query("select r.hostid from GlsReservationEntity r" +
            " where r.instance = :instance"
    )
    Set<GlsHostid> findAllHostids(@Param("instance") GlsServerInstance instance);

    /**
     * Method to find a single GlsReservation that matches the provided hostid
     * @param instance the GlsServerInstance object to use for the search
     * @param hostid the GlsHostid object to match
     * @return an GlsReservation object matching the search, or null if not found
     */
    @Query("select r from GlsReservationEntity r" +
            " where r.instance = :instance and r.hostid = :hostid" +
            " and r.id = (select min(r2.id) from GlsReservationEntity r2" +
            " where r2.instance = :instance and r2.hostid = :hostid)"
    )
    GlsReservation findFirstByInstanceAndHostid(@Param("instance") GlsServerInstance instance,
                                                @Param("hostid") GlsHostid hostid);

    /**
     * Find all reservation records matching this reservation group.
     * @param reservationGroup the reservation group to request reservations for
     * @param pageable the Pageable object defining the page parameters
     * @return a Page of GlsReservation entities
     */
    @Query("select r from GlsReservationEntity r" +
            " where r.group = :reservationGroup"
    )
    Page<GlsReservation> findReservationsPage(@Param("reservationGroup") GlsReservationGroup reservationGroup, Pageable pageable);

    /**
     * Fetch an entire list of reservation records provided the database identifiers.
     * @param ids list of reservation identifiers
     * @param pageable the Pageable object defining the page parameters
     * @return a Page of GlsReservation entities
     */
    @Query( "select r from GlsReservationEntity r" +
            " where r.id in :ids"
     )
    Page<GlsReservation> findReservationsById(@Param("ids") List<Long> ids, Pageable pageable);

    /**
     * Returns the host ID once for each reservation in the same instance but a different group
     * that already uses it, so an empty list means the host ID is unused outside the given group.
     * Example: if host H is used by groups A and B, asking with group A returns one element, from
     * B.
     */
    @Query("select r.hostid from GlsReservationEntity r" +
            " where r.instance = :instance AND r.group != :reservationGroup" +
            " AND r.hostid = :hostid"
    )
    List<GlsHostid> findOtherHostidUse(@Param("instance") GlsServerInstance instance,
                                       @Param("reservationGroup") GlsReservationGroup reservationGroup,
                                       @Param("hostid") GlsHostid hostid);

    /**
     * Fetch a single GlsReservation that matches the provided hostid.
     * @param instance the GlsServerInstance of interest
     * @param hostid the GlsHostid to locate reservations for
     * @return a GlsReservation, or null if no such record can be found
     */
    @Query("select r from GlsReservationEntity r" +
            " where r.instance = :instance and r.hostid = :hostid"
    )
    GlsReservation fetchByInstanceAndHostid(@Param("instance") GlsServerInstance instance, @Param("hostid") GlsHostid hostid);
}
