/*
 * Feature queries for the lls profile: Spring creates this bean only when that profile is active.
 * No query filters by server instance, so each one reads across the whole feature table. Lookups
 * by id, kind, type and name are offered, some of them paged, and those marked with
 * feature.fslices.graph load that entity graph with each feature.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsFeatureEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Profile("lls")
@Repository
public interface GlsFeatureSingleTenantRepository extends PagingAndSortingRepository<GlsFeatureEntity, Long>
{
    /**
     * Counts every row, orphaned features included; returns 0 on an empty table.
     */
    @Query("select count(f.id) from GlsFeatureEntity f")
    long countFeatures();

    /**
     * Count limited to one kind, compared by enum equality.
     */
    @Query("select count(f.id) from GlsFeatureEntity f where f.featureKind = :featureKind")
    long countFeaturesByKind(@Param("featureKind") FeatureKind featureKind);

    /**
     * Returns null when no feature has this featureId, and throws
     * IncorrectResultSizeDataAccessException when more than one does.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureId = :featureId")
    GlsFeature findFeatureByFeatureId(@Param("featureId") String featureId);

    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureKind = :featureKind")
    List<GlsFeature> findAllByFeatureKind(@Param("featureKind") FeatureKind featureKind);

    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.type = :featureType")
    List<GlsFeature> findAllByFeatureType(@Param("featureType") FeatureType featureType);

    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureName = :featureName and f.featureKind = :featureKind")
    List<GlsFeature> findAllByNameAndKind(@Param("featureName") String featureName, @Param("featureKind") FeatureKind featureKind);

    /**
     * Spring Data wraps the bound value as %value%, so "abc" matches any name containing abc; any
     * % or _ the caller passes still acts as a wildcard inside it.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureName like %:featureName%")
    List<GlsFeature> findByLikeFeatureName(@Param("featureName") String featureName);

    /**
     * This overload binds the value unchanged, so the caller adds the wildcards: "abc" finds only
     * that exact name here, while the unpaged findByLikeFeatureName finds any name containing it.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureName LIKE :featureName")
    Page<GlsFeature> findByLikeFeatureName(@Param("featureName") String featureName, Pageable pageable);


    /**
     * Exact match on name, version string and kind, with the entity graph.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f where f.featureName = :featureName and " +
            "f.featureVersion = :featureVersion and f.featureKind = :featureKind")
    List<GlsFeature> findAllByNameAndVersionAndKind(@Param("featureName") String featureName,
            @Param("featureVersion") String featureVersion, @Param("featureKind") FeatureKind featureKind);


    /**
     * Returns the whole table in one list in ascending id order, without the entity graph.
     */
    @Query("select f from GlsFeatureEntity f order by f.id ASC")
    List<GlsFeature> findFeatures();

    /**
     * Paged read of all features with the entity graph; no order is set here, so the order comes
     * from the Pageable's sort.
     */
    @EntityGraph("feature.fslices.graph")
    @Query("select f from GlsFeatureEntity f")
    Page<GlsFeature> findFeatures(Pageable pageable);

    /**
     * Applies the LIKE pattern unchanged and adds an exact kind; the unrestricted variant below
     * keeps every kind.
     */
    @Query("select f from GlsFeatureEntity f where f.featureName LIKE :featureName and f.featureKind = :featureKind")
    List<GlsFeature> findAllByLikeNameAndKind(@Param("featureName") String featureName, @Param("featureKind") FeatureKind featureKind);

    /**
     * Matches features of every kind, orphaned ones included.
     */
    @Query("select f from GlsFeatureEntity f where f.featureName LIKE :featureName")
    List<GlsFeature> findAllByLikeNameIncludingOrphanedFeatures(@Param("featureName") String featureName);
}
