/*
 * Persisted record of a denied license request: the feature name and version asked for, the
 * requested count, the resulting status code, the tenant, the update time, and the client and
 * server instance it belongs to. Every field has both a getter and a setter, and every getter is
 * annotated for JSON. The whole record is therefore written, including the nested client and
 * instance.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.rest.serializers.TimestampSerializer;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Getter auto-detection is off, so a new field reaches JSON only once its getter carries a Jackson
 * annotation.
 */
@Schema(name = "DeniedRequest", description = "Database Denied Request record")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface GlsDeniedRequest {
    /**
     *
     * @return server instance record
     */
    @JsonProperty
    GlsServerInstance getInstance();

    /**
     *
     * @return client record
     */
    @JsonProperty
    GlsClient getClient();

    /**
     * sets client
     *
     * @param client the client record
     */
    void setClient(GlsClient client);

    /**
     * sets instance
     *
     * @param instance the server instance record
     */
    void setInstance(GlsServerInstance instance);

    /**
     *
     * @return feature name
     */
    @JsonProperty
    String getFeatureName();

    /**
     * set feature name
     *
     * @param featureName the feature name
     */
    void setFeatureName(String featureName);

    /**
     *
     * @return feature version
     */
    @JsonProperty
    String getFeatureVersion();

    /**
     * sets feature version
     *
     * @param featureVersion the feature version
     */
    void setFeatureVersion(String featureVersion);

    /**
     *
     * @return requested count
     */
    @JsonProperty
    long getRequestedCount();

    /**
     * sets requested count
     *
     * @param requestedCount the requested count
     */
    void setRequestedCount(long requestedCount);

    /**
     * The status code is written as the constant, and the update time below is written through
     * TimestampSerializer rather than Jackson's default handling.
     */
    @JsonProperty
    SharedConstants.PropStatusCode getStatusCode();

    /**
     * Denied request status code
     *
     * @param statusCode the status code
     */
    void setStatusCode(SharedConstants.PropStatusCode statusCode);

    /**
     *
     * @return tenant id
     */
    @JsonProperty
    String getTenantId();


    /**
     * sets tenant id
     *
     * @param tenantId the tenant id
     */
    void setTenantId(String tenantId);

    /**
     *
     * @return update time
     */
    @JsonProperty
    @JsonSerialize(using = TimestampSerializer.class)
    Timestamp getUpdateTime();

    /**
     * sets update time
     *
     * @param updateTime the update time
     */
    void setUpdateTime(Timestamp updateTime);
}
