/*
 * Holds the per-version details for one feature name, filled by FeatureSummaryBuilder through
 * getContent. @JsonValue makes Jackson write it as that map alone.
 */
package com.tellenix.glservice.endpoints.api.json.feature;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.hateoas.RepresentationModel;

// Hateoas model class

public class FeatureVersionMap
    extends RepresentationModel<FeatureVersionMap>
{
    /**
     * The map is mutable through getContent and keeps versions in the order they are first added.
     */
    private final Map<String, FeatureSummary$FeatureSummaryByVersionDetails> byVersion = new LinkedHashMap<>();
    @JsonValue
    public Map<String, FeatureSummary$FeatureSummaryByVersionDetails> getContent ()  {
        return byVersion;
    }

    @Override
    @Nonnull
    public String toString() {
        return byVersion.toString();
    }
}
