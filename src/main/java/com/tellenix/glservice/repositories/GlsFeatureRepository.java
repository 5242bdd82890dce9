/*
 * Queries and bulk deletes for licensing features, returned through the GlsFeature interface. Most
 * of them are limited to one server instance; the tenant lookups search every instance. Methods
 * marked with the feature.fslices.graph entity graph load the associations that graph names
 * together with each feature, while the paged and count queries leave it out. Name filters come in
 * exact and LIKE forms, and each LIKE form binds the pattern unchanged, so callers supply any % or
 * _ wildcards.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsFeatureEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureRepositoryCustom;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.SharedConstants.LicenseVersionFormat;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extends both PagingAndSortingRepository and JpaRepository, so the generated bean has the JPA
 * list, flush and saveAll methods alongside paging, plus the GlsFeatureRepositoryCustom fragment.
 */
@Repository
public interface GlsFeatureRepository extends PagingAndSortingRepository<GlsFeatureEntity, Long>, JpaRepository<GlsFeatureEntity, Long>, GlsFeatureRepositoryCustom {

    /**
     * The entity graph makes the provider fetch the associations it names in the same load, so
     * reading them afterwards does not start one lazy query per feature.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureKind = :featureKind")
    List<GlsFeature> findAllByFeatureKind(@Param("instance") GlsServerInstance instance,
            @Param("featureKind") FeatureKind featureKind);

    /**
     * Filters on the type column rather than featureKind, and compares the enum by equality as
     * bound.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.type = :featureType")
    List<GlsFeature> findAllByFeatureType(@Param("instance") GlsServerInstance instance,
            @Param("featureType") FeatureType featureType);

    /**
     * Counts every feature of the instance whatever its kind, orphaned ones included, and returns
     * 0 for an instance with no features.
     */
    @Query("select count(f.id) from GlsFeatureEntity f where f.instance = :instance")
    long countForInstance(@Param("instance") GlsServerInstance instance);

    /**
     * Same count restricted to one kind, for example only the orphaned kind.
     */
    @Query("select count(f.id) from GlsFeatureEntity f where f.instance = :instance and f.featureKind = :featureKind")
    long countForInstanceAndKind(@Param("instance") GlsServerInstance instance,
            @Param("featureKind") FeatureKind featureKind);

    /**
     * Single-result query: returns null when the instance has no feature with this featureId, and
     * throws IncorrectResultSizeDataAccessException if more than one matches.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureId = :featureId")
    GlsFeature findForInstanceByFeatureId(@Param("instance") GlsServerInstance instance,
            @Param("featureId") String featureId);

    /**
     * Matches the name exactly across all of its versions; when nothing matches, the list is
     * empty, not null.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName = :featureName and " +
            "f.featureKind = :featureKind")
    List<GlsFeature> findAllByNameAndKind(@Param("instance") GlsServerInstance instance,
            @Param("featureName") String featureName, @Param("featureKind") FeatureKind featureKind);

    /**
     * The version is compared as a plain string, so "1.0" and "1.00" count as different versions
     * here.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName = :featureName and " +
            "f.featureVersion = :featureVersion and f.featureKind = :featureKind")
    List<GlsFeature> findAllByNameAndVersionAndKind(@Param("instance") GlsServerInstance instance,
            @Param("featureName") String featureName, @Param("featureVersion") String featureVersion, @Param("featureKind") FeatureKind featureKind);

    /**
     * The pattern is bound unchanged: "abc" finds only the name abc, while "abc%" finds every name
     * starting with abc. Features of every kind match.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName LIKE :featureName")
    List<GlsFeature> findByInstanceAndLikeFeatureName(@Param("instance") GlsServerInstance instance, @Param("featureName") String featureName);


    /**
     * Paged form of the LIKE search, without the entity graph; Spring Data derives the total-count
     * query for the Page from this JPQL.
     */
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName LIKE :featureName")
    Page<GlsFeature> findByInstanceAndFeatureName(@Param("instance") GlsServerInstance instance,
                                                  @Param("featureName") String featureName, Pageable pageable);

