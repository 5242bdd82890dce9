/*
 * Declares a session view of licensing data: the request mapping, the client, and the feature
 * slices, partitions and usages reachable from it. It also offers yes/no checks on a feature name.
 * bindServer attaches a GlsServerInstance, clearQueryCache drops cached query results, and
 * applyModelResult applies a ModelResult for a set of feature names.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.exceptions.ErrorCodeException;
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
    void applyModelResult(ModelResult scope, Set<String> featureNames);

    GlsRequestMapping getRequestMapping();

    void clearQueryCache();

    /**
     * Returns an Optional, so an absent client comes back empty. ErrorCodeException is kept for
     * failures, not for absence.
     */
    Optional<GlsClient> getClient() throws ErrorCodeException;

    Set<Long> getClientIds();

    List<GlsFeatureSlice> getFeatureSlices();

    /**
     * The plural form takes a set of names and the singular form takes one name; both return
     * lists.
     */
    List<GlsFeatureSlice> findFeatureSlicesByNames(Set<String> names);

    List<GlsFeatureSlice> findFeatureSlicesByName(String name);

    List<GlsPartition> getPartitions();

    List<GlsUsage> getUsages();

    boolean hasFeature(String featureName);

    boolean isFeatureExcluded(String featureName);

    boolean hasFeatureUsage(String featureName);

    void bindServer(GlsServerInstance server);

    boolean isTrustedRequest();

    /**
     * Switches whether duplicate clients are allowed.
     */
    void setAllowDuplicateClients(boolean duplicates);
}
