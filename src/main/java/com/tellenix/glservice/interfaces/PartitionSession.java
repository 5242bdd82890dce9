package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.LicenseContext;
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
 * Partition session.
 */
public interface PartitionSession {

    /**
     * Apply a filter to the session.
     * @param filter license context
     * @param names names to filter by
     */
    void applyFilter(LicenseContext filter, Set<String> names);
    
    /** Return the corresponding request mapping, if one is found. */
    Optional<GlsRequestMapping> getRequestMapping();

    /** Close the session. */
    void close();

    /** Return the corresponding client, if one is found. */
    Optional<GlsClient> getClient();

    /** Return, as a set, the ids of the licenses within the filter. */
    Set<Long> getLicenseIds();

    /** Return a list of contained feature slices. */
    List<GlsFeatureSlice> getFeatureSlices();

    /** Return the slices for a set of feature names. */
    List<GlsFeatureSlice> findFeatureSlicesBySet(Set<String> featureNames);

    /** Return the slices for a single feature name. */
    List<GlsFeatureSlice> findFeatureSlicesByName(String featureName);

    /** Return list of partition records for the session. */
    List<GlsPartition> getPartitions();

    /** Return a list of client usage objects. */
    List<GlsUsage> getUsages();

    /** Return true if the partition session contains a feature with the target name. */
    boolean containsFeature(String featureName);

    /** Return true if the partition session contains a partition with the target name. */
    boolean containsPartition(String name);

    /** Attach the server instance to the session. */
    void attach(GlsServerInstance serverInstance);

    /** Return true if the partition session is dirty. */
    boolean isDirty();

    /** Mark the partition session as dirty. */
    void setDirty(boolean value);

    /** Return true if the partition session is currently active. */
    boolean isActive();

    /** Set the partition session active state. */
    void setActive(boolean value);
}
