/*
 * Holds one feature sync record built from a name, version, id, count and expiration, and returns
 * that same instance from every buildFeatureSync call.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.FeatureSyncBuilder;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.Timestamp;

class ConcurrentFeatureBuilderBeanImplementation$ConcurrentFeatureBuilderImplementation implements FeatureSyncBuilder {

    private final FeatureSync feature;
    public ConcurrentFeatureBuilderBeanImplementation$ConcurrentFeatureBuilderImplementation(final String name, final String version, final String id, final long count, Timestamp expiration) {
        feature = new FeatureSync(name, version, id, count, expiration);
    }

    @Override
    public FeatureSync buildFeatureSync() {
        return this.feature;
    }
}
