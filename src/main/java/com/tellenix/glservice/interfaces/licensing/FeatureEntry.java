/*
 * Pairs a served GlsFeature with its Feature record and exposes each through its own getter.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

public interface FeatureEntry {
    GlsFeature getServedFeature();
    Feature getFeature();
}
