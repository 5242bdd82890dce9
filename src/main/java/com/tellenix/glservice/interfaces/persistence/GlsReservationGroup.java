/*
 * Describes a named group of reservations in a server instance, with a label, creation date, IP
 * address and reservation list. @JsonInclude(NON_NULL) drops null-valued properties from output,
 * and only getters marked @JsonProperty are written.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Named group of reservations
 *
 */
@Schema(name = "ReservationGroup", description = "Named group of reservations")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsReservationGroup extends ReservationSaveDispatcher, Serializable {

    @JsonProperty
    @Override
    Long getId();

    GlsServerInstance getInstance();

    @JsonIgnore
    void setInstance(GlsServerInstance serverInstance);

    @JsonProperty
    String getName();

    String getLabel();

    @JsonProperty
    Date getCreationDate();

    /**
     * With the getter annotated and this setter ignored, the creation date is written but not read
     * from input.
     */
    @JsonIgnore
    void setCreationDate(Date creationDate);
    
    @Schema(hidden=true)
    @JsonProperty
    List<GlsReservation> getReservations();

    @JsonIgnore
    void setIpAddress(final String ipAddress);

    @JsonProperty
    String getIpAddress();

    @JsonProperty
    void setReservations(List<GlsReservation> list);

    void addReservation(GlsReservation glsReservation);

    /**
     * Takes only the server instance, where a reservation's addRelationships also takes its group
     * and IP address.
     */
    void addRelationships(GlsServerInstance serverInstance);
    
    void sanitise();

}
