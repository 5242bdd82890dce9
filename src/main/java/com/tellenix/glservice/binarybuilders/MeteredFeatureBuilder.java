/*
 * Chained builder for a MeteredFeature: it sets the feature id and the last consumed and last
 * updated timestamps, then builds.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

public interface MeteredFeatureBuilder {

    MeteredFeatureBuilder setFeatureId(String featureId);

    MeteredFeatureBuilder setLastConsumedTime(Timestamp lastConsumeTime);

    MeteredFeatureBuilder setLastUpdateTime(Timestamp lastUpdateTime);

    MeteredFeature build();
}
