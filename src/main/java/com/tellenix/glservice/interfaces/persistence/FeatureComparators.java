/*
 * Shares one instance of each feature comparator as interface constants; the order comparator
 * wraps the same version comparator instance.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface FeatureComparators {

    public FeatureVersionComparator featureVersionComparator = new FeatureVersionComparator();
    public FeatureOrderComparator featureOrderComparator = new FeatureOrderComparator(featureVersionComparator);
    public VersionStringComparator versionStringComparator = new VersionStringComparator();
}
