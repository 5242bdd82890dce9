package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

public interface MeteredFeatureBuilder {

    MeteredFeatureBuilder withName(String name);

    MeteredFeatureBuilder withStartTime(Timestamp start);

    MeteredFeatureBuilder withEndTime(Timestamp end);

    MeteredFeature buildMeteredFeature();
}
