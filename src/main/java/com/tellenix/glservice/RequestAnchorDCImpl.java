/*
 * Anchor manager for the datacenter profile: it accepts every anchoring check, asks for no anchor
 * increments, returns a null database anchor and ignores hidden-anchor increments. It also holds a
 * static request-anchor string that any caller can read or replace.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.lm.FlxException;

import org.springframework.context.annotation.Profile;

@Profile("datacenter")
public class RequestAnchorDCImpl implements AnchorManager {

    @Override
    public boolean validateRequestAnchoring() {
        return true;
    }

    public boolean shouldIncrementAnchors() {
        return false;
    }

    @Override
    public GlsAnchorData incrementDBAnchor() throws FlxException {
        return null;
    }

    @Override
    public void incrementHiddenAnchor(GlsAnchorData dbAncRecord) throws FlxException {

    }

    public static void setRequestAnchor(String requestAnchor) {
        RequestAnchorDCImpl.requestAnchor = requestAnchor;
    }

    public static String getRequestAnchor() {
        return requestAnchor;
    }

    private static String requestAnchor;

    static {
        // Runs once at class load, after the field above has taken its default null value.
        if (getRequestAnchor() == null)
            setRequestAnchor("");
    }
}
