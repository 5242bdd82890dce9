package com.tellenix.glservice.interfaces.persistence;

/**
 * Fluent builder of a feature's line item.
 */
public interface GlsLineItemInfoBuilder
{
    GlsLineItemInfoBuilder withProductName(String productName);

    GlsLineItemInfoBuilder withProductVersion(String productVersion);

    GlsLineItemInfoBuilder withActivationId(String activationId);

    GlsLineItemInfoBuilder withEntitlementId(String entitlementId);

    GlsLineItemInfoBuilder withFeature(GlsFeature feature);

    GlsLineItemInfo build();
}
