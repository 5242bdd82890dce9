/*
 * Holds a host ID, feature name, reservation version and reserved count, with join to link a
 * GlsUsage, and is serializable.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Interface definition of the entity class used to record the usage of reservation entitlements.
 *
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsReservationUsage extends Serializable {

    @JsonIgnore
    GlsHostid getHostid();

    @JsonIgnore
    void setHostid(GlsHostid hostId);

    @JsonProperty
    long getReservedCount();

    @JsonIgnore
    void setReservedCount(long reservedCount);

    @JsonIgnore
    String getFeatureName();

    @JsonIgnore
    void setFeatureName(String featureName);

    @JsonIgnore
    String getReservationVersion();

    @JsonIgnore
    void setReservationVersion(String reservationVersion);

    @JsonIgnore
    void join(GlsUsage usage);

    @JsonIgnore
    String getTenantId();
}
