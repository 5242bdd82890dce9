package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

public interface FeatureState {
    void bindFeature(GlsFeature serverFeature, Feature lmFeature);

    /**
     * Records whether the checkout filter has evaluated a feature for this state.
     */
    void setEvaluated(boolean evaluated);
}
