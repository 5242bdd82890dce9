package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;

/**
 * Service interface for processing server capability requests.
 */
public interface CapabilityService {

    /**
     * Generate capabilities for default capability request.
     *
     * @param instance server instance
     * @return capability response
     */
    CapabilityResponseRecord getCapabilities(GlsServerInstance instance) throws FlxException;

    /**
     * Generate capabilities for default capability request with options.
     *
     * @param instance server instance
     * @param options request options
     * @return capability response
     */
    CapabilityResponseRecord getCapabilitiesWithOptions(GlsServerInstance instance, RequestOptions options)
            throws FlxException;

    /**
     * Generate capabilities for target request.
     *
     * @param instance server instance
     * @param request capability request record
     * @return capability response
     */
    CapabilityResponseRecord getCapabilitiesForRequest(GlsServerInstance instance, CapabilityRequestRecord request)
            throws FlxException;

    /**
     * Generate capabilities for target request with options.
     *
     * @param instance server instance
     * @param request capability request record
     * @param options request options
     * @return capability response
     */
    CapabilityResponseRecord getCapabilitiesForRequestWithOptions(GlsServerInstance instance, CapabilityRequestRecord request,
            RequestOptions options) throws FlxException;
}
