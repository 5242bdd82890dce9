/*
 * Receives server events as separate calls, each naming the GlsServerInstance concerned: checkout
 * and release by host id, features tied to a session, plain error, warning and info messages,
 * per-Feature events from start through deny, and host-level events.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.Feature;

public interface ServerEventSink {

    /**
     * The checkout count is a long, while the host-level methods below pass counts and times as
     * strings.
     */
    public void recordCheckout(GlsServerInstance inst, String hostIdType, String hostId, String sessionId, long count);
    public void recordRelease(GlsServerInstance inst, String hostId);

    public void recordFeature(GlsServerInstance inst, String sessionId, GlsFeature feature);

    public void recordError(GlsServerInstance inst, String message);
    public void recordWarning(GlsServerInstance inst, String message);
	public void recordInfo(GlsServerInstance inst, String message);

    /**
     * Each per-Feature event has its own method, so an implementer must supply every one, even if
     * it ignores some; only the detail, error and deny-free variants differ by their extra string
     * argument.
     */
    public void recordFeatureStart(GlsServerInstance inst, Feature feature);
    public void recordFeatureDetail(GlsServerInstance inst, Feature feature, String detail);
    public void recordFeatureError(GlsServerInstance inst, Feature feature, String reason);
    public void recordFeatureStop(GlsServerInstance inst, Feature feature);
    public void recordFeatureRenew(GlsServerInstance inst, Feature feature);
    public void recordFeatureExpire(GlsServerInstance inst, Feature feature);
    public void recordFeatureReturn(GlsServerInstance inst, Feature feature);
    public void recordFeatureDeny(GlsServerInstance inst, Feature feature);

    /**
     * Host events carry hostId, counts and times as strings, so any parsing or formatting is left
     * to the callers and implementers.
     */
    public void recordHostEvent(GlsServerInstance inst, String hostId, String event, String time);
    public void recordHostFailure(GlsServerInstance inst, String hostId, String reason, String time);
    public void recordHostRenew(GlsServerInstance inst, String hostId, String count, String time);
    public void recordHostExpire(GlsServerInstance inst, String hostId, String count, String time);
    public void recordHostRelease(GlsServerInstance inst, String hostId, String sessionId, String time);
}
