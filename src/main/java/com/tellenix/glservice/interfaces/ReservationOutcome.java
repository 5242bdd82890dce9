package com.tellenix.glservice.interfaces;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;

/**
 * Outcome of reservation processing.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface ReservationOutcome {

    /** Return URI. */
    @JsonProperty
    String getURI();

    /** Return status. */
    @JsonProperty
    ReservationStatus getStatus();

    /** Return the reservation missing a host id. */
    @JsonProperty
    GlsReservation getMissingHostId();

    /** Return the invalid entry. */
    @JsonProperty
    GlsReservationEntry getMalformedEntry();

    /** Return hostid entry with malformed value. */
    @JsonProperty
    GlsHostid getMalformedHostId();

    /** Return hostid entry with duplicate value. */
    @JsonProperty
    GlsHostid getDuplicateHostId();

    /** Return hostid entry with special value of 'any'. */
    @JsonProperty
    GlsHostid getHostIdAny();

    /** Return hostid entry missing reservation entries. */
    @JsonProperty
    GlsHostid getMissingReservationEntries();

    /** Return repeated hostid entry. */
    @JsonProperty
    GlsHostid getRepeatedHostId();

    /** Return Not Found entry. */
    @JsonProperty
    GlsReservationEntry getFeatureNotFound();

    /** Return FeatureNotStarted entry. */
    @JsonProperty
    GlsReservationEntry getFeatureNotStarted();

    /** Return FeatureExpired entry. */
    @JsonProperty
    GlsReservationEntry getFeatureExpired();

    /** Return FeatureInvalidServerHostId entry. */
    @JsonProperty
    GlsReservationEntry getFeatureInvalidServerHostId();

    /** Return FeatureVersionNotFound entry. */
    @JsonProperty
    GlsReservationEntry getFeatureVersionNotFound();

    /** Return FeatureMetered entry. */
    @JsonProperty
    GlsReservationEntry getFeatureMetered();

    /** Return InsufficientCount entry. */
    @JsonProperty
    GlsReservationEntry getFeatureInsufficientCount();

    /*
     * Interface mutators (record)
     */

    /** Record feature-not-found reservation status. */
    void recordFeatureNotFound(GlsReservationEntry entry);

    /** Record feature-not-started reservation status. */
    void recordFeatureNotStarted(GlsReservationEntry entry);

    /** Record feature-expired reservation status. */
    void recordFeatureExpired(GlsReservationEntry entry);

    /** Record feature-invalid-server-hostid reservation status. */
    void recordFeatureInvalidServerHostId(GlsReservationEntry entry);

    /** Record feature-version-not-found reservation status. */
    void recordFeatureVersionNotFound(GlsReservationEntry entry);
}
