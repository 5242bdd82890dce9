package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

/**
 * A feature found for a licensing request: the stored feature together with its message form.
 */
public interface FeatureHolder {

    /**
     * Return the stored feature.
     */
    GlsFeature getGlsFeature();

    /**
     * Return the feature as sent in messages.
     */
    Feature getFeature();
}
