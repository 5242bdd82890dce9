/*
 * Factory that returns a new, independent capability request builder for each call, passing the
 * signer, vendor and update time through unchanged.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilder;
import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.lm.signer.Signer;

public class CapabilityRequestBuilderBeanImplementation implements CapabilityRequestBuilderBean {

    @Override
    public CapabilityRequestBuilder createBuilder(Signer signer, String vendor, long lastUpdateTime) {
        return new CapabilityRequestBuilderBeanImplementation$CapabilityRequestBuilderImplementation(signer, vendor, lastUpdateTime);
    }

}
