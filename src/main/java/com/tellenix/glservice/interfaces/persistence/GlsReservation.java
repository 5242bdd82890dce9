/*
 * Describes a reservation of features for one host ID. It belongs to a reservation group and a
 * server instance, and holds a list of reservation entries plus an IP address. addRelationships
 * takes the instance, group and IP address together in one call, and addReservationEntry adds
 * entries one at a time.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.rest.serializers.JsonGlsHostIdDeserializer;
import com.tellenix.glservice.rest.serializers.JsonGlsHostIdSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Reservation for individual Host ID
 *
 */
@Schema(name = "Reservation", description = "Reservation for individual Host ID")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface GlsReservation extends ReservationSaveDispatcher, Serializable {

    @JsonProperty
    @Override
    Long getId();

    @JsonIgnore
    Long getVersion();

    GlsReservationGroup getGroup();

    GlsServerInstance getInstance();

    /**
     * The host ID goes through the custom serializer and deserializer in both directions, so its
     * JSON form is theirs and not built from GlsHostid's getters.
     */
    @JsonSerialize(using = JsonGlsHostIdSerializer.class)
    GlsHostid getHostId();

    @JsonDeserialize(using = JsonGlsHostIdDeserializer.class)
    void setHostId(GlsHostid hostId);

    @JsonProperty
    Date getLastModified();

    @JsonProperty
    List<GlsReservationEntry> getReservationEntries();

    @JsonIgnore
    void setReservationEntries(List<GlsReservationEntry> glsReservationEntries);
    
    @JsonIgnore
    void setIpAddress(final String ipAddress);

    @JsonProperty
    String getIpAddress();

    void addReservationEntry(GlsReservationEntry glsReservationEntry);

    void addRelationships(GlsServerInstance serverInstance, GlsReservationGroup reservationGroup, final String ipAddress);
    
    void sanitise();

    /**
     * The tenant id is never part of the JSON.
     */
    @JsonIgnore
    String getTenantId();

}
