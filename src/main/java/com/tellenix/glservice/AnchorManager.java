package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.lm.FlxException;

/**
 * An interface to manage anchoring.
 */

public interface AnchorManager {

    /**
     * Check whether the anchoring of the request is valid.
     *
     * @return true if the anchoring is valid
     */
    public boolean validateRequestAnchoring();

    /**
     * Determine whether the anchors should be incremented.
     *
     * @return true if the anchors should be incremented
     */
    public boolean shouldIncrementAnchors();

    /**
     * Update the anchor to the new sequence number. If this fails, an exception is thrown.
     *
     * @return the new anchor value.
     */
    public GlsAnchorData incrementDBAnchor() throws FlxException;

    /**
     * Update the hidden anchor.
     *
     * @param dbAnchor anchor to increment
     */
    public void incrementHiddenAnchor(GlsAnchorData dbAnchor) throws FlxException;


}
