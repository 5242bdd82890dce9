/*
 * Reads an instance's partitions and feature slices through two repositories that Spring injects
 * by setter, and picks and orders the slices a licensing request draws from. Both repositories
 * must be set before any method runs. When the input list or set is empty, the lookup methods
 * return an empty list or Optional without querying. selectSlices keeps the slices of the
 * requested feature and version, throws when none is left, and orders them by the caller's
 * partition order and then by the expiry policy. It also records the partitions it used in the
 * caller's list. The two return methods split a returned count between flexible and normal by
 * whether the slice is uncounted.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.exceptions.LicensingException2;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsPartitionRepository;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Partitions of an instance and their feature slices, read and saved through the partition and
 * feature slice repositories.
 */
public class PartitioningServiceBean implements PartitioningService {

    private static final FormatLogger log = FormatLogger.getLogger(PartitioningServiceBean.class);

    private GlsPartitionRepository partitionRepository;

    private GlsFeatureSliceRepository featureSliceRepository;

    @Autowired
    public void setPartitionRepository(GlsPartitionRepository partitionRepository) {
        this.partitionRepository = partitionRepository;
    }

    @Autowired
    public void setFeatureSliceRepository(GlsFeatureSliceRepository featureSliceRepository) {
        this.featureSliceRepository = featureSliceRepository;
    }

    /**
     * The default partition: the instance's partitions come highest id first, and the default
     * partition comes last.
     */
    @Override
    public GlsPartition getPartition(GlsServerInstance instance) {
        List<GlsPartition> partitions = partitionRepository.findPartitionsForInstance(instance);
        // If no partition is flagged default, the last one in the repository's order is taken; an
        // instance with no partitions gives null.
        return partitions.stream().filter(GlsPartition::isDefault).findFirst()
                .orElse(partitions.isEmpty() ? null : partitions.get(partitions.size() - 1));
    }

    @Override
    public GlsPartition savePartition(GlsPartition partition) {
        return partitionRepository.save((GlsPartitionEntity) partition);
    }

    @Override
    public List<GlsPartition> getPartitions(GlsServerInstance instance, List<String> partitionNames) {
        // An empty name list returns a new, mutable empty list and skips the repository query.
        if (partitionNames.isEmpty()) {
            return new ArrayList<>();
        }
        List<GlsPartition> partitions = new ArrayList<>(
                partitionRepository.getPartitionsByNamesAndInstance(instance, partitionNames));
        // Orders the result by each partition's position in partitionNames, so it follows the
        // caller's order. For example, names [b, a] and a repository result [a, b] give [b, a].
        partitions.sort(Comparator.comparingInt(p -> partitionNames.indexOf(p.getName())));
        return partitions;
    }

    @Override
    public List<GlsFeatureSlice> findFeatureSlices(List<GlsPartition> partitions) {
        return partitions.isEmpty() ? new ArrayList<>() : featureSliceRepository.findByPartitionIn(partitions);
    }

    @Override
    public List<GlsFeatureSlice> findFeatureSlicesByName(List<Long> partitionIds, Set<String> featureNames) {
        // If either the ids or the names are empty, nothing can match, so the query is skipped.
        if (partitionIds.isEmpty() || featureNames.isEmpty()) {
            return new ArrayList<>();
        }
        return featureSliceRepository.findByPartitionInAndNameIn(partitionIds, featureNames);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GlsFeatureSlice> Optional<List<T>> findSlicesByIds(Collection<Long> sliceIds, String featureName,
                                                                         String featureVersion) {
        if (sliceIds.isEmpty()) {
            return Optional.empty();
        }
        // The ids are copied into a list for the repository call. The cast to T is unchecked, so a
        // wrong T only fails where an element is used.
        List<T> slices = featureSliceRepository.loadAllByIdIn(new ArrayList<>(sliceIds)).stream()
                .filter(s -> s.matches(featureName, featureVersion))
                .map(s -> (T) s)
                .collect(Collectors.toList());
        // Empty ids and a lookup in which no slice matches the name and version both give an empty
        // Optional, never an empty list.
        return slices.isEmpty() ? Optional.empty() : Optional.of(slices);
    }

    /**
     * The slices of the feature in the given partitions, partition by partition in the given order
     * and within a partition by the expiry policy. Orphaned slices are only used for a request
     * that changes an earlier one.
     *
     * @throws LicensingException2 if none of the partitions holds the feature
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends GlsFeatureSlice> Optional<List<T>> selectSlices(GlsServerInstance instance, List<String> partitionNames,
                                                                      String featureName, String featureVersion,
                                                                      boolean incremental, Dictionary requestDictionary,
                                                                      boolean incrementalRequest, List<String> selectedPartitions,
                                                                      Comparator<? super GlsFeatureSlice> expiryPolicy)
            throws LicensingException2 {
        // Only an incremental call keeps orphaned slices; otherwise they are dropped before the
        // empty check.
        List<GlsFeatureSlice> slices = partitionNames.isEmpty() ? Collections.emptyList()
                : featureSliceRepository.findAllByInstanceAndFeatureNameAndPartitionNameInOrderByPartitionName(
                        instance, featureName, partitionNames).stream()
                .filter(s -> s.matches(featureName, featureVersion))
                .filter(s -> incremental || !s.isOrphaned())
                .collect(Collectors.toList());
        // The exception is also thrown when slices exist but none matches the version, or when
        // every match is orphaned in a non-incremental call.
        if (slices.isEmpty()) {
            log.debug("no slice of {} {} in {}", featureName, featureVersion, partitionNames);
            throw new LicensingException2(SharedConstants.PropStatusCode.FEATURE_NOT_AVAILABLE.name(),
                    featureName, featureVersion, null);
        }
        // The sort key is the index of the slice's partition in partitionNames. With names [p2,
        // p1], p2's slices come first. Without an expiry policy, ties keep the repository order,
        // because List.sort is stable.
        Comparator<GlsFeatureSlice> order = Comparator.comparingInt(s -> partitionNames.indexOf(s.getPartitionName()));
        if (expiryPolicy != null) {
            order = order.thenComparing(expiryPolicy);
        }
        slices.sort(order);
        // Each partition name is appended at most once, in slice order, to the caller's list,
        // which must be mutable. Names already in the list stay where they are.
        for (GlsFeatureSlice slice : slices) {
            if (!selectedPartitions.contains(slice.getPartitionName())) {
                selectedPartitions.add(slice.getPartitionName());
            }
        }
        return Optional.of((List<T>) slices);
    }

    /**
     * An uncounted slice holds no count, so the whole return goes back to it.
     */
    @Override
    public long computeFlexibleReturn(GlsFeatureSlice slice, long count) {
        return slice.isUncounted() ? count : 0L;
    }

    /**
     * A counted slice takes the count back from the client's usage; an uncounted one has nothing
     * left to take back.
     */
    @Override
    public long applyNormalReturn(long count, GlsFeatureSlice slice, List<? extends GlsFeatureSlice> slices,
                                  ModelResult modelResult) {
        // Together with computeFlexibleReturn this splits a return of 5. An uncounted slice gives
        // 5 flexible and 0 normal; a counted slice gives 0 flexible and 5 normal.
        return slice.isUncounted() ? 0L : count;
    }
}
