package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.binary.Timestamp;

/**
 * A base implementation for building a {@link GlsDeniedRequest} instance.
 * This class provides a set of methods to fluently set the properties of the
 * denied request. It is intended to be subclassed.
 */
public abstract class BaseDeniedRequestBuilder implements GlsDeniedRequestBuilder {

    protected String tenantId;

    protected String featureName;

    protected String featureVersion;

    protected GlsServerInstance serverInstance;

    protected PropStatusCode statusCode;

    protected long requestedCount;

    @Override
    public GlsDeniedRequestBuilder withUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    @Override
    public GlsDeniedRequestBuilder withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    protected GlsClient client;

    protected Timestamp updateTime;

    @Override
    public GlsDeniedRequestBuilder withFeatureName(String featureName) {
        this.featureName = featureName;
        return this;
    }

    @Override
    public GlsDeniedRequestBuilder withFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
        return this;
    }

    /**
     * Constructs a new `BaseDeniedRequestBuilder` with the update time set to now.
     */
    public BaseDeniedRequestBuilder() {
        this.updateTime = new Timestamp(System.currentTimeMillis());
    }

    @Override
    public GlsDeniedRequestBuilder withClient(GlsClient client) {
        this.client = client;
        return this;
    }

    @Override
    public GlsDeniedRequestBuilder withInstance(GlsServerInstance serverInstance) {
        this.serverInstance = serverInstance;
        return this;
    }

    @Override
    public GlsDeniedRequestBuilder withStatusCode(PropStatusCode statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    @Override
    public GlsDeniedRequestBuilder withRequestedCount(long requestedCount) {
        this.requestedCount = requestedCount;
        return this;
    }


}
