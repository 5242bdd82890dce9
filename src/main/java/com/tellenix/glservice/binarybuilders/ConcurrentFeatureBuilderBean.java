/*
 * Creates feature sync builders for concurrent features, from a name, version and issuer or from a
 * GlsFeature, plus seat count and checkout time.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

public interface ConcurrentFeatureBuilderBean {

    FeatureSyncBuilder createBuilder(String name, String version, String issuer, long seats, Timestamp checkout);

    FeatureSyncBuilder createBuilder(GlsFeature feature, long seats, Timestamp checkout);

}
