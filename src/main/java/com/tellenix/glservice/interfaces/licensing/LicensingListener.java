/*
 * Declares the callback surface for changes to licensing state. The callbacks are grouped by
 * subject: named states and their properties, clients, client feature states, client features,
 * served features, feature states with their features and clients, binding breaks, and host ids.
 * Each callback reports one change. finish, getStatusList and flush close a round of notifications
 * and expose what was gathered as a StatusList.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.exceptions.StatusListException;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.SharedConstants.BindingBreakType;
import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.Timestamp;

/**
 * Updates to current licensing state.
 * Provides updates to client, feature, host and usage details.
 */
public interface LicensingListener {
    void onPropertyStatus(FeatureState serverFeatureState, PropStatusCode statusCode);
    void onNamedPropertyStatus(final String namedState, final String property, PropStatusCode statusCode);

    /**
     * Adds or removes a named state itself. The methods below attach typed properties to a name: a
     * Long, a count, text, a pair, or a range.
     */
    void onNamed(String namedState) throws StatusListException;
    void onNamedRemoved(String namedState) throws StatusListException;
    /**
     * Takes a boxed Long, so it can carry null, whereas onNamedCount takes a primitive long.
     */
    void onNamedLong(String namedState, String property, Long value);
    void onNamedCount(String namedState, String property, long value);
    void onNamedText(String namedState, String property, String value);
    void onNamedPair(String namedState, String namedPair);
    void onNamedPairRemoved(String namedState, String namedPair);
    /**
     * The removal counterpart of onNamedCount, with the same arguments.
     */
    void onNamedCountRemoved(String namedState, String property, long value);
    /**
     * Carries both bounds of a range in one call, minimum first.
     */
    void onNamedRange(String namedState, String property, long minimum, long maximum);

    void onClientAdded(GlsClient glsClient);
    void onClientRemoved(GlsClient glsClient);

    /**
     * These four callbacks tie a client to a FeatureState, while the next group ties a client to a
     * single GlsFeature.
     */
    void onClientStateAdded(GlsClient glsClient, FeatureState featureState);
    void onClientStateUpdated(GlsClient glsClient, FeatureState featureState);
    void onClientStateRemoved(GlsClient glsClient, FeatureState featureState);
    void onClientStateReset(GlsClient glsClient, FeatureState featureState);

    void onClientFeatureAdded(GlsClient glsClient, GlsFeature glsFeature);
    void onClientFeatureUpdated(GlsClient glsClient, GlsFeature glsFeature);
    void onClientFeatureRemoved(GlsClient glsClient, GlsFeature glsFeature);
    /**
     * Reports a count for the client and feature pair, separately from the added, updated and
     * removed events.
     */
    void onClientFeatureCount(GlsClient glsClient, GlsFeature glsFeature, long count);
    void onClientFeatureReset(GlsClient glsClient, GlsFeature glsFeature);
    void onClientFeatureExpired(GlsClient glsClient, GlsFeature glsFeature);

    void onFeatureAdded(GlsFeature serverFeature);
    void onFeatureCount(GlsFeature serverFeature, long count);
    /**
     * Unlike onFeatureAdded, removal also carries a count.
     */
    void onFeatureRemoved(GlsFeature serverFeature, long count);

    void onStateChanged(FeatureState serverFeatureState);
    void onStateCleared(FeatureState serverFeatureState);
    void onStateRemoved(FeatureState serverFeatureState);
    void onStateFeatureCount(FeatureState serverFeatureState, GlsFeature serverFeature, long count);
    void onStateFeatureRemoved(FeatureState serverFeatureState, GlsFeature serverFeature, long count);

    /**
     * Mirrors the client-side state callbacks from the FeatureState's side; the Count variants add
     * a count to the client event.
     */
    void onStateClientAdded(FeatureState serverFeatureState, GlsClient glsClient);
    void onStateClientChanged(FeatureState serverFeatureState, GlsClient glsClient);
    void onStateClientRemoved(FeatureState serverFeatureState, GlsClient client);
    void onStateCountClientAdded(FeatureState serverFeatureState, long count, GlsClient glsClient);
    void onStateCountClientRemoved(FeatureState serverFeatureState, long count, GlsClient glsClient);

    /**
     * Reports a BindingBreakType together with a vendor Timestamp.
     */
    void onBindingBreak(BindingBreakType breakType, Timestamp vendorTime);

    void onHostAdded(GlsHostid glsHostid);
    void onHostRemoved(GlsHostid glsHostid);

    /**
     * finish declares no exception. Of all the callbacks, only flush, onNamed and onNamedRemoved
     * can throw StatusListException.
     */
    void finish();

    StatusList getStatusList();

    void flush() throws StatusListException;
}
