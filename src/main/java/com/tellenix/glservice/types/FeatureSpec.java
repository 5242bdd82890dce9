package com.tellenix.glservice.types;

/**
 * One feature a {@link PartitionSpec} takes: the feature's name and version, the count asked
 * for, as a number and as it was written, an optional condition on the feature's values and an
 * optional limit per host.
 */
public class FeatureSpec {

    private final String featureName;
    private final String featureVersion;
    private final long requested;
    private final String requestedString;
    private final ValueMatcher<String> matcher;
    private final Long maxPerHost;

    public FeatureSpec(String featureName, String featureVersion, long requested, String requestedString,
            ValueMatcher<String> matcher, Long maxPerHost) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.requested = requested;
        this.requestedString = requestedString;
        this.matcher = matcher;
        this.maxPerHost = maxPerHost;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    /**
     * @return the count asked for
     */
    public long getRequested() {
        return requested;
    }

    /**
     * @return the count asked for as it was written, such as a percentage
     */
    public String getRequestedString() {
        return requestedString;
    }

    /**
     * @return the largest count one host may take, or null for no limit
     */
    public Long getMaxPerHost() {
        return maxPerHost;
    }

    @Override
    public String toString() {
        return featureName + ':' + featureVersion + '=' + requestedString
                + (matcher == null ? "" : " " + matcher)
                + (maxPerHost == null ? "" : " max " + maxPerHost);
    }
}
