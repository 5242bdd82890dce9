/*
 * Creates FeatureSyncSupplier objects either from a vendor, feature name and version or from a
 * stored GlsFeature, each with a count and an initial timestamp.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

public interface FeatureSyncFactory {
    FeatureSyncSupplier createFeatureSyncByName(final String vendor, final String featureName, 
                 final String version, final long count, final Timestamp initTs);
    FeatureSyncSupplier createFeatureSync(final GlsFeature feature, final long count,
                final Timestamp initTs);
}
