/*
 * Describes the result of a reservation change as a status, a URI, and one slot per problem kind.
 * Each slot holds the host id, reservation or entry involved. The JsonAutoDetect settings turn off
 * automatic detection of getters and is-getters, so only getters marked @JsonProperty are
 * serialized; every getter here is marked. Five feature-problem slots also have setters.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;

/**
 * Outcome of adding or changing reservations
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public interface ReservationOutcome {
    @JsonProperty
    String getURI();

    @JsonProperty
    ReservationStatus getStatus();

    /**
     * Returns a GlsReservation rather than a host id, while getMissingReservationEntries returns a
     * GlsHostid.
     */
    @JsonProperty
    GlsReservation getMissingHostId();

    @JsonProperty
    GlsReservationEntry getMalformedEntry();

    @JsonProperty
    GlsHostid getMalformedHostId();

    @JsonProperty
    GlsHostid getDuplicateHostId();

    @JsonProperty
    GlsHostid getHostIdAny();

    @JsonProperty
    GlsHostid getMissingReservationEntries();

    @JsonProperty
    GlsHostid getRepeatedHostId();

    @JsonProperty
    GlsReservationEntry getFeatureNotFound();

    @JsonProperty
    GlsReservationEntry getFeatureNotStarted();

    @JsonProperty
    GlsReservationEntry getFeatureExpired();

    @JsonProperty
    GlsReservationEntry getFeatureInvalidServerHostId();

    @JsonProperty
    GlsReservationEntry getFeatureVersionNotFound();

    /**
     * The metered and insufficient-count slots have getters only, with no matching setters.
     */
    @JsonProperty
    GlsReservationEntry getFeatureMetered();

    @JsonProperty
    GlsReservationEntry getFeatureInsufficientCount();

    /**
     * Setters exist for not found, not started, expired, invalid server host id and version not
     * found.
     */
    void setFeatureNotFound(GlsReservationEntry featureNotFound);

    void setFeatureNotStarted(GlsReservationEntry featureNotStarted);

    void setFeatureExpired(GlsReservationEntry featureExpired);

    void setFeatureInvalidServerHostId(GlsReservationEntry featureInvalidServerHostId);

    void setFeatureVersionNotFound(GlsReservationEntry featureVersionNotFound);
}
