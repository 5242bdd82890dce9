package com.tellenix.lm.binary;

/**
 * A {@code FEATURE_ACTIVATION_SUMMARY} struct of a sync message: the feature activation data
 * that a synchronization batch carries.
 */
public class FeatureActivationSummary extends Record.PropertyMap {

    /**
     * Wraps a {@code FEATURE_ACTIVATION_SUMMARY} struct; both read and write the same values.
     *
     * @param map the struct
     */
    protected FeatureActivationSummary(Record.PropertyMap map) {
        super(map);
    }
}
