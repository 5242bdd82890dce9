/*
 * Starts metered feature builders from a name and version or from a GlsFeature, each with a
 * quantity.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;

public interface MeteredFeatureBuilderBean {

    MeteredFeatureBuilder createBuilder(String name, String version, long quantity);

    MeteredFeatureBuilder createBuilder(GlsFeature feature, long quantity);
}
