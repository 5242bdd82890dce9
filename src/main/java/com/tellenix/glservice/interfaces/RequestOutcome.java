package com.tellenix.glservice.interfaces;

import com.tellenix.lm.SharedConstants.PropStatusCode;

/**
 * Collects the status of the features of a request as they are decided.
 */
public interface RequestOutcome {

    /**
     * Record the status of a feature.
     *
     * @param featureName feature name
     * @param featureVersion feature version
     * @param status the status
     */
    void addFeatureStatus(String featureName, String featureVersion, PropStatusCode status);
}
