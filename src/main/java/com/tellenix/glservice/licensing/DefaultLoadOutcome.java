package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.OutcomeListener;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;

/**
 * The outcome listener a response is loaded with when the caller has none of its own: it logs
 * the outcome of each feature.
 */
class DefaultLoadOutcome implements OutcomeListener {

    private static final FormatLogger logger = FormatLogger.getLogger(DefaultLoadOutcome.class);

    @Override
    public void onGranted(Feature lmFeature) {
        logger.debug("granted {}", lmFeature);
    }

    @Override
    public void onDenied(Feature lmFeature) {
        logger.debug("denied {}", lmFeature);
    }

    @Override
    public void onQueued(Feature lmFeature) {
        logger.debug("queued {}", lmFeature);
    }

    @Override
    public void onMessage(Feature lmFeature, String message) {
        logger.debug("{}: {}", lmFeature, message);
    }

    @Override
    public void onExpired(Feature lmFeature) {
        logger.debug("expired {}", lmFeature);
    }

    @Override
    public void onRevoked(Feature lmFeature) {
        logger.debug("revoked {}", lmFeature);
    }

    @Override
    public void onMetered(Feature lmFeature) {
        logger.debug("metered {}", lmFeature);
    }

    @Override
    public void onFailure(Feature lmFeature, FlxException lmException) {
        logger.warn("failed {}: {}", lmFeature, lmException.toString());
    }

    @Override
    public void onInsufficient(Feature lmFeature) {
        logger.debug("insufficient {}", lmFeature);
    }

    @Override
    public void onServedGranted(GlsFeature serverFeature) {
        logger.debug("served granted {}", serverFeature);
    }

    @Override
    public void onServedDenied(GlsFeature serverFeature) {
        logger.debug("served denied {}", serverFeature);
    }

    @Override
    public void onServedQueued(GlsFeature serverFeature) {
        logger.debug("served queued {}", serverFeature);
    }

    @Override
    public void onServedExpired(GlsFeature serverFeature) {
        logger.debug("served expired {}", serverFeature);
    }

    @Override
    public void onServedRevoked(GlsFeature serverFeature) {
        logger.debug("served revoked {}", serverFeature);
    }
}
