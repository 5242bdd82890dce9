/*
 * Orders FeatureHolder pairs by feature name, then by version through Feature.compareVersions,
 * then by the GL entity's expiry. The result is negated when the owning FeatureSorter has reversed
 * set. The mode from FeatureUtils.getMode is read on each comparison and changes how a missing
 * expiry is ordered.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.FeatureHolder;
import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

/**
 * 
 * Comparator for ordering features based on name, then version, then expiry.
 *
 */
public class FeatureComparator implements Comparator<FeatureHolder> {
    /**
     * Read at every return, so the sort direction follows the sorter's current reversed flag.
     */
    final FeatureSorter owner;
    
    public FeatureComparator(final FeatureSorter owner) {
        this.owner = owner;
    }
    
    @Override
    public int compare(FeatureHolder f1, FeatureHolder f2) {
        int tm = FeatureUtils.getMode();
        int rc = f1.getFeature().getName().compareTo(f2.getFeature().getName());
        if (0 == rc) {
            rc = Feature.compareVersions(f1.getFeature().getVersion(), f2.getFeature().getVersion());
            if (0 == rc) {
                if (null == f1.getGlsFeature().getExpiry()) {
                    // two features without expiry are equal
                    rc = null == f2.getGlsFeature().getExpiry() ? 0 : -1;
                    // In a nonzero mode, a missing expiry on f1 decides the result at once: 0 if
                    // f2 has none either, otherwise -1, so undated features sort first.
                    if (0 != tm)
                        return this.owner.reversed ? -rc : rc;
                }
                if (null == f2.getGlsFeature().getExpiry()) { 
                    rc = 1;
                    if (0 == tm)
                        rc = f1.getGlsFeature().getExpiry().compareTo(
                                f2.getGlsFeature().getExpiry());
                } else {
                    //compare dates
                    rc = f1.getGlsFeature().getExpiry().compareTo(
                            f2.getGlsFeature().getExpiry());
                }
            }
        }
        return this.owner.reversed ? -rc : rc;
    }
}
