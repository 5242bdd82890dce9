/*
 * Read-only projection of a feature's name, version and count, rendered to JSON under the schema
 * name FeatureCountsMinimal.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonInclude(Include.NON_NULL)
@JsonAutoDetect(
		getterVisibility=Visibility.NONE,
		isGetterVisibility=Visibility.NONE)
@Schema(name = "FeatureCountsMinimal")
public interface FeatureCounts {

	  @JsonProperty
	  public long getFeatureCount();
	  
	  @JsonProperty
	  public String getFeatureName();
	  
	  @JsonProperty
	  public String getFeatureVersion();
	  
}
