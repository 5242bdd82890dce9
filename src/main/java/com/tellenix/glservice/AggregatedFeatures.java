/*
 * Sums the counts held for one feature name across the stored features whose version is at least
 * the requested one, then scales that sum by a percentage; any matching uncounted feature instead
 * makes the result Long.MAX_VALUE.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.dbservice.FeatureFilters;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Feature;

import java.util.List;

public class AggregatedFeatures {

    private final GlsServerInstance instance;
    private final List<GlsFeature> glsFeatureList;

    public AggregatedFeatures(GlsServerInstance instance, List<GlsFeature> glsFeatureList) {
        this.instance = instance;
        this.glsFeatureList = glsFeatureList;
    }

    /**
     * Worked example: matching counts 10 and 30 with percent 50 give (50*40)/100 = 20, truncated
     * by long division; the Long.MAX_VALUE result is returned unscaled.
     */
    public long getAggregatedCount(String fName, String fVersion, int syncAddCountPercent) {
        long totalCount = 0;
        for (GlsFeature e : FeatureFilters.filter2(glsFeatureList, feature -> feature.getFeatureName().equals(fName))) {
            if (e.isUncounted() || Feature.compareVersions(fVersion, e.getFeatureVersion()) <= 0) {
                if (!e.isUncounted() ) {
                    totalCount += e.getFeatureCount();
                } else {
                    totalCount = Long.MAX_VALUE;
                    break;
                }
            }
        }

        return ((totalCount == Long.MAX_VALUE)? totalCount : ((syncAddCountPercent*totalCount)/100));
    }
}
