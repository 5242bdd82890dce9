package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.exceptions.LicensingException2;
import com.tellenix.glservice.exceptions.QueryException;
import com.tellenix.glservice.interfaces.PartitionConsumer;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.RequestOptions;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.persistence.FeatureSliceRepository;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.PartitionSaveDispatcher;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsPartitionRepository;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Partitions of an instance and their feature slices, read and saved through the partition and
 * feature slice repositories. The PartitionService methods that no built code calls through that
 * interface throw UnsupportedOperationException: updatePartitions, applySpecs, featureChange,
 * findMatchingSlices, matchingSlices, refreshPartitions, findPartitionByName, listPartitions,
 * listPartitionNames, getPartitions(GlsServerInstance), findSlicesByIds(List, Set), deleteSlice,
 * flushPartitions, saveFeature, deleteFeatureSlicesForInstance, purgePartitions,
 * listPartitionsForInstance, pagePartitions, pagePartitionsByName, findPartitionFiltered,
 * listSlices, listSlicesForPartition, setSaveDispatcher, computeCount, computeRemaining,
 * findSlicesByKeys, getCountsByFeature, setSrvrHostId, registerRecord,
 * linkFeature and pagePartitionsByNameAlt.
 */
public class PartitioningServiceBean implements PartitioningService, PartitionService {

    private static final FormatLogger log = FormatLogger.getLogger(PartitioningServiceBean.class);

    private GlsPartitionRepository partitionRepository;

    private GlsFeatureSliceRepository featureSliceRepository;

    private Provider<GlsRequest> requestBean;

    @Autowired
    public void setPartitionRepository(GlsPartitionRepository partitionRepository) {
        this.partitionRepository = partitionRepository;
    }

    @Autowired
    public void setFeatureSliceRepository(GlsFeatureSliceRepository featureSliceRepository) {
        this.featureSliceRepository = featureSliceRepository;
    }

    /**
     * The request whose feature selectors choose the slices a request may take.
     */
    @Override
    @Autowired
    public void setRequestBean(Provider<GlsRequest> requestBean) {
        this.requestBean = requestBean;
    }

    /**
     * The default partition: the instance's partitions come highest id first, and the default
     * partition comes last.
     */
    @Override
    public GlsPartition getPartition(GlsServerInstance instance) {
        List<GlsPartition> partitions = partitionRepository.findPartitionsForInstance(instance);
        return partitions.stream().filter(GlsPartition::isDefault).findFirst()
                .orElse(partitions.isEmpty() ? null : partitions.get(partitions.size() - 1));
    }

    @Override
    public GlsPartition savePartition(GlsPartition partition) {
        return partitionRepository.save((GlsPartitionEntity) partition);
    }

    @Override
    public List<GlsPartition> getPartitions(GlsServerInstance instance, List<String> partitionNames) {
        if (partitionNames.isEmpty()) {
            return new ArrayList<>();
        }
        List<GlsPartition> partitions = new ArrayList<>(
                partitionRepository.getPartitionsByNamesAndInstance(instance, partitionNames));
        partitions.sort(Comparator.comparingInt(p -> partitionNames.indexOf(p.getName())));
        return partitions;
    }

    @Override
    public List<GlsFeatureSlice> findFeatureSlices(List<GlsPartition> partitions) {
        return partitions.isEmpty() ? new ArrayList<>() : featureSliceRepository.findByPartitionIn(partitions);
    }

    @Override
    public List<GlsFeatureSlice> findFeatureSlicesByName(List<Long> partitionIds, Set<String> featureNames) {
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
        List<T> slices = featureSliceRepository.loadAllByIdIn(new ArrayList<>(sliceIds)).stream()
                .filter(s -> s.matches(featureName, featureVersion))
                .map(s -> (T) s)
                .collect(Collectors.toList());
        return slices.isEmpty() ? Optional.empty() : Optional.of(slices);
    }

