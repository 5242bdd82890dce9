/*
 * Spring-wired FeatureSliceService over GlsFeatureSliceRepository that finds, loads, saves and
 * deletes feature slices. Many methods copy entity results into a new List<GlsFeatureSlice>, by
 * forEach or by an identity stream map, only to present them under the interface type. Saves go
 * the other way, downcasting each interface object to GlsFeatureSliceEntity before it is handed to
 * the repository.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.FeatureSliceService;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the FeatureSliceService interface.
 * Provides methods for querying and manipulating GLS Feature Slice entity data.
 */
public class FeatureSliceServiceImpl implements FeatureSliceService {

    /**
     * Injected by Spring; it is used without a null check.
     */
    @Autowired
    GlsFeatureSliceRepository glsFeatureSliceRepository;

    /**
     * namespaces is passed as the partition-name filter, and the repository method orders the
     * slices by partition name. The copy into an ArrayList keeps that order and widens the element
     * type to GlsFeatureSlice.
     */
    @Override
    public List<GlsFeatureSlice> findSlicesByFeatureAndPartitions(GlsServerInstance instance, String featureName, List<String> namespaces) {
        List<GlsFeatureSlice> slices = new ArrayList<>();
        this.glsFeatureSliceRepository.findAllByInstanceAndFeatureNameAndPartitionNameInOrderByPartitionName(instance, featureName, namespaces)
                .forEach(slice -> slices.add(slice));
        return slices;
    }

    /**
     * Returns all slices matching the provided id collection.
     */
    @Override
    public List<GlsFeatureSlice> findSlicesByIds(List<Long> sliceIds) {
        List<GlsFeatureSlice> slices = new ArrayList<>();
        // The copy gives the caller a mutable list of the interface type, whatever collection type
        // the repository returns.
        this.glsFeatureSliceRepository.findAllByIdIn(sliceIds)
                .forEach(slice -> slices.add(slice));
        return slices;
    }

    /**
     * find feature slices for a partition
     */
    @Override
    public List<GlsFeatureSlice> findSlicesForPartition(GlsPartition glsPartition) {
        return this.glsFeatureSliceRepository.findSlicesForPartition(glsPartition);
    }

    /**
     * delete feature slices for feature
     */
    @Override
    public void deleteSlicesForFeature(GlsFeature glsFeature) {
        // The deleteFeatureSlices overloads are chosen by argument type: here a feature, in
        // deleteSlicesForInstance an instance, which removes every slice on it.
        this.glsFeatureSliceRepository.deleteFeatureSlices(glsFeature);
    }

    /**
     * delete all feature slices on instance
     */
    @Override
    public void deleteSlicesForInstance(GlsServerInstance instance) {
        this.glsFeatureSliceRepository.deleteFeatureSlices(instance);
    }

    /**
     * Finds slices by instance, feature ID, and partition name.
     */
    @Override
    public List<GlsFeatureSlice> findSlicesByFeatureIdAndPartition(GlsServerInstance instance, String featureId, String partitionName) {
        List<GlsFeatureSlice> slices = new ArrayList<>();
        this.glsFeatureSliceRepository.findAllByInstanceAndFeatureIdAndPartitionName(instance, featureId, partitionName)
                .forEach(slice -> slices.add(slice));
        return slices;
    }

    /**
     * Finds slices by feature ID, partition name and orphaned flag.
     */
    @Override
    public List<GlsFeatureSlice> findOrphanedSlices(GlsServerInstance instance, String featureId, String partitionName, boolean orphaned) {
        List<GlsFeatureSlice> slices = new ArrayList<>();
        this.glsFeatureSliceRepository.findAllByInstanceAndFeatureIdAndPartitionNameAndOrphaned(instance, featureId, partitionName, orphaned)
                .forEach(slice -> slices.add(slice));
        return slices;
    }

