package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.LicensingScope;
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
 * Offers access to server, client, request mapping and feature details.
 */
public interface LicensingSession {
    void bindScope(LicensingScope scope, Set<String> featureNames);

    Optional<GlsRequestMapping> getRequestMapping();

    void clear();

    Optional<GlsClient> getClient();

    Set<Long> getFeatureIds();

    List<GlsFeatureSlice> getFeatureSlices();

    List<GlsFeatureSlice> getSlicesByNames(Set<String> names);

    List<GlsFeatureSlice> getSlicesByName(String name);

    List<GlsPartition> getPartitions();

    List<GlsUsage> getUsages();

    boolean hasFeature(String featureName);

    boolean isFeatureExcluded(String featureName);

    void bindServer(GlsServerInstance server);

    boolean isActive();

    void setActive(boolean active);
}
