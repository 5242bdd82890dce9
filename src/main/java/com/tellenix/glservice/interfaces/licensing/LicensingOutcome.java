package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.exceptions.GlsLicensingException;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.request.RequestDetails;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

/**
 * Outcome of one licensing request: collects the status of every feature asked for, returned or
 * undone while the request is processed, and the features served. The status list goes into
 * the capability response.
 */
public interface LicensingOutcome {

    /**
     * Return the status list collected so far.
     */
    StatusList getStatusList();

    /**
     * Return the errors recorded so far; empty if the request can go on.
     */
    List<StatusList.Item> getErrors();

    /**
     * Return the features served by this request.
     */
    List<ServedFeature> getServedFeatures();

    /**
     * Make the outcome final once the request has been processed.
     */
    void commit() throws FlxException;

    /**
     * Record that the server binding is broken.
     */
    void setBindingBreak(SharedConstants.BindingBreakType bindingBreak, Timestamp expiryTime);

    /**
     * Record the status of a matched feature.
     */
    void setStatus(LicensingResult result, SharedConstants.PropStatusCode status);

    /**
     * Record that the requested features were handled.
     */
    void markHandled(List<FeatureRequest> featureRequests);

    /**
     * Record that the requested features were rejected.
     */
    void markRejected(List<FeatureRequest> featureRequests);

    /**
     * Record that the request was denied.
     */
    void markDenied(RequestDetails requestDetails);

    void addDenied(String featureName, String featureVersion, Long count);

    void addLimited(String featureName, String featureVersion, Long count);

    void addMissingFeature(String featureName, String featureVersion);

    void addPartialFeature(String featureName, String featureVersion, long requested, long missing);

    void clientNotFound(String clientId);

    void nothingToUndo(GlsClient client);

    void unsupportedFeatureKind(GlsClient client, GlsFeature feature);

    void featureNotStarted(GlsClient client, GlsFeature feature);

    void featureExpired(GlsClient client, GlsFeature feature);

    void undoNotAllowed(GlsClient client, GlsFeature feature);

    void undoIntervalExceeded(GlsClient client, GlsFeature feature);

    void insufficientUsage(GlsClient client, GlsFeature feature, long count);

    void featureUndone(GlsFeature feature, long count);

    void returnNotStarted(GlsClient client, LicensingResult result);

    void returnExpired(GlsClient client, LicensingResult result);

    void returnNotReusable(GlsClient client, LicensingResult result);

    void concurrentReturn(LicensingResult result);

    void reportConflictingRequest(String featureName, String otherFeatureName);

    void reportMeteredConflict(String featureName, String otherFeatureName);

    void reportReturnExceedsUsage(String featureName, String featureVersion, long returned, long used);

    void returnFeatureNameNotAvailable(String featureName, String featureVersion);

    void throwUndoIntervalExpired(String correlationId) throws GlsLicensingException;

    void traceMatch(LicensingResult result);

    void featureRejectedByCheckoutFilter(String featureName, String version, String featureId);

    void reservationsUnsupported(GlsHostid hostId);
}
