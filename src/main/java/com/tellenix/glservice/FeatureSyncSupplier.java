/*
 * Deferred producer of a FeatureSync, obtained from FeatureSyncFactory and built on demand.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.FeatureSync;

public interface FeatureSyncSupplier {
    FeatureSync build();
}
