/*
 * Defines the service for a server instance's partitions and feature slices: it applies incoming
 * allocations, answers slice-matching and count queries, lists and pages partitions, and saves or
 * deletes records. Allocations arrive either as a PartitionConsumer, whose single method is handed
 * a GlsPartitionCollectionBuilder.Builder to fill, or as a ready list of FeatureAllocations. Both
 * paths also take the incoming symbol names and return a GlsServerInstance rather than void.
 * Lookups that may miss return Optional, listings return List, and paged queries use Spring Data
 * Page and Pageable. Collaborators reach the service through setter methods, not through query
 * parameters.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.exceptions.FeatureStatusException;
import com.tellenix.glservice.exceptions.QueryException;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.FeatureSliceRepository;
import com.tellenix.glservice.interfaces.persistence.PartitionSaveDispatcher;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import javax.inject.Provider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Only some methods declare checked exceptions. findMatchingSlices and findSlicesByKeys throw
 * FeatureStatusException, and the name- and id-based page and fetch methods throw QueryException;
 * the rest declare none, so their failures can surface only as unchecked exceptions. The
 * deprecated matchingSlices takes RequestOptions and declares no FeatureStatusException, so moving
 * a call to findMatchingSlices means adding handling for that exception.
 */
public interface PartitionService {

    /**
     * Apply the partition builder to the server.
     */
    GlsServerInstance updatePartitions(GlsServerInstance instance, PartitionConsumer pcc, List<String> incomingSymbols);

    /**
     * Apply specifications to the server.
     */
    GlsServerInstance applySpecs(GlsServerInstance instance, List<PartitionSpec> specs, List<String> incomingSymbols);

    /**
     * Apply a feature change from a capability response.
     *
     * @param instance target server instance
     * @param signer signer
     * @param asOfTime supplied time
     * @param crr capability response record
     * @return updated server instance
     */
    GlsServerInstance featureChange(GlsServerInstance instance, Signer signer, Timestamp asOfTime, CapabilityResponseRecord crr);

     /**
     * Look up all matching slices.
     *
     * @param instance - target server instance
     * @param keys - list of keys
     * @param userName - user name
     * @param featureName - feature name
     * @param negVersion - negative version flag
     * @param globalDict - instance dictionary
     * @param recordUsage - record usage flag
     * @param parts - target slices
     * @param asOfTime - supplied time
     * @return matching slices
     */
    Optional<List<GlsFeatureSlice>> findMatchingSlices(GlsServerInstance instance, ArrayList<String> keys,
        String userName, String featureName, boolean negVersion, Dictionary globalDict, boolean recordUsage,
        List<GlsFeatureSlice> parts, Timestamp asOfTime) throws FeatureStatusException;

    /**
     * Find matching slices.
     * @param instance target server instance
     * @param keys key list
     * @param userName user name
     * @param featureName feature name
     * @param options request options
     * @param negVersion negative version flag
     * @param globalDict instance dictionary
     * @param recordUsage record usage flag
     * @param parts target slices
     * @param asOfTime timestamp
     * @return matching slices
     * @deprecated
     */
    @Deprecated
    Optional<List<GlsFeatureSlice>> matchingSlices(GlsServerInstance instance, ArrayList<String> keys,
        String userName, String featureName, RequestOptions options,
        boolean negVersion, Dictionary globalDict, boolean recordUsage,
        List<GlsFeatureSlice> parts, Timestamp asOfTime);

    /** Refresh the partitions of the instance. */
    void refreshPartitions(GlsServerInstance instance);

    /** Return the partition for the instance.
     *
     * @param instance target server instance
     */
    GlsPartition getPartition(GlsServerInstance instance);

     /** Return the requested partition. */
    Optional<GlsPartition> findPartitionByName(GlsServerInstance instance, String name);

    /** Return all partitions for the instance. */
    List<GlsPartition> listPartitions(GlsServerInstance instance);

    /** List all partition names for the server. */
    List<String> listPartitionNames(GlsServerInstance instance);

    /** Return a builder of the partitions of the instance. */
    GlsPartitionCollectionBuilder.Builder getPartitions(GlsServerInstance instance);

    /** Count partitions for the server. */
    long countPartitions(GlsServerInstance instance);

    /** Return the feature slices matching the target ids. */
    List<GlsFeatureSlice> findSlicesByIds(List<Long> ids, Set<String> pnames);

    /** Return the feature slices for the partitions. */
    List<GlsFeatureSlice> findSlicesForPartitions(List<GlsPartition> partitions);

    /** Save the updated partition. */
    GlsPartition save(GlsPartition collection);

    /** Save the updated slice. */
    GlsFeatureSlice saveSlice(GlsFeatureSlice collection);

