/*
 * Declares a persisted usage record that ties a client to a feature and feature slice, with use
 * and reserved counts, a usage kind and timestamps, and sets how Jackson writes it. Getter
 * auto-detection is off, so only getters marked @JsonProperty or @JsonView reach the JSON. The
 * client, feature, slice and partition name appear only when serializing with the matching
 * GlsUsageView class or one derived from it. The requested count, requested expiry, secondary
 * count and tenant are left out of the JSON.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.tellenix.lm.binary.Timestamp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

@Schema(name = "GlsUsage", description = "Database usage record")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface GlsUsage extends SaveDispatcher, Serializable {
	@Override
	@JsonProperty
	public Long getId();
	
	@JsonProperty
	public UsageKind getUsageKind();

	@JsonProperty
	public long getUseCount();

	@JsonProperty
	public long getReservedCount();
	
	/**
	 * Written only when the active view is UsageWithClients; the feature views do not extend that
	 * class, so they omit the client.
	 */
	@JsonView(value = GlsUsageView.UsageWithClients.class)
	public GlsClient getClient();
	
	@JsonView(value = GlsUsageView.UsageWithFeatures.class)
	public GlsFeature getFeature();

	/**
	 * NON_NULL drops the field while no time is set instead of writing null, and the same holds
	 * for the two timestamps below.
	 */
	@JsonProperty
	@JsonInclude(Include.NON_NULL)
	public Timestamp getConsumedTime();
	
	@JsonProperty
	@JsonInclude(Include.NON_NULL)
	public Timestamp getUpdatedTime();
	
	@JsonProperty
	@JsonInclude(Include.NON_NULL)
	public Timestamp getExpirationTime();

	public void setClient(GlsClient client);
	
	public void setFeature(GlsFeature feature);

	public void setReservedCount(long reservedCount);

	public void setUseCount(long useCount);
	
	public void setFeatureSlice(GlsFeatureSlice featureSlice);
	
	@JsonView(value = GlsUsageView.UsageWithFeatures.class)
	@Schema(implementation = GlsFeatureSlice.class)
	public GlsFeatureSlice getFeatureSlice();

	@JsonView(value = GlsUsageView.UsageWithFeatures.class)
	public String getPartitionName();

	public void setExpirationTime(Timestamp expirationTime);

	public void setConsumedTime(Timestamp consumedTime);

	public void setUpdatedTime(Timestamp updatedTime);
	
	/**
	 * Boxed, so it can be null, unlike getRequestedUsedCount.
	 */
	@JsonIgnore
	public Long getSecondaryUsed();
	
	public void setSecondaryUsed(Long secondaryUsed);
	
	@JsonIgnore
	public long getRequestedUsedCount();

	public void setRequestedUsedCount(long requestedUsedCount);

	/**
	 * Carries no Jackson annotation, so with getter detection off it stays out of the JSON.
	 */
	public Timestamp getRequestedExpirationTime();

	public void setRequestedExpirationTime(Timestamp requestedExpirationTime);
    
    @JsonIgnore
	String getTenantId();		

	/**
	 * The kind of a usage record. Entities keep it by ordinal, so the order of the constants is
	 * part of the stored data.
	 */
	public enum UsageKind {
		/** counts a client holds while it is served */
		CONCURRENT_USAGE,
		/** counts a client has consumed */
		METERED_USAGE
	}
}
