package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.exceptions.LicensingException2;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Dictionary;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Partitions of an instance and the feature slices they hold: finds the slices a licensing
 * request may draw from and distributes returned counts back over them.
 */
public interface PartitioningService {

    /**
     * Return the partition of the instance.
     */
    GlsPartition getPartition(GlsServerInstance instance);

    /**
     * Save a partition.
     *
     * @return the saved partition
     */
    GlsPartition savePartition(GlsPartition partition);

    /**
     * Return the partitions of the instance with the given names, in that order.
     */
    List<GlsPartition> getPartitions(GlsServerInstance instance, List<String> partitionNames);

    /**
     * Return the feature slices of the partitions.
     */
    List<GlsFeatureSlice> findFeatureSlices(List<GlsPartition> partitions);

    /**
     * Return the feature slices of the partitions for the named features.
     */
    List<GlsFeatureSlice> findFeatureSlicesByName(List<Long> partitionIds, Set<String> featureNames);

    /**
     * Return the slices with the given ids that hold the feature, if there are any.
     */
    <T extends GlsFeatureSlice> Optional<List<T>> findSlicesByIds(Collection<Long> sliceIds, String featureName,
                                                                  String featureVersion);

    /**
     * Select the slices a request for the feature draws from.
     *
     * @param instance the server instance
     * @param partitionNames the partitions the client may use, in the order they are tried
     * @param featureName feature name
     * @param featureVersion feature version
     * @param incremental true if the request changes an earlier one
     * @param requestDictionary the request's dictionary
     * @param incrementalRequest true if the capability request is incremental
     * @param selectedPartitions receives the names of the partitions selected
     * @param expiryPolicy order in which slices are used by their expiry
     * @return the slices, if any
     */
    <T extends GlsFeatureSlice> Optional<List<T>> selectSlices(GlsServerInstance instance, List<String> partitionNames,
                                                               String featureName, String featureVersion,
                                                               boolean incremental, Dictionary requestDictionary,
                                                               boolean incrementalRequest, List<String> selectedPartitions,
                                                               Comparator<? super GlsFeatureSlice> expiryPolicy)
            throws LicensingException2;

    /**
     * Compute the part of a returned count that goes back to the slice as a flexible return.
     *
     * @return the count returned to the slice
     */
    long computeFlexibleReturn(GlsFeatureSlice slice, long count);

    /**
     * Return a count to the slice and the slices it was borrowed from.
     *
     * @return the count still to return
     */
    long applyNormalReturn(long count, GlsFeatureSlice slice, List<? extends GlsFeatureSlice> slices,
                           ModelResult modelResult);
}