    /**
     * Mirrors saveSlice in taking and returning a GlsFeatureSlice rather than void. It works on
     * one slice, while deleteFeatureSlicesForInstance works on a whole instance. The signature
     * does not say whether the returned slice is the same object that was passed in, so callers
     * should not rely on its identity.
     */
    GlsFeatureSlice deleteSlice(GlsFeatureSlice slice);

    /** Flush partitions of the instance. */
    void flushPartitions(GlsServerInstance instance);

    /** Save the feature. */
    void saveFeature(GlsFeature feature);

    /**
     * Instance-wide counterpart to deleteSlice. It takes only the server instance, returns nothing
     * and declares no checked exception, so the call does not tell a caller how many slices were
     * removed; countSlices on the same instance is the interface's way to read a slice count.
     */
    void deleteFeatureSlicesForInstance(GlsServerInstance instance);

    /**
     * Takes only the server instance, like refreshPartitions and flushPartitions, and like them it
     * returns nothing and declares no checked exception. It acts on partitions, whereas
     * deleteFeatureSlicesForInstance acts on slices, and the interface sets no order between the
     * two calls.
     */
    void purgePartitions(GlsServerInstance instance);

    /** Return all partition records for the server. */
    List<GlsPartition> listPartitionsForInstance(GlsServerInstance instance);

    /** Return a page of partitions. */
    Page<GlsPartition> pagePartitions(GlsServerInstance instance, boolean metered, Pageable p);

    /** Return a page of partitions matching the name. */
    Page<GlsPartition> pagePartitionsByName(String partitionPrefix, GlsServerInstance instance, boolean metered, Pageable p) throws QueryException;

    /** Return FeatureInfo objects for the named features. */
    List<FeatureInfo> fetchFeatures(GlsServerInstance instance, List<String> unsliced);

    /** Return the count of slices. */
    long countSlices(GlsServerInstance instance);

    /** Fetch the partition by name. */
    public Optional<GlsPartition> findPartitionFiltered(GlsServerInstance serverInstance, boolean includeDicts, String name);

    /** Return the matching partitions, if any. */
    public List<GlsPartition> listPartitionsByNames(GlsServerInstance serverInstance, List<String> partitionNames);

    /** Fetch partition by id.
     * @throws QueryException on query failure
     */
    public GlsPartition getPartitionById(GlsServerInstance si, Long partitionId) throws QueryException;

    /** Return a list of slices for the target partition. */
    List<GlsFeatureSlice> listSlices(GlsPartition partition);

    /** Return a list of slices for the target partition. */
    List<GlsFeatureSlice> listSlicesForPartition(GlsPartition partition);

    /**
     * One of four setter-style hooks, along with setSrvrHostId, setRequestBean and registerRecord,
     * through which collaborators reach the service after it is created. There is no matching
     * getter, so the dispatcher can be supplied but not read back through this interface.
     * setRequestBean takes a Provider, so the request bean is fetched on each get call
     * rather than fixed at setup.
     */
    public void setSaveDispatcher(PartitionSaveDispatcher dispatcher);

    /** Compute count */
    public long computeCount(long nowEpoch, GlsFeatureSlice slice, List<? extends GlsFeatureSlice> featureAll, ModelResult session);

    /** Compute remaining count */
    public long computeRemaining(GlsFeatureSlice partition, long targetVersion);

    /**
     * Fetch slices by ids.
     *
     * @param partitionIds ids
     * @param name name
     * @param version version
     * @return matching slices
     * @throws FeatureStatusException on feature status errors
     */
    Optional<List<GlsFeatureSlice>> findSlicesByKeys(LinkedHashSet<Long> partitionIds, String name, String version)
            throws FeatureStatusException;

    /**
     * Return counts for named features.
     *
     * @param instance target server instance
     * @return count map
     */
    Map<String, Long> getCountsByFeature(GlsServerInstance instance);

    /**
     * Set the host id resolver.
     *
     * @param resolver host id resolver
     */
    void setSrvrHostId(ServerInstanceHostId resolver);

    /**
     * Set the request bean provider.
     *
     * @param resolver bean provider
     */
    void setRequestBean(Provider<GlsRequest> resolver);

    /**
     * Register the feature slice repository.
     */
    void registerRecord(FeatureSliceRepository repo);

    /** Link the feature to the instance. */
    void linkFeature(GlsServerInstance serverInstance, GlsFeature feature);

    /** Return a page of partitions matching the name. */
    Page<GlsPartition> pagePartitionsByNameAlt(String name, GlsServerInstance siRecord, boolean metered, Pageable defaultPage1000) throws QueryException;

    /** Return a page of partitions matching the criteria. */
    Page<GlsPartition> pagePartitionsFiltered(GlsServerInstance siRecord, boolean includeDicts, String name, Pageable defaultPage1000)
            throws QueryException;
}
