package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.lm.binary.CapabilityResponseRecord;

/**
 * Perform response filtering before and after processing
 */
public interface ResponseFilter {
    /**
     * Filter the response before it is processed.
     *
     * @param record Response received to be filtered
     * @throws com.tellenix.glservice.exceptions.LicensingFault if the response is rejected
     */
    void prefilter(CapabilityResponseRecord record) throws LicensingFault;

    /**
     * Filter the response after it is processed.
     *
     * @param record Response to be filtered
     */
    void postfilter(CapabilityResponseRecord record);
}
