package com.tellenix.glservice.interfaces.persistence;

/**
 * BaseLineItemInfoBuilder provides concrete implementations for setting the fields of the `GlsLineItemInfoBuilder`
 * interface. It handles the construction of a `GlsLineItemInfo` object by storing various line-item-related attributes
 * like product name, version, and activation/entitlement IDs.
 * It is intended to be extended by a concrete builder class.
 */
public abstract class BaseLineItemInfoBuilder implements GlsLineItemInfoBuilder {

    protected String productName;
    protected String productVersion;
    protected String activationId;
    protected String entitlementId;
    protected GlsFeature feature;

    /**
     * Base constructor that sets the given values for the builder.
     * @param productName The name of the product associated with the line item.
     * @param productVersion The version of the product.
     * @param activationId The activation ID for the line item.
     * @param entitlementId The entitlement ID for the line item.
     */
    public BaseLineItemInfoBuilder(String productName, String productVersion, String activationId, String entitlementId) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.activationId = activationId;
        this.entitlementId = entitlementId;
    }

    /**
     * Sets the product name.
     * @param productName The product name.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsLineItemInfoBuilder withProductName(String productName) {
        this.productName = productName;
        return this;
    }

    /**
     * Sets the product version.
     * @param productVersion The product version.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsLineItemInfoBuilder withProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    /**
     * Sets the activation ID.
     * @param activationId The activation ID.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsLineItemInfoBuilder withActivationId(String activationId) {
        this.activationId = activationId;
        return this;
    }

    /**
     * Sets the entitlement ID.
     * @param entitlementId The entitlement ID.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsLineItemInfoBuilder withEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
        return this;
    }

    /**
     * Sets the feature associated with the line item.
     * @param feature The feature object.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsLineItemInfoBuilder withFeature(GlsFeature feature) {
        this.feature = feature;
        return this;
    }

}
