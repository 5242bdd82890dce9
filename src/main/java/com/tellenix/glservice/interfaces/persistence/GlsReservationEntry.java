/*
 * Describes one feature line of a reservation: feature name and version, requested and assigned
 * counts, state, and primary and secondary flags, tied back to its GlsReservation.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.tellenix.glservice.types.ReservationEntryState;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Reservation Entry - feature allocation for a reservation
 *
 */
@Schema(name = "ReservationEntry", description = "Reservation Entry - feature allocation for a reservation")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsReservationEntry extends ReservationSaveDispatcher, Serializable {

    /**
     * READ_ONLY: the id is written to output but ignored when JSON input is read.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    @Override
    Long getId();

    GlsReservation getReservation();

    @JsonProperty
    ReservationEntryState getState();

    @JsonProperty
    String getFeatureName();

    @JsonProperty
    String getFeatureVersion();

    @JsonProperty
    Long getFeatureCount();

    @JsonProperty
    void setFeatureCount(String featureCount);

    @JsonIgnore
    void setFeatureCount(Long requestedCount);

    /**
     * Written only under ReservationEntryIntegration or a subclass, hidden from the schema, and
     * with an ignored setter, so it is never taken from input.
     */
    @JsonView(GlsReservationEntryView.ReservationEntryIntegration.class)
    @Schema(hidden = true)
    Long getAssignedCount();

    @JsonIgnore
    void setAssignedCount(Long allocatedCount);

    @JsonIgnore
    boolean isSecondary();

    @JsonIgnore
    void setSecondary(boolean secondary);

    /**
     * isPrimary has no matching setter; only the secondary flag can be set.
     */
    @JsonIgnore
    boolean isPrimary();

    @JsonIgnore
    void setState(ReservationEntryState state);

    void addRelationship(GlsReservation glsReservation);

    void sanitise();
}
