/*
 * Holds a UUID and four string values for a server-instance entity under construction, all null
 * until set. Each with-method stores one value and returns this, so calls chain in any order, and
 * a concrete subclass reads the protected fields to build the entity.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.UUID;

/**
 * Abstract base implementation of {@link GlsServerInstanceBuilder}
 */
public abstract class AbstractServerInstanceBuilder implements GlsServerInstanceBuilder {

    protected UUID uuid = null;
    protected String requestId = null;
    protected String entitlementId = null;
    protected String transactionId = null;
    protected String name = null;

    @Override
    public GlsServerInstanceBuilder withUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * The server instance id goes into requestId, the tenant id into entitlementId, the enterprise
     * id into transactionId and the site name into name.
     */
    @Override
    public GlsServerInstanceBuilder withServerInstanceId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    @Override
    public GlsServerInstanceBuilder withTenantId(String entitlementId) {
        this.entitlementId = entitlementId;
        return this;
    }

    @Override
    public GlsServerInstanceBuilder withEnterpriseId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    @Override
    public GlsServerInstanceBuilder withSiteName(String name) {
        this.name = name;
        return this;
    }
}
