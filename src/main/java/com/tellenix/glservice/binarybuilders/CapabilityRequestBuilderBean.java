/*
 * Creates a capability request builder from a signer, an operation name and a request limit.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.signer.Signer;

public interface CapabilityRequestBuilderBean {

    CapabilityRequestBuilder createBuilder(Signer signer, String operation, long requestLimit);

}
