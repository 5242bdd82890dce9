/*
 * Declares the per-request state and operations that extend PartitionSession. It turns a servlet
 * request into a property map, a sync request or a capability request. It sends capability, access
 * and preview requests to a server instance, looks up the client and host ids tied to the request,
 * and checks out features. Methods that read the request report bad input through
 * BadRequestException, while capability, send and checkout work is declared to throw FlxException.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.BadRequestException;
import com.tellenix.glservice.interfaces.FeatureEntry;
import com.tellenix.glservice.interfaces.PartitionSession;
import com.tellenix.glservice.interfaces.UsageTracker;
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
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncRequestRecord;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Nonnull;
import javax.servlet.ServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface GlsRequestContext extends PartitionSession {

    boolean isActive2();
    void loadRequest(ServletRequest request);
    SharedConstants.PropMessageType resolveMessageType(ServletRequest request) throws BadRequestException;
    Record.PropertyMap readPropertyMap(ServletRequest request) throws BadRequestException;
    /**
     * Takes the message type the caller expects along with the request, and shares the
     * BadRequestException failure path of the other readers.
     */
    Record.PropertyMap readPropertyMapOfType(ServletRequest request, SharedConstants.PropMessageType expectedType) throws BadRequestException;
    @Nonnull SyncRequestRecord asSyncRequest(ServletRequest request) throws BadRequestException;

    @Nonnull CapabilityRequestRecord asCapabilityRequest(ServletRequest request, GlsServerInstance server, boolean storeRequest) throws FlxException;
    void sendCapabilityRequest(GlsServerInstance server, CapabilityRequestRecord capabilityRequest) throws FlxException;
    void sendAccessRequest(GlsServerInstance server, AccessRequest accessRequest) throws FlxException;
    void sendPreviewRequest(GlsServerInstance server, PreviewRequest previewRequest) throws FlxException;

    @Nonnull GlsClient createNewRequestClient();
    Timestamp getTimestamp();
    /**
     * Empty Optional is a normal outcome here, distinct from the BadRequestException thrown when
     * the request itself cannot be read.
     */
    Optional<GlsClient> findClient() throws BadRequestException;

    GlsServerInstance getServerInstance();
    GlsHostid getHostid();
    List<GlsHostid> getHostids();
    /**
     * Optional counterpart of getHostid, so callers can handle the absent case without a null
     * check.
     */
    Optional<GlsHostid> findHostid();
    byte[] getHostidBytes();

    Map<String, Object> getAttributes();

    CapabilityRequestRecord getCapabilityRequest();
    RequestRecorder getRecorder();
    TransportChannel getTransport();
    CapabilityResponseRecord getCapabilityResponse();
    UsageTracker getUsageTracker();
    Optional<GlsClient> findActiveClient();

    /**
     * The long overflowPool is passed with the feature, and failure comes back as FlxException
     * rather than a null entry.
     */
    FeatureEntry checkoutFeature(GlsFeature feature, long overflowPool) throws FlxException;

    // Re-declared from PartitionSession
    @Override void attach(GlsServerInstance instance);

    boolean isSyncPending();
    GlsRequestMapping getRequestMapping2();

    LicenseContext getRequestState();
    Predicate<GlsFeatureSlice> getSliceFilter();
}