    /**
     * Default slices by name and version
     */
    @Override
    public List<GlsFeatureSlice> findDefaultSlicesByNameVersion(GlsServerInstance instance, String featureName, String featureVersion) {
        // The identity map(slice -> slice) does no conversion; it only lets Collectors.toList
        // produce a List<GlsFeatureSlice> from the repository's element type.
        return this.glsFeatureSliceRepository.getDefaultSlicesByNameAndVersion(instance, featureName, featureVersion).stream()
                .map(slice -> slice).collect(Collectors.toList());
    }

    /**
     * Finds active slices with count shortfall
     */
    @Override
    public List<GlsFeatureSlice> findActiveSlicesWithShortfall(GlsServerInstance instance, List<String> namespaces, String featureId) {
        // Unlike findSlicesWithShortfall, this calls the active-only repository query; the
        // namespace list and featureId are forwarded unchanged.
        return this.glsFeatureSliceRepository.findActiveSlicesWithCountShortfall(instance, namespaces, featureId).stream()
                .map(slice -> slice).collect(Collectors.toList());
    }

    /**
     * Finds all slices with count shortfall for a given namespace/feature
     */
    @Override
    public List<GlsFeatureSlice> findSlicesWithShortfall(GlsServerInstance instance, List<String> namespaces, String featureId) {
        List<GlsFeatureSlice> slices = new ArrayList<>();
        this.glsFeatureSliceRepository.findSlicesWithCountShortfall(instance, namespaces, featureId)
                .forEach(slice -> slices.add(slice));
        return slices;
    }

    /**
     * The identity map turns the repository's Optional of the entity type into
     * Optional<GlsFeatureSlice>; an absent id gives Optional.empty().
     */
    @Override
    public Optional<GlsFeatureSlice> findSliceById(Long sliceId) {
        return this.glsFeatureSliceRepository.findById(sliceId).map(slice -> slice);
    }

    /**
     * Each slice is cast to GlsFeatureSliceEntity, so a non-entity implementation throws
     * ClassCastException before the batch save runs. The saved results are returned in a new list
     * under the interface type.
     */
    @Override
    public List<GlsFeatureSlice> saveSlices(List<GlsFeatureSlice> slices) {
        List<GlsFeatureSliceEntity> sliceEntities = new ArrayList<>();
        List<GlsFeatureSlice> savedSlices = new ArrayList<>();
        slices.forEach(slice -> sliceEntities.add((GlsFeatureSliceEntity) slice));
        savedSlices.addAll(this.glsFeatureSliceRepository.saveAllInBatch(sliceEntities));
        return savedSlices;
    }

    @Override
    public List<GlsFeatureSlice> loadSlicesByIds(List<Long> ids) {
        // Returned directly with no copy, unlike findSlicesByIds, because the repository method
        // already yields List<GlsFeatureSlice>.
        return this.glsFeatureSliceRepository.loadAllByIdIn(ids);
    }

    /**
     * Finds slices for partitions by id and feature names. Returns
     * list of interface references.
     */
    @Override
    public List<GlsFeatureSlice> findSlicesByPartitionIdsAndNames(List<Long> partitionIds, Set<String> featureNames) {
        // Matches partitions by id and slices by name together; the feature names arrive as a Set,
        // so duplicates have already been collapsed.
        return this.glsFeatureSliceRepository.findByPartitionInAndNameIn(partitionIds, featureNames);
    }

    /**
     * Obtain slice entities for feature partition entities
     */
    @Override
    public List<GlsFeatureSlice> findSlicesByPartitions(List<GlsPartition> partitions) {
        // Takes partition objects rather than ids; see findSlicesByPartitionIdsAndNames for the
        // id-based form.
        return this.glsFeatureSliceRepository.findByPartitionIn(partitions);
    }

    /**
     * Single-slice save with the same cast rule as saveSlices: any object that is not a
     * GlsFeatureSliceEntity throws ClassCastException.
     */
    @Override
    public GlsFeatureSlice saveSlice(GlsFeatureSlice glsFeatureSlice) { return this.glsFeatureSliceRepository.save((GlsFeatureSliceEntity) glsFeatureSlice); }

}
