package com.tellenix.glservice.types;

/**
 * The counting model of a feature and of its slices. The database keeps it by ordinal (column
 * {@code type}), so the order of the constants is part of the stored data.
 */
public enum FeatureType {

    /** Not known yet; the default of a feature being built. */
    UNKNOWN,

    /** Counted by the copies in use at a time. */
    CONCURRENT,

    /** Counted by the units consumed. */
    METERED
}
