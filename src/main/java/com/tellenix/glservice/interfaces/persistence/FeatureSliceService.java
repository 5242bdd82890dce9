package com.tellenix.glservice.interfaces.persistence;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Finds, stores and deletes the feature slices of a server instance's partitions.
 */
public interface FeatureSliceService {

    List<GlsFeatureSlice> findSlicesByFeatureAndPartitions(GlsServerInstance instance, String featureName, List<String> namespaces);

    List<GlsFeatureSlice> findSlicesByIds(List<Long> sliceIds);

    List<GlsFeatureSlice> findSlicesForPartition(GlsPartition glsPartition);

    void deleteSlicesForFeature(GlsFeature glsFeature);

    void deleteSlicesForInstance(GlsServerInstance instance);

    List<GlsFeatureSlice> findSlicesByFeatureIdAndPartition(GlsServerInstance instance, String featureId, String partitionName);

    List<GlsFeatureSlice> findOrphanedSlices(GlsServerInstance instance, String featureId, String partitionName, boolean orphaned);

    List<GlsFeatureSlice> findDefaultSlicesByNameVersion(GlsServerInstance instance, String featureName, String featureVersion);

    List<GlsFeatureSlice> findActiveSlicesWithShortfall(GlsServerInstance instance, List<String> namespaces, String featureId);

    List<GlsFeatureSlice> findSlicesWithShortfall(GlsServerInstance instance, List<String> namespaces, String featureId);

    Optional<GlsFeatureSlice> findSliceById(Long sliceId);

    List<GlsFeatureSlice> saveSlices(List<GlsFeatureSlice> slices);

    List<GlsFeatureSlice> loadSlicesByIds(List<Long> ids);

    List<GlsFeatureSlice> findSlicesByPartitionIdsAndNames(List<Long> partitionIds, Set<String> featureNames);

    List<GlsFeatureSlice> findSlicesByPartitions(List<GlsPartition> partitions);

    GlsFeatureSlice saveSlice(GlsFeatureSlice glsFeatureSlice);
}

