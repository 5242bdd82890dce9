package com.tellenix.glservice.request;

import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.exceptions.BadRequestException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.licensing.LicensingSession;
import com.tellenix.glservice.interfaces.licensing.ServedFeatureDetailsCollection;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.binary.SyncRequestRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.servlet.ServletRequest;

/**
 * Interface representing a general licensing request.
 *
 */
public interface GlsRequest extends LicensingSession {

    /**
     * Determines if the request is a renewal
     *
     * @return isRenewal
     */
     boolean isRenewal();

    /**
     * Parses the request
     *
     * @param req the servlet request
     */
     void parseRequest(final ServletRequest req);

    /**
     * Gets the message type for the request.
     *
     * @param req servlet request
     * @return the message type for the request
     * @throws ErrorCodeException if the request cannot be read
     */
     SharedConstants.PropMessageType getMessageType(ServletRequest req) throws ErrorCodeException;

    /**
     * Gets the property map for the request.
     *
     * @param req servlet request
     * @return the property map
     * @throws ErrorCodeException if the request cannot be read
     */
     PropertyMap getPropertyMap(ServletRequest req) throws ErrorCodeException;

    /**
     * Builds the property map for the request.
     *
     * @param req servlet request
     * @param msgType optional message type
     * @return  the property map
     * @throws ErrorCodeException if the request cannot be read
     */
     PropertyMap buildPropertyMap(ServletRequest req, SharedConstants.PropMessageType msgType) throws ErrorCodeException;

    /**
     * As a sync request.
     *
     * @param req servlet request
     * @return the sync request record
     * @throws ErrorCodeException if the request cannot be read
     */
     @Nonnull
     SyncRequestRecord asSyncRequest(ServletRequest req) throws ErrorCodeException;

    /**
     * Creates an as a capability request.
     *
     * @param req servlet request
     * @param server server instance that is fulfilling the request
     * @param renewFirst renew all floating licenses first
     * @return capabilityRequest
     * @throws FlxException the flx exception
     */
    @Nonnull
    CapabilityRequestRecord asCapabilityRequest(ServletRequest req, GlsServerInstance server, boolean renewFirst) throws FlxException;

    /**
     * Applies the capability request.
     *
     * @param server            the server instance that is fulfilling the request
     * @param capabilityRequest the capability request
     * @throws FlxException the flx exception
     */
     void applyCapabilityRequest(GlsServerInstance server,  CapabilityRequestRecord capabilityRequest) throws FlxException;

    /**
     * Applies the access request.
     *
     * @param server        the server instance that is fulfilling the request
     * @param accessRequest the access request
     * @throws FlxException the flx exception
     */
     void applyAccessRequest(GlsServerInstance server,  AccessRequest accessRequest) throws FlxException;

    /**
     * Applies the preview request.
     *
     * @param server         the server instance that is fulfilling the request
     * @param previewRequest the preview request
     * @throws FlxException the flx exception
     */
     void applyPreviewRequest(GlsServerInstance server,  PreviewRequest previewRequest) throws FlxException;

    /**
     * Creates a fresh request client for the request.
     *
     * @return the new client
     */
     @Nonnull GlsClient createNewRequestClient();

    /**
     * Gets the timestamp.
     *
     * @return the time stamp
     */
     Timestamp getTimestamp();

    /**
     * Gets the client for this request or empty if no client exists.
     *
     * @return the client for this request
     * @throws BadRequestException the bad request exception
     */
    @SuppressWarnings("javadoc")
    Optional<GlsClient> getClient2() throws BadRequestException;

    /**
     * Gets the server instance.
     *
     * @return the server instance
     */
     GlsServerInstance getServerInstance();

    /**
     * Gets the  request host id.
     *
     * @return the hostId
     */
     GlsHostid getHostId();

    /**
     * Gets the host ids for the request.
     *
     * @return the host ids
     */
     List<GlsHostid> getHostIds();

    /**
     * Finds the request host id.
     *
     * @return the host id or empty if not found
     */
     Optional<GlsHostid> findHostId();


    /**
     * Gets the attributes.
     *
     * @return the attributes
     */
     Map<String, Object> getAttributes();

    /**
     * Gets the entities.
     *
     * @return the entities
     */
     @Nonnull EntitySaver getEntities();

    /**
     * Gets the capability request.
     *
     * @return the capability request
     */
     CapabilityRequestRecord getCapabilityRequest();

    /**
     * Gets the details of the request
     *
     * @return request details
     */
     RequestDetails getRequestDetails();


    /**
     * Gets the capability response.
     *
     * @return the capability response
     */
     CapabilityResponseRecord getCapabilityResponse();

    /**
     * Gets the served features
     *
     * @return the served features
     */
     ServedFeatureDetailsCollection getServedFeatures();

    /**
     * Find the client.
     *
     * @return the client or empty if there is no client.
     */
     Optional<GlsClient> findClient();

    /**
     * Acquires the feature from the request host
     *
     * @param feature  feature
     * @param quantity feature quantity
     * @return a reference to an acquired request feature
     * @throws FlxException the flx exception
     */
     FeatureHolder acquireFeature(GlsFeature feature, long quantity) throws FlxException;

    /**
     * Binds a server to a request.
     *
     * @param server the server
     */
     @Override
     void bindServer(GlsServerInstance server);

    /**
     * Validates the request
     *
     * @return whether the request is valid.
     */
    public boolean isRequestValid();



    /**
     * Gets the licensing scope
     *
     * @return the scope
     */
    public ModelResult getSettings();


    /**
     * Returns the filter for determining if a feature slice applies to this request.
     * @return the filter.
     */
    Predicate<GlsFeatureSlice> getFeatureSlicePredicate();

    /**
     * Gets what the licensing steps read of the capability request.
     *
     * @return the request context
     */
    CapRequestContext getRequestContext();

    /**
     * Gets what an undo step reads of the client's request.
     *
     * @return the client request, or null when the request is no undo
     */
    ClientRequest getClientRequest();

    /**
     * Gets the second source host id of the request, if it has one.
     *
     * @return the secondary host id or empty
     */
    Optional<GlsHostid> getSecondaryHostId();

    /**
     * Determines if the request is a preview.
     *
     * @return whether the request operation is a preview
     */
    boolean isPreview();

    /**
     * Gets the features the request asks for.
     *
     * @return one feature request for each requested feature
     */
    List<FeatureRequest> getFeatureRequests();

    /**
     * Whether grants are served by their requested counts (simple allocation). No setting of
     * this copy names the switch, so it is off.
     *
     * @return whether simple allocation is on
     */
    default boolean isSimpleAllocationEnabled() {
        return false;
    }

    /**
     * Whether served features carry the feature's maximum count. No setting of this copy names
     * the switch, so it is off.
     *
     * @return whether maximum counts are returned
     */
    default boolean isReturnFeatureMaxCounts() {
        return false;
    }

    /**
     * Whether changed reservation entries are saved in one batch rather than one by one. No
     * setting of this copy names the switch, so it is off.
     *
     * @return whether reservations are saved in a batch
     */
    default boolean isBatchReservationSave() {
        return false;
    }

    /**
     * Gets the scope of the reservations that apply to the request.
     *
     * @return the reservation scope, or null when the request's entries are the scope
     */
    default String getReservationScope() {
        return null;
    }
}
