/*
 * Reduced view of a feature slice with its id, orphaned flag and a few fields of its feature and
 * partition, named with underscores after the feature or partition they come from. The default
 * methods at the end return the same values under plain names, so callers can avoid the
 * underscored getters.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.Date;

/**
 * Minimal set of slice fields.
 */
public interface MinimalSliceInfo {
    Long getId();

    boolean isOrphaned();

    String getFeature_featureName();

    String getFeature_featureVersion();

    String getPartition_name();

    public Date getFeature_expiry();

    public Date getFeature_starts();

    boolean getFeature_meteredReusable();

    public com.tellenix.glservice.types.FeatureType getFeature_type();

    default public String getFeatureName() {
        return getFeature_featureName();
    }

    default public String getFeatureVersion() {
        return getFeature_featureVersion();
    }

    default public String getPartitionName() {
        return getPartition_name();
    }
}
