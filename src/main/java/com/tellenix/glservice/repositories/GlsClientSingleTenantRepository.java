/*
 * Single-tenant client repository for the lls profile that mirrors the multi-tenant queries with
 * no instance filter, so each query covers the whole client table. Host-id, uuid, correlation-id
 * and sync lookups fetch the client.rmapping.graph entity graph, and the count, page and key-set
 * queries support synchronisation and expiry cleanup.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.lm.SharedConstants;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Profile("lls")
public interface GlsClientSingleTenantRepository extends JpaSpecificationExecutor<GlsClientEntity>, JpaRepository<GlsClientEntity, Long> {
    /**
     * Parentheses spell out (host value and type match) or uuid matches; the host value is
     * compared without regard to case.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where ((upper(c.hostid.hostidValue) = upper(:hostId) and c.hostid.hostidType = :hostType) or c.uuid = :uuid)")
    List<GlsClient> findClientsByHostIdOrUuid(@Param("hostId")String hostId, @Param("hostType")SharedConstants.HostIdType hostType,
                                              @Param("uuid")String uuid, Pageable page);

    /**
     * Unlike the multi-tenant lookup, matches come newest update first, so the first element is
     * the most recently updated client.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.uuid = :uuid ORDER BY c.updateTime DESC")
    List<GlsClient> findClientsByUuid(@Param("uuid")String uuid);

    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where upper(c.hostid.hostidValue) = upper(:hostId) and c.hostid.hostidType = :hostType")
    List<GlsClient> findClientsByHostId(@Param("hostId")String hostId, @Param("hostType")SharedConstants.HostIdType hostType, Pageable page);

    /**
     * Returns every client carrying the correlation id, in no set order; an unknown id gives an
     * empty list.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.correlationId = :correlationId")
    List<GlsClient> findClientsByCorrelationId(@Param("correlationId")String correlationId);

    /**
     * Sync feed over the whole table: rows strictly newer than the given time, oldest first, sized
     * by the Pageable.
     */
    // a load graph: the entities are not woven, so what a fetch graph leaves out would stay empty
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.updateTime > :updateTime ORDER BY c.updateTime ASC")
    List<GlsClient> findClientsByUpdateTimeGreaterThan(@Param("updateTime")long updateTime, Pageable pageable);

    @Query("select c from GlsClientEntity c")
    Page<GlsClient> findPage(Pageable page);

    /**
     * Live clients with the soonest expiry first; a client whose expires equals now is excluded.
     */
    @Query("select c from GlsClientEntity c where c.concurrentReturned = false and  c.expires > :now ORDER by c.expires ASC")
    Page<GlsClient> findPageUnexpired(@Param("now")long now, Pageable page);

    @Query("select count(c.id) from GlsClientEntity c where c.updateTime > :updateTime")
    int countRecordsPendingSync(@Param("updateTime")long updateTime);

    /**
     * Counts every client row, because this profile has no instance to filter on.
     */
    @Query("select count(c.id) from GlsClientEntity c")
    int countForInstance();

    /**
     * Both counts use strict comparisons and skip returned clients, so a client expiring exactly
     * at the threshold appears in neither.
     */
    @Query("select count(c) from GlsClientEntity c where c.expires < :expirationThreshold AND c.concurrentReturned = false")
    int countOfExpiredClients(@Param("expirationThreshold")long expirationThreshold);

    @Query("select count(c) from GlsClientEntity c where c.expires > :expirationThreshold AND c.concurrentReturned = false")
    int countOfUnexpiredClients(@Param("expirationThreshold")long expirationThreshold);

    /**
     * The same deletion key set as the multi-tenant version: inclusive thresholds, returned and
     * deletable clients only, oldest update first.
     */
    @Query("select c.id, c.requestHostid, c.updateTime, c.expires, c.correlationId from GlsClientEntity c " +
            "where c.updateTime <= :modThreshold and " +
            "c.expires <= :expiryThreshold and c.concurrentReturned = true " +
            "and c.doNotDelete = false " +
            "order by c.updateTime")
    List<GlsClientDeleteSubset> getRecordsForSyncDeletionKeySet(@Param("modThreshold") long modTimeThreshold,
                                                                @Param("expiryThreshold") long expiryThreshold,
                                                                Pageable page);
    /**
     * Bulk delete by id inside a licensing transaction that returns the number of rows removed and
     * bypasses entity lifecycle handling.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsClientEntity c where c.id in :ids")
    int deleteAllByIdIn(@Param("ids") List<Long> ids);

    /**
     * Checks for the correlation id across the whole table without loading any client.
     */
    boolean existsByCorrelationId(@Param("correlationId")String correlationId);
}
