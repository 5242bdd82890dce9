/*
 * Multi-tenant client-record repository: every custom query except the id-list delete and the
 * instance listing is scoped to one GlsServerInstance, and with no profile annotation it is
 * registered in every profile. Lookups by id, host id, uuid or correlation id load the
 * client.rmapping.graph entity graph so related mappings come back in the same query. The paging,
 * counting and key-set queries support synchronisation and expiry cleanup, where a client is live
 * while concurrentReturned is false and expires lies ahead.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.SharedConstants;

import java.util.List;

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
public interface GlsClientRepository extends JpaSpecificationExecutor<GlsClientEntity>, JpaRepository<GlsClientEntity, Long> {
    /**
     * Requiring the instance as well as the id keeps a caller from reading another instance's
     * client by id alone; no match gives null.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.instance = :instance and c.id = :id")
    GlsClient findForInstanceById(@Param("instance") GlsServerInstance instance, @Param("id") Long id);

    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    List<GlsClient> findByInstanceAndCorrelationId(GlsServerInstance glsServerInstance, String correlationId);

    @Query("select c from GlsClientEntity c where c.instance = :instance")
    Page<GlsClient> findPageByInstance(@Param("instance") GlsServerInstance instance, Pageable page);

    /**
     * The comparison is strict, so a client whose expires equals now is excluded here and is also
     * not counted as expired below.
     */
    @Query("select c from GlsClientEntity c where c.instance = :instance and c.concurrentReturned = false and c.expires > :now ")
    Page<GlsClient> findPageUnexpiredByInstance(@Param("instance") GlsServerInstance instance, @Param("now") long now, Pageable page);

    /**
     * Incremental sync feed: passing the largest updateTime already seen returns only newer rows,
     * oldest first; for example, after 1000, a row at 1000 is skipped and a row at 1001 is
     * returned.
     */
    // a load graph: the entities are not woven, so what a fetch graph leaves out would stay empty
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.instance = :instance and c.updateTime > :updateTime ORDER BY c.updateTime ASC")
    List<GlsClient> findByInstanceAndUpdateTimeGreaterThan(@Param("instance") GlsServerInstance instance, @Param("updateTime") long updateTime, Pageable page);

    /**
     * AND binds tighter than OR, so the parenthesised part reads (type matches and value matches)
     * or uuid matches, always within the given instance; the host value ignores case, so ab12
     * matches AB12.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.instance = :instance and (" +
            "c.hostid.hostidType = :hostType and (upper(c.hostid.hostidValue) = upper(:hostId)) or c.uuid = :uuid)")
    List<GlsClient> findClientsByHostIdOrUuid(@Param("instance")GlsServerInstance instance, @Param("hostId")String hostId, @Param("hostType")SharedConstants.HostIdType hostType,
                                              @Param("uuid")String uuid, Pageable page);

    /**
     * Returns every uuid match for the instance, lowest id first.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.instance = :instance and c.uuid = :uuid ORDER BY c.id ASC")
    List<GlsClient> findClientsByUuid(@Param("instance")GlsServerInstance instance, @Param("uuid")String uuid);

    /**
     * The same case-insensitive host match without the uuid alternative; the host type must match
     * exactly.
     */
    @EntityGraph(value = "client.rmapping.graph", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select c from GlsClientEntity c where c.instance = :instance and c.hostid.hostidType = :hostType and upper(c.hostid.hostidValue) = upper(:hostId)")
    List<GlsClient> findClientsByHostId(@Param("instance")GlsServerInstance instance, @Param("hostId")String hostId, @Param("hostType")SharedConstants.HostIdType hostType, Pageable page);

    /**
     * Bulk delete of every client row for the instance inside a licensing transaction; it bypasses
     * entity lifecycle handling and leaves already loaded entities untouched.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsClientEntity c where c.instance = :instance")
    void deleteClients(@Param("instance")GlsServerInstance instance);

    /**
     * Uses the same strict updateTime comparison as the sync feed, so it counts exactly the rows
     * that feed has still to return.
     */
    @Query("select count(c) from GlsClientEntity c where c.instance = :instance and c.updateTime > :updateTime")
    int countRecordsPendingSync(@Param("instance") GlsServerInstance instance, @Param("updateTime") long updateTime);

    @Query("select count(c) from GlsClientEntity c where c.instance = :instance")
    int countForInstance(@Param("instance") GlsServerInstance instance);

    /**
     * The expired and unexpired counts both use strict comparisons, so with threshold 500 a client
     * expiring at 500 falls in neither count; returned clients are excluded from both.
     */
    @Query("select count(c) from GlsClientEntity c where c.instance = :instance AND c.concurrentReturned = false AND c.expires < :expirationThreshold")
    int countOfExpiredClients(@Param("instance") GlsServerInstance instance, @Param("expirationThreshold") long expirationThreshold);

    @Query("select count(c) from GlsClientEntity c where c.instance = :instance AND c.concurrentReturned = false AND c.expires > :expirationThreshold")
    int countOfUnexpiredClients(@Param("instance") GlsServerInstance instance, @Param("expirationThreshold") long expirationThreshold);

    /**
     * Key set of deletion candidates: returned clients not marked doNotDelete whose updateTime and
     * expires are both at or before their thresholds (inclusive, unlike the counts), oldest update
     * first, selected as columns rather than full entities.
     */
    @Query("select c.id, c.requestHostid, c.updateTime, c.expires, c.correlationId from GlsClientEntity c " +
            "where c.instance=:instance and c.updateTime <= :modThreshold and " +
            "c.expires <= :expiryThreshold and c.concurrentReturned = true " +
            "and c.doNotDelete = false " +
            "order by c.updateTime")
    List<GlsClientDeleteSubset> getRecordsForSyncDeletionKeySet(@Param("instance") GlsServerInstance instance,
                                                                @Param("modThreshold") long modTimeThreshold,
                                                                @Param("expiryThreshold") long expiryThreshold,
                                                                Pageable page);

    /**
     * Bulk delete by primary key that is not scoped to an instance and returns the number of rows
     * removed.
     */
    @Modifying
    @Query("delete from GlsClientEntity c where c.id in :ids")
    int deleteAllById(@Param("ids") List<Long> ids);

    /**
     * Tests whether a correlation id is already used within the instance without loading a client.
     */
    boolean existsByInstanceAndCorrelationId(@Param("instance")GlsServerInstance instance, @Param("correlationId")String correlationId);

    /**
     * Lists each server instance id once where an unreturned client has a usage past the
     * threshold, giving an expiry job the instances it must visit.
     */
    @Query("select distinct(c.instance.serverInstanceId) from GlsClientEntity c join fetch c.usages u where c.concurrentReturned = false and u.expirationTime < :expirationThreshold " +
            " ORDER BY c.instance.id ASC")
    List<String> findInstancesForClientExpiry(@Param("expirationThreshold") long expirationThreshold);
}
