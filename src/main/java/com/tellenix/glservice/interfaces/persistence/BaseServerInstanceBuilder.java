package com.tellenix.glservice.interfaces.persistence;

import java.util.UUID;

/**
 * BaseServerInstanceBuilder provides concrete implementations for setting the fields of the `GlsServerInstanceBuilder`
 * interface. It handles the construction of a GlsServerInstance object by storing various identifying and
 * descriptive attributes.
 * <p>
 * This class is intended to be extended by a concrete builder class.
 */
public abstract class BaseServerInstanceBuilder implements GlsServerInstanceBuilder {

    protected UUID uuid;
    protected String requestId;
    protected String tenantId;
    protected String siteName;
    protected String name;

    /**
     * Base constructor that sets default values for the builder.
     */
    public BaseServerInstanceBuilder() {
        this.uuid = null;
        this.requestId = null;
        this.tenantId = null;
        this.siteName = null;
        this.name = null;
    }

    /**
     * Sets the UUID of the GLS server instance.
     * @param uuid The UUID for the server instance.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsServerInstanceBuilder withUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Sets the request ID for the server instance.
     * @param requestId The request ID.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsServerInstanceBuilder withServerInstanceId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Sets the tenant ID for the server instance.
     * @param tenantId The tenant ID.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsServerInstanceBuilder withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sets the site name for the server instance.
     * @param siteName The site name.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsServerInstanceBuilder withSiteName(String siteName) {
        this.siteName = siteName;
        return this;
    }

    /**
     * Sets the name for the server instance.
     * @param name The name.
     * @return The builder instance for method chaining.
     */
    @Override
    public GlsServerInstanceBuilder withPublisherName(String name) {
        this.name = name;
        return this;
    }
}
