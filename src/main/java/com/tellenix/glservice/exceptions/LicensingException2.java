package com.tellenix.glservice.exceptions;

import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;

/**
 * No slice could be selected for a feature of a licensing request: the feature is denied in
 * the request's outcome, and the request goes on with its other features.
 */
public class LicensingException2 extends LicensingException {

    private static final long serialVersionUID = 1L;

    private final String featureName;
    private final String featureVersion;
    private final Long count;

    public LicensingException2(String messageKey, String featureName, String featureVersion, Long count) {
        super(messageKey);
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.count = count;
    }

    /**
     * Record the denied feature in the outcome.
     */
    public void applyTo(LicensingOutcome outcome) {
        outcome.addDenied(featureName, featureVersion, count);
    }
}
