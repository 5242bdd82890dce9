package com.tellenix.glservice.endpoints.api.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.lm.binary.Feature;

import io.swagger.v3.oas.annotations.media.Schema;

/** A feature served in answer to a REST access request. */
@Schema(name = "ServedFeature")
public class RestServedFeatureInfo {
	private final String name;
	private final String version;
	private final long count;
	private final String expiry;

	public RestServedFeatureInfo(Feature feature) {
		this.name = feature.getName();
		this.version = feature.getVersion();
		this.count = feature.getLongCount();
		this.expiry = feature.getExpirationDate();
	}

	@JsonProperty("featureName")
	@Schema(description = "Feature name", required = true)
	public String getName() {
		return name;
	}

	@JsonProperty("featureVersion")
	@Schema(description = "Feature version", required = true)
	public String getVersion() {
		return version;
	}

	@JsonProperty("count")
	@Schema(description = "Count served", required = true)
	public long getCount() {
		return count;
	}

	@JsonProperty("expires")
	@Schema(description = "Expiration date")
	public String getExpiry() {
		return expiry;
	}
}