    /**
     * The slices of the feature in the given partitions, partition by partition in the given order
     * and within a partition by the expiry policy. Orphaned slices are only used for a request
     * that changes an earlier one; a request that names feature selectors takes only the slices
     * its checkout filter lets through.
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
        List<GlsFeatureSlice> slices = partitionNames.isEmpty() ? Collections.emptyList()
                : featureSliceRepository.findAllByInstanceAndFeatureNameAndPartitionNameInOrderByPartitionName(
                        instance, featureName, partitionNames).stream()
                .filter(s -> s.matches(featureName, featureVersion))
                .filter(s -> incremental || !s.isOrphaned())
                .filter(s -> requestDictionary == null || requestBean.get().getFeatureSlicePredicate().test(s))
                .collect(Collectors.toList());
        if (slices.isEmpty()) {
            log.debug("no slice of {} {} in {}", featureName, featureVersion, partitionNames);
            throw new LicensingException2(SharedConstants.PropStatusCode.FEATURE_NOT_AVAILABLE.name(),
                    featureName, featureVersion, null);
        }
        Comparator<GlsFeatureSlice> order = Comparator.comparingInt(s -> partitionNames.indexOf(s.getPartitionName()));
        if (expiryPolicy != null) {
            order = order.thenComparing(expiryPolicy);
        }
        slices.sort(order);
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
        return slice.isUncounted() ? 0L : count;
    }

    @Override
    public GlsPartition save(GlsPartition collection) {
        return savePartition(collection);
    }

    @Override
    public GlsFeatureSlice saveSlice(GlsFeatureSlice collection) {
        return featureSliceRepository.save((GlsFeatureSliceEntity) collection);
    }

    @Override
    public long countPartitions(GlsServerInstance instance) {
        return partitionRepository.countForInstance(instance);
    }

    @Override
    public long countSlices(GlsServerInstance instance) {
        return featureSliceRepository.countByInstance(instance);
    }

    /**
     * The instance's partition with the id, or null when it has none; RestApiPartitions answers
     * that with status 404.
     */
    @Override
    public GlsPartition getPartitionById(GlsServerInstance si, Long partitionId) throws QueryException {
        return partitionRepository.findForInstanceByPartitionId(si, partitionId).orElse(null);
    }

    /**
     * A page of the instance's partitions, or of the one partition with the name when a name is
     * given. The flag, which the REST API passes as its includeOrphans parameter, lets orphaned
     * partitions in; without it they are left out.
     */
    @Override
    public Page<GlsPartition> pagePartitionsFiltered(GlsServerInstance siRecord, boolean includeDicts, String name,
                                                     Pageable defaultPage1000) throws QueryException {
        if (name == null || name.isEmpty()) {
            return includeDicts ? partitionRepository.findByInstance(siRecord, defaultPage1000)
                    : partitionRepository.findUnorphanedByInstance(siRecord, defaultPage1000);
        }
        Optional<GlsPartition> named = includeDicts ? partitionRepository.findNamedPartitionForInstance(siRecord, name)
                : partitionRepository.findUnorphanedNamedPartitionForInstance(siRecord, name);
        List<GlsPartition> content = named.filter(p -> defaultPage1000.isUnpaged() || defaultPage1000.getOffset() == 0)
                .map(List::of).orElse(List.of());
        return new PageImpl<>(content, defaultPage1000, named.isPresent() ? 1 : 0);
    }

