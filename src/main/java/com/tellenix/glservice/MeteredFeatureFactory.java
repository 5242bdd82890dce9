/*
 * Creates MeteredFeatureBuilder instances from either a bare name and version or a persisted
 * GlsFeature; in the second case the stored feature id is copied across too.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.MeteredFeatureBuilder;
import com.tellenix.glservice.binarybuilders.MeteredFeatureBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;

/**
 * Factory implementation creating metered feature builders.
 */
public class MeteredFeatureFactory implements MeteredFeatureBuilderBean {

    public MeteredFeatureBuilder createBuilder(String featureName, String featureVersion, long lastUsage) {
        return new MeteredFeatureBuilderImpl(featureName, featureVersion, lastUsage);
    }

    @Override
    public MeteredFeatureBuilder createBuilder(GlsFeature gfeature, long lastUsage) {
        // lastUsage becomes the usage count of the new MeteredFeature.
        return new MeteredFeatureBuilderImpl(gfeature.getFeatureName(), gfeature.getFeatureVersion(), lastUsage).setFeatureId(gfeature.getFeatureId());
    }
    
}
