/*
 * Reads and bulk deletes the feature slices that tie a feature to a partition. When slices are
 * returned together with their feature and counts, EclipseLink hints control the loading:
 * join-fetch pulls the related rows into the same SQL, and batch loads them in one extra query per
 * attribute for the whole result. Either way this avoids one lazy query per slice. The shortfall
 * queries select slices whose slice value is below the requested value.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;
import java.util.Set;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface GlsFeatureSliceRepository extends JpaBatchRepository<GlsFeatureSliceEntity, Long>
{
    /**
     * Ordering by partitionName groups the slices of each partition together, in partition-name
     * order.
     */
    @Query("SELECT s FROM GlsFeatureSliceEntity s WHERE s.instance = :instance AND s.featureName = :featureName " +
            "AND s.partitionName in :partitionNames ORDER BY s.partitionName")
    List<GlsFeatureSliceEntity> findAllByInstanceAndFeatureNameAndPartitionNameInOrderByPartitionName(
            @Param("instance")GlsServerInstance instance,
            @Param("featureName")String featureName,
            @Param("partitionNames")List<String> partitionNames);

    /**
     * Derived IN query that returns bare entities without fetch hints; ids that have no row are
     * simply absent.
     */
    List<GlsFeatureSliceEntity>    findAllByIdIn(List<Long> ids);

    /**
     * Derived count of the instance's slices, orphaned ones included.
     */
    long countByInstance(GlsServerInstance instance);

    /**
     * EclipseLink's join-fetch hint is an inner join, so a slice comes back only together with its
     * feature. The left-join-fetch on counts keeps slices that have no count rows.
     */
    @QueryHints({
            @QueryHint(name = "eclipselink.join-fetch", value = "f.feature")
            , @QueryHint(name = "eclipselink.join-fetch", value = "f.feature.slices")
            , @QueryHint(name = "eclipselink.left-join-fetch", value = "f.counts")
    })
    @Query("select f from GlsFeatureSliceEntity f where f.id in :ids")
    List<GlsFeatureSlice> loadAllByIdIn(@Param("ids")List<Long> ids);

    /**
     * Filters by the partition entity itself rather than by its name.
     */
    @Query("select f from GlsFeatureSliceEntity f where  f.partition = :partition")
    @QueryHints({
        // Batch hints load the feature and counts of all returned slices in one extra query each,
        // rather than one per slice.
        @QueryHint(name = "eclipselink.batch", value = "f.feature")
        , @QueryHint(name = "eclipselink.batch", value = "f.counts")
    })
    List<GlsFeatureSlice> findSlicesForPartition(@Param("partition")GlsPartition partition);

    /**
     * A slice must pass both filters: its name must be in featureNames and its partition id in
     * partitionIds. The fetch hints are the same as in loadAllByIdIn.
     */
    @QueryHints({
            @QueryHint(name = "eclipselink.join-fetch", value = "f.feature")
            , @QueryHint(name = "eclipselink.join-fetch", value = "f.feature.slices")
            , @QueryHint(name = "eclipselink.left-join-fetch", value = "f.counts")
    })
    @Query("select f from GlsFeatureSliceEntity f where f.featureName IN :featureNames AND f.partition.id IN :partitionIds")
    List<GlsFeatureSlice> findByPartitionInAndNameIn(@Param("partitionIds") List<Long> partitionIds,
                                                     @Param("featureNames") Set<String> featureNames);

    /**
     * distinct drops repeated slice rows from the result; the batch hints work as in
     * findSlicesForPartition.
     */
    @QueryHints({
            @QueryHint(name = "eclipselink.batch", value = "f.feature")
            , @QueryHint(name = "eclipselink.batch", value = "f.counts")
    })

    @Query("select distinct f from GlsFeatureSliceEntity f where f.partition IN :partitions")
    List<GlsFeatureSlice> findByPartitionIn(@Param("partitions") List<GlsPartition> partitions);

    /**
     * There are two deleteFeatureSlices overloads, chosen by argument type. This one removes every
     * slice of one feature as a bulk JPQL delete, without cascades or callbacks, and leaves any
     * slices already loaded in the persistence context.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsFeatureSliceEntity f where f.feature = :feature")
    void deleteFeatureSlices(@Param("feature") GlsFeature feature);

    /**
     * Same bulk-delete behaviour, applied to every slice of the instance, orphaned ones included.
     */
    @LicensingTransaction
    @Modifying
    @Query("delete from GlsFeatureSliceEntity f where f.instance = :instance")
    void deleteFeatureSlices(@Param("instance") GlsServerInstance instance);

    /**
     * Derived query with an exact match on instance, featureId and partitionName; orphaned slices
     * are included.
     */
    List<GlsFeatureSliceEntity> findAllByInstanceAndFeatureIdAndPartitionName(@Param("instance") GlsServerInstance instance,
                                                                              @Param("featureId") String featureId,
                                                                              @Param("partitionName") String partitionName);

    /**
     * Adds the orphaned flag: false returns only live slices, and true returns only orphaned ones.
     */
    List<GlsFeatureSliceEntity> findAllByInstanceAndFeatureIdAndPartitionNameAndOrphaned(
        @Param("instance") GlsServerInstance instance,
        @Param("featureId") String featureId,
        @Param("partitionName") String partitionName,
        @Param("orphaned") boolean orphaned);

    /**
     * The partition name is fixed to 'default', and orphaned slices are left out.
     */
    @Query("SELECT s FROM GlsFeatureSliceEntity s WHERE s.instance = :instance AND " +
            "s.partitionName = 'default'AND s.featureName = :featureName AND s.featureVersion = :featureVersion AND s.orphaned = false ")
    List<GlsFeatureSliceEntity> getDefaultSlicesByNameAndVersion(@Param("instance") GlsServerInstance instance,
                                                                 @Param("featureName") String featureName,
                                                                 @Param("featureVersion") String featureVersion);

    /**
     * A shortfall means slice is below requested: a slice of 3 with requested 5 is returned, while
     * 5 with requested 5 is not. Orphaned slices are excluded.
     */
    @Query("SELECT s FROM GlsFeatureSliceEntity s WHERE s.instance = :instance AND s.partitionName in :partitions " +
            "AND s.featureId = :featureId AND s.orphaned = false AND s.slice < s.requested")
    List<GlsFeatureSliceEntity> findActiveSlicesWithCountShortfall(@Param("instance") GlsServerInstance instance,
            @Param("partitions") List<String> partitions, @Param("featureId") String featureId);

    /**
     * Same shortfall test as above, but orphaned slices are kept.
     */
    @Query("SELECT s FROM GlsFeatureSliceEntity s WHERE s.instance = :instance AND s.partitionName in :partitions " +
            "AND s.featureId = :featureId AND s.slice < s.requested")
    List<GlsFeatureSliceEntity> findSlicesWithCountShortfall(@Param("instance") GlsServerInstance instance,
            @Param("partitions") List<String> partitions, @Param("featureId") String featureId);

}
