/*
 * Fluent builder around one MeteredFeature. The constructor sets name, version and usage count,
 * and the setters fill the id and the last-consumed and last-update timestamps. build returns that
 * same object without copying or checking, so the setters may be called in any order.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.MeteredFeatureBuilder;
import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

class MeteredFeatureBuilderImpl implements MeteredFeatureBuilder {
    private final MeteredFeature feature;

    public MeteredFeatureBuilderImpl(String featureName, String featureVersion, long usages) {
        feature = new MeteredFeature(featureName, featureVersion, usages);
    }

    public MeteredFeatureBuilder setFeatureId(String featureId) {
        feature.setFeatureId(featureId);
        return this;
    }

    @Override
    public MeteredFeatureBuilder setLastConsumedTime(Timestamp lastConsumeTime) {
        feature.setLastConsumedTime(lastConsumeTime);
        return this;
    }

    @Override
    public MeteredFeatureBuilder setLastUpdateTime(Timestamp lastUpdateTime) {
        feature.setLastUpdateTime(lastUpdateTime);
        return this;
    }

    @Override
    public MeteredFeature build() {
        return feature;
    }

}
