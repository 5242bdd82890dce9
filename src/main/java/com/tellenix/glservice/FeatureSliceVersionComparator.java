/*
 * Orders slice summaries solely by their feature version, handing the comparison itself to
 * Feature.compareVersions.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.MinimalSliceInfo;
import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

public class FeatureSliceVersionComparator implements Comparator<MinimalSliceInfo> {

    @Override
    public int compare(MinimalSliceInfo o1, MinimalSliceInfo o2) {
        // Both version getters are called directly, so neither argument may be null.
        return Feature.compareVersions(o1.getFeature_featureVersion(), o2.getFeature_featureVersion());
    }
}
