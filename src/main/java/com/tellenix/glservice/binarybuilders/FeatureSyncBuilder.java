/*
 * Produces a FeatureSync through its single build method.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.binary.FeatureSync;

public interface FeatureSyncBuilder {

    FeatureSync buildFeatureSync();
}
