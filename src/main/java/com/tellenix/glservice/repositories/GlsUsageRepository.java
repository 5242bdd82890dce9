/*
 * Queries and bulk-deletes usage records, each linking a client to a feature and feature slice
 * with a use count, kind and expiration time. The bulk JPQL deletes act directly on the database,
 * so usage entities already loaded in the persistence context are not updated by them. The read
 * queries page usages by feature, load one client's usages with related feature data prefetched
 * through EclipseLink hints, or select unreturned usages nearing expiry. The count queries measure
 * an instance's usage and find rows whose client or slice row no longer exists.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageRepositoryCustom;

import javax.persistence.QueryHint;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * A JPA Repository for GlsUsage entities.
 * This interface relies upon CrudRepository and JpaSpecificationExecutor to generate the queries needed.
 */
@Repository
public interface GlsUsageRepository extends JpaBatchRepository<GlsUsageEntity, Long>,
        JpaSpecificationExecutor<GlsUsageEntity>, GlsUsageRepositoryCustom {

    /**
     * The three deleteClientUsage overloads differ only in parameter type, and that type chooses
     * the scope: one client, every client of an instance, or one feature.
     */
    @Modifying
    @LicensingTransaction
    @Query("delete from GlsUsageEntity u" +
            " where u.client = :client")
    void deleteClientUsage(@Param("client") GlsClient client);

    /**
     * Follows u.client.instance, so it removes the usages of every client in the instance.
     */
    @Modifying
    @LicensingTransaction
    @Query("delete from GlsUsageEntity u" +
            " where u.client.instance = :instance")
    void deleteClientUsage(@Param("instance") GlsServerInstance instance);

    /**
     * Removes all usages of the feature, whichever client holds them.
     */
    @Modifying
    @LicensingTransaction
    @Query("delete from GlsUsageEntity u" +
            " where u.feature = :feature")
    void deleteClientUsage(@Param("feature") GlsFeature feature);

    /**
     * Query to find a page of GlsUsage records for a given client, using the GlsUsageEntity.queryByClient named query
     * and its reference counter part for the count.
     * @param clientId the client identifier (database specific) to query for
     * @param pageable the Pageable to describe the requested page
     * @return Page of GlsUsage records
     */
    @Query(name = "GlsUsageEntity.queryByClient",
            countName = "GlsUsageEntity.countByClient")
    Page<GlsUsage> queryByClient(@Param("clientid") long clientId, Pageable pageable);

    /**
     * The caller supplies the usage kind. There is no ORDER BY, so the order of results is
     * unspecified.
     */
    @Query ("select u from GlsUsageEntity u" +
            " where u.client.id = :clientid and u.usageKind = :kind")
    @QueryHints({
            // The batch hints load feature, slice and slice counts for all returned usages in a
            // few extra queries instead of one query per usage.
            @QueryHint(name = "eclipselink.batch", value = "u.feature"),
            @QueryHint(name = "eclipselink.batch", value = "u.fslice"),
            @QueryHint(name = "eclipselink.batch", value = "u.fslice.counts")
    })
    List<GlsUsage> queryByClientAndKind (@Param("clientid") long clientId, @Param("kind") GlsUsage.UsageKind kind);

    /**
     * The kind is fixed to CONCURRENT_USAGE for the given client.
     */
    @Query ("select u from GlsUsageEntity u" +
        " where u.client.id = :clientid and u.usageKind = com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind.CONCURRENT_USAGE")
    @QueryHints({
            // The join-fetch hints pull the feature, its slices and the usage's slice into the
            // main query. Counts use a left join so slices without counts are kept, while the
            // inner joins drop any usage lacking a feature or slice.
            @QueryHint(name = "eclipselink.join-fetch", value = "u.feature"),
            @QueryHint(name = "eclipselink.join-fetch", value = "u.feature.slices"),
            @QueryHint(name = "eclipselink.left-join-fetch", value = "u.feature.slices.counts"),
            @QueryHint(name = "eclipselink.join-fetch", value = "u.fslice")
    })
    List<GlsUsage> usagesForClient (@Param("clientid") long clientId);


    /**
     * Pages every usage of the feature, including those whose client has expired;
     * findUnexpiredByFeature excludes those.
     */
    @Query("select u from GlsUsageEntity u" +
            " where u.feature = :feature")
    Page<GlsUsage> findByFeature(@Param("feature") GlsFeature feature, Pageable pageable);

    /**
     * Keeps only usages whose client expires strictly after :now. Example: with now 1000, a client
     * expiring at 1001 is kept and one expiring at 1000 is dropped.
     */
    @Query("select u from GlsUsageEntity u" +
            " inner join GlsClientEntity c on c.id = u.client.id" +
            " where u.feature = :feature and c.expires > :now")
    Page<GlsUsage> findUnexpiredByFeature(
            @Param("feature") GlsFeature feature,
            @Param("now") long now,
            Pageable pageable);


    /**
     * Counts through the feature's instance rather than the client's.
     */
    @Query("select count(u.id) from GlsUsageEntity u" +
            " where u.feature.instance = :instance")
    int countForInstance(@Param("instance") GlsServerInstance instance);

    boolean existsByFeature(GlsFeature feature);

    /**
     * Also derived from the method name. Returns true when any usage references the slice.
     */
    boolean existsByFslice(@Param("fslice") GlsFeatureSlice fslice);


    /**
     * Counts usages whose client id has no matching client row.
     */
    @Query("select count(u.id) from GlsUsageEntity u" +
            " where not exists (" +
            " select 1 from GlsClientEntity c where c.id = u.client.id )" )
    int countOrphanedByClient();


    /**
     * Makes the same orphan check against feature slice rows.
     */
    @Query("select count(u.id) from GlsUsageEntity u" +
            " where not exists (" +
            " select 1 from GlsFeatureSliceEntity f where f.id = u.fslice.id)" )
    int countOrphanedBySlice();

    /**
     * Returns the number of rows deleted.
     */
    @Modifying
    @Query("delete from GlsUsageEntity u" +
            " where  u.client in :clientIds")
    int deleteByClient(@Param("clientIds") List<Long> clientIds);

    /**
     * Selects usages of the instance with a nonzero use count whose client has not returned
     * concurrent use. Their expiration time must lie inside the inclusive window, and they come
     * earliest first. The Pageable limits how many come back per call.
     */
    @Query("select r from GlsUsageEntity r" +
            " where r.client.instance = :instance" +
            " and r.client.concurrentReturned = false and r.useCount !=0" +
            " and r.expirationTime between :expirationStart and :expirationThreshold" +
            " order by r.expirationTime ASC")
    List<GlsUsage> findUsagesUnreturnedExpired(@Param("instance") GlsServerInstance instance,
                                                                 @Param("expirationStart") long expirationStart,
                                                                 @Param("expirationThreshold")long expirationThreshold,
                                                                 Pageable pageable);


}
