package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A feature of a partition or of a rule in a licensing model: name, version, the count the
 * partition takes, the most one host may have and the vendor string the feature must contain.
 * (The partition builder's output is {@link com.tellenix.glservice.types.FeatureSpec}.)
 */
public class FeatureSpec extends ConfigElement {

    private final String featureName;

    private final String version;

    private final CountLimit countLimit;

    private final Long maxPerHostCount;

    private final String vendorStringMatch;

    @JsonCreator
    public FeatureSpec(@JsonProperty("featureName") String featureName, @JsonProperty("version") String version,
                       @JsonProperty("countLimit") CountLimit countLimit,
                       @JsonProperty("maxPerHostCount") Long maxPerHostCount,
                       @JsonProperty("vendorStringMatch") String vendorStringMatch) {
        this.featureName = featureName;
        this.version = version;
        this.countLimit = countLimit;
        this.maxPerHostCount = maxPerHostCount;
        this.vendorStringMatch = vendorStringMatch;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getVersion() {
        return version;
    }

    public CountLimit getCountLimit() {
        return countLimit;
    }

    public Long getMaxPerHostCount() {
        return maxPerHostCount;
    }

    public String getVendorStringMatch() {
        return vendorStringMatch;
    }
}
