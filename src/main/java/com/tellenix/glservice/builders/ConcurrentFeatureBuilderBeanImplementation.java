/*
 * Creates concurrent feature builders either from an explicit name, version and id or from a
 * persisted feature. Both overloads pass the count and expiration through unchanged.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.ConcurrentFeatureBuilderBean;
import com.tellenix.glservice.binarybuilders.FeatureSyncBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

public class ConcurrentFeatureBuilderBeanImplementation implements ConcurrentFeatureBuilderBean {

    @Override
    public FeatureSyncBuilder createBuilder(String name, String version, String id, long count, Timestamp expiration) {
        return new ConcurrentFeatureBuilderBeanImplementation$ConcurrentFeatureBuilderImplementation(name, version, id, count, expiration);
    }

    @Override
    public FeatureSyncBuilder createBuilder(GlsFeature feature, long count, Timestamp expiration) {
        // Reads the name, version and id from the persisted feature, so a null feature throws
        // NullPointerException here.
        return new ConcurrentFeatureBuilderBeanImplementation$ConcurrentFeatureBuilderImplementation(feature.getFeatureName(), feature.getFeatureVersion(), feature.getFeatureId(), count, expiration);
    }

}
