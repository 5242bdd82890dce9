package com.tellenix.glservice.types;

/**
 * Switches for optional behaviour. A toggle is off unless the system property of the same name
 * as the constant is {@code true}, e.g. {@code -DENABLE_REPO_TIMINGS=true}; the property is read
 * on every call. Beans can be made to depend on a toggle with
 * {@link com.tellenix.glservice.annotations.ActiveFeatureToggle}.
 */
public enum FeatureToggle {

    /** Send the configured allowed origin in a header of each REST response. */
    ENABLE_X_ORIGIN,

    /** Count, per entity class, the entity parameters refreshed before a call. */
    EXTENDED_METRICS,

    /** Log the time each repository call takes (at debug level). */
    ENABLE_REPO_TIMINGS,

    /** Use the container logging setup when no appenders are configured. */
    ENABLE_DOCKER_LOGGING,

    /** Write the log file as JSON. */
    ENABLE_JSON_FILE,

    /** Set the embedded database's vacuum properties. */
    ENABLE_H2_VACUUM;

    /**
     * @return true if the system property named like this constant is {@code true}
     */
    public boolean isEnabled() {
        return Boolean.getBoolean(name());
    }
}