    /**
     * Pages through all features of the instance; the order comes only from the Pageable's sort.
     */
    @Query("select f from GlsFeatureEntity f where f.instance = :instance")
    Page<GlsFeature> findByInstance(@Param("instance") GlsServerInstance instance, Pageable pageable);

    /**
     * Features of the instance in overage: orphaned features still in use, and counted features
     * with a capped overdraft whose use exceeds count plus overdraft. A non-null owner keeps only
     * the features with a slice in the partition of that name.
     */
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.used > 0 and" +
            " (f.featureKind = :orphaned or (f.featureCount <> 0 and f.overdraftCount <> :uncapped" +
            " and f.used > f.featureCount + f.overdraftCount)) and (:owner is null or exists" +
            " (select s from GlsFeatureSliceEntity s where s.feature = f and s.partitionName = :owner))")
    Page<GlsFeature> findOverageFeatures(@Param("instance") GlsServerInstance instance,
                                         @Param("orphaned") FeatureKind orphaned, @Param("uncapped") long uncapped,
                                         @Param("owner") String owner, Pageable pageable);

    /**
     * Derived query that returns every feature of the instance in one list, without the entity
     * graph.
     */
    List<GlsFeature> findByInstance(GlsServerInstance instance);

    /**
     * This is a bulk JPQL delete, which skips entity callbacks and cascades, so it does not remove
     * slices with their features; GlsFeatureSliceRepository.deleteFeatureSlices(instance) deletes
     * those. Because clearAutomatically is false, features already loaded stay in the persistence
     * context after their rows are gone.
     */
    @LicensingTransaction
    @Modifying(clearAutomatically = false)
    @Query("delete from GlsFeatureEntity f where f.instance = :instance")
    void deleteFeatures(@Param("instance") GlsServerInstance instance);

    /**
     * Not limited to an instance: matches the name and version in every instance that carries the
     * tenantId, without the entity graph.
     */
    @Query("select f from GlsFeatureEntity f where f.featureName = :featureName and f.featureVersion = :featureVersion and f.tenantId = :tenantId")
    List<GlsFeature> findAllByNameAndVersionAndTenant(@Param("featureName") String featureName, @Param("featureVersion") String featureVersion,
            @Param("tenantId") String tenantId);

    /**
     * Combines the LIKE pattern with an exact kind, whereas
     * findAllByLikeNameIncludingOrphanedFeatures keeps every kind.
     */
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName LIKE :featureName and f.featureKind = :featureKind")
    List<GlsFeature> findAllByLikeNameAndKind(@Param("instance") GlsServerInstance instance, @Param("featureName") String featureName,
            @Param("featureKind") FeatureKind featureKind);

    /**
     * Matches features of every kind, orphaned ones included.
     */
    @Query("select f from GlsFeatureEntity f where f.instance = :instance and f.featureName LIKE :featureName")
    List<GlsFeature> findAllByLikeNameIncludingOrphanedFeatures(@Param("instance") GlsServerInstance instance, @Param("featureName") String featureName);

    /**
     * Adds versionFormat to the tenant match, so the same name and version string stored under
     * another format is not returned.
     */
    @Query("select f from GlsFeatureEntity f where f.featureName = :featureName and f.featureVersion = :featureVersion and f.versionFormat = :versionFormat and f.tenantId = :tenantId")
    List<GlsFeature> findAllByNameAndVersionAndVersionFormatAndTenant(@Param("featureName") String featureName, @Param("featureVersion") String featureVersion,
            @Param("versionFormat") LicenseVersionFormat versionFormat, @Param("tenantId") String tenantId);

    /**
     * Not limited to an instance; it matches every version of the name in the given version format, by tenantId.
     */
    @Query("select f from GlsFeatureEntity f where f.featureName = :featureName and f.versionFormat = :versionFormat and f.tenantId = :tenantId")
    List<GlsFeature> findAllByNameAndVersionFormatAndTenant(@Param("featureName") String featureName,
            @Param("versionFormat") LicenseVersionFormat versionFormat, @Param("tenantId") String tenantId);
}
