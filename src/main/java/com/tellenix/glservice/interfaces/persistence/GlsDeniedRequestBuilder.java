/*
 * Fluent builder for GlsDeniedRequest: each with method sets one field and returns the builder for
 * chaining, and build yields the record. Unlike the client builder, it takes the update time as a
 * Timestamp rather than a long.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

public interface GlsDeniedRequestBuilder {

    GlsDeniedRequestBuilder withFeatureName(String featureName);

    GlsDeniedRequestBuilder withFeatureVersion(String featureVersion);

    GlsDeniedRequestBuilder withTenantId(String tenantId);

    GlsDeniedRequestBuilder withClient(GlsClient client);

    GlsDeniedRequestBuilder withInstance(GlsServerInstance instance);

    GlsDeniedRequestBuilder withRequestedCount(long requestedCount);

    GlsDeniedRequestBuilder withUpdateTime(Timestamp updateTime);

    GlsDeniedRequestBuilder withStatusCode(SharedConstants.PropStatusCode statusCode);

    GlsDeniedRequest build();
}
