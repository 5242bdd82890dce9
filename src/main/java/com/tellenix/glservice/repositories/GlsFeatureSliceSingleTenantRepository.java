/*
 * Slice queries for the lls profile, registered only when that profile is active and never
 * filtered by server instance.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsFeatureSliceEntity;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Profile("lls")
@Repository
public interface GlsFeatureSliceSingleTenantRepository extends JpaBatchRepository<GlsFeatureSliceEntity, Long>
{
    /**
     * join fetch is an inner join, so slices without any count rows are left out; distinct removes
     * the duplicate slices that fetching the counts collection produces, one per count row.
     */
    @Query("select distinct f from GlsFeatureSliceEntity f join fetch f.counts where f.featureName = :featureName " +
            "and f.partitionName IN :partitionNames")
    List<GlsFeatureSliceEntity> findAllByFeatureNameAndPartitionNameIn(@Param("featureName") String featureName,
                                                                       @Param("partitionNames") List<String> partitionNames);

    /**
     * Shortfall test, slice below requested, across all instances, with orphaned slices excluded.
     */
    @Query("SELECT s FROM GlsFeatureSliceEntity s WHERE s.partitionName in :partitions " +
            "AND s.featureId = :featureId AND s.orphaned = false AND s.slice < s.requested")
    List<GlsFeatureSliceEntity> findActiveSlicesWithCountShortfall(@Param("partitions") List<String> partitions,
                                                         @Param("featureId") String featureId);
}
