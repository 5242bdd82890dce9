package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * What a capability request reads from the database, loaded once per request: the client, its
 * usages, the request mapping, and the partitions and feature slices the request's model uses.
 */
public interface CapabilityQueryCache {

    /** Forget everything loaded. */
    void reset();

    /** Load again for the updated server instance. */
    void refresh(GlsServerInstance incomingServer);

    /** Load the partitions and slices of the model, for the named features or all. */
    void load(ModelResult model, Set<String> features);

    boolean hasReusableMeteredFeature(String featureName);

    boolean hasMeteredFeature(String featureName);

    Optional<GlsClient> findClient();

    Optional<GlsRequestMapping> findRequestMapping();

    void clearRequestMapping();

    List<GlsFeatureSlice> getSlicesForFeatures(Set<String> featureNames);

    List<GlsFeatureSlice> getSlicesForFeature(String featureName);

    Set<Long> getUsageSliceIds();

    List<GlsFeatureSlice> getUsageSlices();

    List<GlsPartition> getPartitions();

    List<GlsUsage> getUsages();

    void setAllowDuplicateClients(boolean value);

    boolean isAllowDuplicateClients();
}
