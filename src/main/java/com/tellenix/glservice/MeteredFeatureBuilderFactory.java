/*
 * Starts MeteredFeatureBuilder instances either from a name, version and count or from a stored
 * GlsFeature with a count.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;

public interface MeteredFeatureBuilderFactory {
    MeteredFeatureBuilder createMeteredFeature(
            final String name,
            final String version,
            final long count
        );
    MeteredFeatureBuilder createMeteredFeatureFromFeature(final GlsFeature feature,
            final long count);
}
