/*
 * Fluent contract for a MeteredFeature: set a name and a start and end Timestamp, then call build.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

public interface MeteredFeatureBuilder {
    MeteredFeatureBuilder withName(String name);
    MeteredFeatureBuilder withStartTime(Timestamp startTime);
    MeteredFeatureBuilder withEndTime(Timestamp endTime);
    MeteredFeature build();
}
