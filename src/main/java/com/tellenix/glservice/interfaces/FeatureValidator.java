package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;

/**
 * Checks the features of a capability response before they are stored for an instance.
 */
public interface FeatureValidator {

    /**
     * Check the features of the response.
     *
     * @param instance the server instance
     * @param response the capability response
     * @param currentTime the time of the check
     * @throws FlxException if a feature is not valid for the instance
     */
    void validate(GlsServerInstance instance, CapabilityResponseRecord response, Timestamp currentTime)
            throws FlxException;
}