    /**
     * The features a licensing rule serves from its partitions: the names are partition names
     * (LicenseRule.getFeatureNames). Each unorphaned slice in them gives its feature name, version
     * and slice count, marked partial so that a request takes what is left of it.
     */
    @Override
    public List<FeatureInfo> fetchFeatures(GlsServerInstance instance, List<String> unsliced) {
        return findFeatureSlices(getPartitions(instance, unsliced)).stream()
                .filter(s -> !s.isOrphaned())
                .map(s -> {
                    FeatureInfo info = new FeatureInfo(s.getFeatureName(), s.getFeatureVersion(), s.getSlice());
                    info.setPartial(true);
                    return info;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<GlsFeatureSlice> findSlicesForPartitions(List<GlsPartition> partitions) {
        return findFeatureSlices(partitions);
    }

    @Override
    public List<GlsPartition> listPartitionsByNames(GlsServerInstance serverInstance, List<String> partitionNames) {
        return getPartitions(serverInstance, partitionNames);
    }

    @Override
    public GlsServerInstance updatePartitions(GlsServerInstance instance, PartitionConsumer pcc, List<String> incomingSymbols) {
        throw new UnsupportedOperationException("not available: updatePartitions");
    }

    @Override
    public GlsServerInstance applySpecs(GlsServerInstance instance, List<PartitionSpec> specs, List<String> incomingSymbols) {
        throw new UnsupportedOperationException("not available: applySpecs");
    }

    @Override
    public GlsServerInstance featureChange(GlsServerInstance instance, Signer signer, Timestamp asOfTime,
                                           CapabilityResponseRecord crr) {
        throw new UnsupportedOperationException("not available: featureChange");
    }

    @Override
    public Optional<List<GlsFeatureSlice>> findMatchingSlices(GlsServerInstance instance, ArrayList<String> keys,
            String userName, String featureName, boolean negVersion, Dictionary globalDict, boolean recordUsage,
            List<GlsFeatureSlice> parts, Timestamp asOfTime) {
        throw new UnsupportedOperationException("not available: findMatchingSlices");
    }

    @Override
    @Deprecated
    public Optional<List<GlsFeatureSlice>> matchingSlices(GlsServerInstance instance, ArrayList<String> keys,
            String userName, String featureName, RequestOptions options, boolean negVersion, Dictionary globalDict,
            boolean recordUsage, List<GlsFeatureSlice> parts, Timestamp asOfTime) {
        throw new UnsupportedOperationException("not available: matchingSlices");
    }

    @Override
    public void refreshPartitions(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: refreshPartitions");
    }

    @Override
    public Optional<GlsPartition> findPartitionByName(GlsServerInstance instance, String name) {
        throw new UnsupportedOperationException("not available: findPartitionByName");
    }

    @Override
    public List<GlsPartition> listPartitions(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: listPartitions");
    }

    @Override
    public List<String> listPartitionNames(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: listPartitionNames");
    }

    @Override
    public GlsPartitionCollectionBuilder.Builder getPartitions(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: getPartitions");
    }

    @Override
    public List<GlsFeatureSlice> findSlicesByIds(List<Long> ids, Set<String> pnames) {
        throw new UnsupportedOperationException("not available: findSlicesByIds");
    }

    @Override
    public GlsFeatureSlice deleteSlice(GlsFeatureSlice slice) {
        throw new UnsupportedOperationException("not available: deleteSlice");
    }

    @Override
    public void flushPartitions(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: flushPartitions");
    }

    @Override
    public void saveFeature(GlsFeature feature) {
        throw new UnsupportedOperationException("not available: saveFeature");
    }

    @Override
    public void deleteFeatureSlicesForInstance(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: deleteFeatureSlicesForInstance");
    }

    @Override
    public void purgePartitions(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: purgePartitions");
    }

    @Override
    public List<GlsPartition> listPartitionsForInstance(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: listPartitionsForInstance");
    }

    @Override
    public Page<GlsPartition> pagePartitions(GlsServerInstance instance, boolean metered, Pageable p) {
        throw new UnsupportedOperationException("not available: pagePartitions");
    }

    @Override
    public Page<GlsPartition> pagePartitionsByName(String partitionPrefix, GlsServerInstance instance, boolean metered,
                                                   Pageable p) {
        throw new UnsupportedOperationException("not available: pagePartitionsByName");
    }

    @Override
    public Optional<GlsPartition> findPartitionFiltered(GlsServerInstance serverInstance, boolean includeDicts, String name) {
        throw new UnsupportedOperationException("not available: findPartitionFiltered");
    }

    @Override
    public List<GlsFeatureSlice> listSlices(GlsPartition partition) {
        throw new UnsupportedOperationException("not available: listSlices");
    }

    @Override
    public List<GlsFeatureSlice> listSlicesForPartition(GlsPartition partition) {
        throw new UnsupportedOperationException("not available: listSlicesForPartition");
    }

    @Override
    public void setSaveDispatcher(PartitionSaveDispatcher dispatcher) {
        throw new UnsupportedOperationException("not available: setSaveDispatcher");
    }

    @Override
    public long computeCount(long nowEpoch, GlsFeatureSlice slice, List<? extends GlsFeatureSlice> featureAll,
                             ModelResult session) {
        throw new UnsupportedOperationException("not available: computeCount");
    }

    @Override
    public long computeRemaining(GlsFeatureSlice partition, long targetVersion) {
        throw new UnsupportedOperationException("not available: computeRemaining");
    }

    @Override
    public Optional<List<GlsFeatureSlice>> findSlicesByKeys(LinkedHashSet<Long> partitionIds, String name, String version) {
        throw new UnsupportedOperationException("not available: findSlicesByKeys");
    }

    @Override
    public Map<String, Long> getCountsByFeature(GlsServerInstance instance) {
        throw new UnsupportedOperationException("not available: getCountsByFeature");
    }

    @Override
    public void setSrvrHostId(ServerInstanceHostId resolver) {
        throw new UnsupportedOperationException("not available: setSrvrHostId");
    }

    @Override
    public void registerRecord(FeatureSliceRepository repo) {
        throw new UnsupportedOperationException("not available: registerRecord");
    }

    @Override
    public void linkFeature(GlsServerInstance serverInstance, GlsFeature feature) {
        throw new UnsupportedOperationException("not available: linkFeature");
    }

    @Override
    public Page<GlsPartition> pagePartitionsByNameAlt(String name, GlsServerInstance siRecord, boolean metered,
                                                      Pageable defaultPage1000) {
        throw new UnsupportedOperationException("not available: pagePartitionsByNameAlt");
    }
}
