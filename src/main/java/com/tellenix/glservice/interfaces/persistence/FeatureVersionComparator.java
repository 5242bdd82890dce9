package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

class FeatureVersionComparator implements Comparator<GlsFeature> {

    /**
     * Compare the feature versions of 2 features using the binary features compare method
     * @param f1 - features to be compared
     * @param f2
     * @return result of comparing the feature versions
     */
    @Override
    public int compare(GlsFeature f1, GlsFeature f2) {
        return Feature.compareVersions(f1.getFeatureVersion(), f2.getFeatureVersion());
    }
}
