/*
 * Wraps the feature-name-to-versions map that FeatureSummaryBuilder.buildSummaries produces as a
 * HATEOAS model. Because getContent carries @JsonValue, Jackson writes the instance as that bare
 * map and not as an object with a content field. The constructor takes the same map from a
 * "content" property.
 */
package com.tellenix.glservice.endpoints.api.json.feature;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import javax.annotation.Nonnull;

import org.springframework.hateoas.RepresentationModel;

// Hateoas model class

@Schema(name="FeatureSummary",
        description =
                "Summary by feature name")
public class FeatureSummaries extends RepresentationModel<FeatureVersionMap>
{
    private final Map<String, FeatureVersionMap> content;

    @JsonCreator
    public FeatureSummaries(
            @JsonProperty("content") Map<String, FeatureVersionMap> fVersionMap)
    {
        // The map is stored by reference, so later changes the caller makes to it show in this
        // model.
        this.content = fVersionMap;
    }

    @JsonValue
    public Map<String, FeatureVersionMap> getContent ()  {
        return content;
    }

    @Override
    @Nonnull
    public String toString() {
        return content.toString();
    }
}
