/*
 * Describes a persisted client record: the host that made a license request, its identifiers and
 * host ids, its timestamps and expiry, and the usages it holds, plus flags for undo, concurrent
 * return and do-not-delete. The Jackson annotations define its JSON form. Getter auto-detection is
 * off, so only getters marked with JsonProperty, JsonView or JsonSerialize are written, and
 * unmarked getters such as getInstance and getTenantId stay out of the output. Usages can be added
 * one at a time, replaced as a list or folded in through join, and a client links to its server
 * instance, its request mapping and its denied requests.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.rest.serializers.DateSerializer;
import com.tellenix.glservice.DictionarySerializer;
import com.tellenix.glservice.HostIdListSerializer;
import com.tellenix.glservice.rest.serializers.UuidSerializer;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Timestamp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Schema(name = "Client", description = "Database client record")
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public interface GlsClient extends SaveDispatcher, Serializable
{
    /**
     * @return the client's id
     */
    @Override
    @JsonProperty
    Long getId();

    /**
     * @return the server instance of this client
     */
    GlsServerInstance getInstance();

    /**
     * @return true if consumeds have been undone
     */
    @JsonView(GlsClientView.ClientIntegration.class)
    Boolean getUndone();

    /**
     * These three flags are boxed Booleans, so their type admits null. Their getters carry the
     * ClientIntegration view, so when a view is active they are written only if that view is
     * ClientIntegration or extends it.
     */
    void setUndone(Boolean undone);

    /**
     * @return true when concurrent usage has been returned already
     */
    @JsonView(GlsClientView.ClientIntegration.class)
    Boolean getConcurrentReturned();

    void setConcurrentReturned(Boolean concurrentReturned);

    /**
     * @return true when licenses shall not be deleted
     */
    @JsonView(GlsClientView.ClientIntegration.class)
    Boolean getDoNotDelete();

    void setDoNotDelete(Boolean doNotDelete);

    /**
     * @return the hostid object
     */
    @JsonProperty
    GlsHostid getHostid();
    
    /**
     * The update time is always written, while the reservation update time below appears only
     * under the ClientIntegration view.
     */
    @JsonProperty
    Timestamp getUpdateTime();

    /**
     * @return the reservation update time
     */
    @JsonView(GlsClientView.ClientIntegration.class)
    Timestamp getReservationUpdateTime();
    /**
     * Takes a raw long even though the getter returns a Timestamp, so the implementation builds
     * the Timestamp from this value.
     */
    void setReservationUpdateTime(long newTime);

    /**
     * @return the expiration time of the client
     */
    @JsonProperty("expiry")
    @JsonSerialize(using = DateSerializer.class)
    Date getExpires();

    /**
     * Two overloads set the expiry, one from a Date and one from a long timestamp. The getter's
     * value is written to JSON under the name expiry through DateSerializer.
     */
    void setExpires(Date expiryDate);
    void setExpires(long expiryTimestamp);

    @JsonProperty
    SharedConstants.PropServedStatus getServedStatus();

    /**
     * @param servedStatus the served status
     */
    void setServedStatus(SharedConstants.PropServedStatus servedStatus);

    @JsonProperty
    String getHostName();

    @JsonProperty
    String getHostType();

    @JsonProperty
    SharedConstants.MachineType getMachineType();

    /**
     * @return the hostuuid attached to this client
     */
    @JsonProperty
    @JsonSerialize(using = UuidSerializer.class)
    @JsonInclude(Include.NON_NULL)
    @Schema(type = "string")
    byte[] getUuid();

    /**
     * This string form of the uuid has no annotation and is never written. Only the byte form is
     * written, through UuidSerializer; it is omitted when null and documented as a string in
     * the schema.
     */
    String getUuidString();

    /**
     * @return the license file dictionary recorded for this client
     */
    @JsonProperty
    @JsonSerialize(using = DictionarySerializer.class)
    @JsonInclude(Include.NON_NULL)
    Dictionary getDictionary();

    /**
     * @return the dictionary decoded from vminfo
     */
    @JsonProperty
    @JsonSerialize(using = DictionarySerializer.class)
    @JsonInclude(Include.NON_NULL)
    Dictionary getVminfo();
    /**
     * @return the requestor id
     */
    @JsonProperty
    String getRequestorId();

    /**
     * @return the acquisition id
     */
    @JsonProperty
    String getAcquisitionId();

    /**
     * @return the correlation id
     */
    @JsonProperty
    String getCorrelationId();

    /**
     * set the correlation id
     * 
     * @param correlationId correlation id from request
     */
    void setCorrelationId(String correlationId);

    /**
     * @return the enterprise id
     */
    @JsonProperty
    String getEnterpriseId();

    /**
     * @return the hostid object containing the hostid that was used for the
     *          client request
     */
    @JsonProperty
    GlsHostid getRequestHostid();

    /**
     * @return the server hostid that responded to the client
     */
    @JsonProperty
    GlsHostid getServerHostid();

    /**
     * @return the encoded hostids collected so far
     */
    @JsonSerialize(using = HostIdListSerializer.class)
    String getCollectedHostIds();

	/**
	 * Written to JSON as the constant. It has no setter here, so it can only be set through the
	 * builder.
	 */
	@JsonProperty
	SharedConstants.RequestOperation getRequestOperation();
    
    /**
     * join the given usage into this client.
     * 
     * @param usage the usage to join with
     */
    void join(GlsUsage usage);

    /**
     * @return true if this client is trusted
     */
    @JsonProperty
    boolean isTrusted();

    /**
     * The capability response time and the clone-suspect flag carry no Jackson annotation, so
     * neither appears in JSON.
     */
    Timestamp getLastCapabilityResponseTime();

    void setLastCapabilityResponseTime(long timestamp);

    Boolean getCloneSuspect();
    
    void setCloneSuspect(Boolean suspect);

    /**
     * When a view is active, usages are written only under UsageWithFeatures. addUsage appends one
     * usage, setUsages replaces the whole list, and join merges a usage into the client.
     */
    @JsonView(GlsUsageView.UsageWithFeatures.class)
    List<GlsUsage> getUsages();
    
    void setUsages(List<GlsUsage> usages);
    
    void addUsage(GlsUsage usage);
    
    /**
     * establishes relationship between client and request mapping.
     * 
     * @param reqMap request mapping for which we want to store client data
     */
    @Schema(hidden = true)
    void setRequestMapping(GlsRequestMapping reqMap);

    /**
     * @return the tenant id
     */
    String getTenantId();

    /**
     * The incremental flag, the tenant id and the denied requests are all unannotated, so none of
     * them is serialized. As a result, a serialized denied request's nested client does not write
     * its denied requests back out.
     */
    boolean isIncrementalRequest();

    /**
     * @param incremental true if incremental request
     */
    void setIncrementalRequest(boolean incremental);

    /**
     * Denied requests are attached only as a whole list through the setter; unlike usages, there
     * is no single-add method.
     */
    List<GlsDeniedRequest> getDeniedRequests();

    /**
     * sets denied requests list
     * 
     * @param deniedRequests the denied requests
     */
    void setDeniedRequests(List<GlsDeniedRequest> deniedRequests);
}
