/*
 * Declares callbacks for the outcome of each feature in a loaded response;
 * ResponseLoader.loadResponse receives one of these. The first group reports on Feature records,
 * covering grants, denials, queueing, messages, expiry, revocation, metering, insufficiency, and
 * failure with an FlxException. The second group reports on served GlsFeature objects for a
 * narrower set of outcomes.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;

/**
 * Receives outcomes for features of a loaded response.
 */
public interface OutcomeListener {
    void onGranted(Feature lmFeature);
    void onDenied(Feature lmFeature);
    void onQueued(Feature lmFeature);
    void onMessage(Feature lmFeature, String message);
    void onExpired(Feature lmFeature);
    void onRevoked(Feature lmFeature);
    void onMetered(Feature lmFeature);
    void onFailure(Feature lmFeature, FlxException lmException);
    void onInsufficient(Feature lmFeature);

    void onServedGranted(GlsFeature serverFeature);
    void onServedDenied(GlsFeature serverFeature);
    void onServedQueued(GlsFeature serverFeature);
    void onServedExpired(GlsFeature serverFeature);
    void onServedRevoked(GlsFeature serverFeature);
}
