package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.signer.SignerException;

/**
 * Interface for a capability request context factory.
 * <p>
 * This interface provides methods to construct a capability request context from different inputs, 
 * such as an existing capability request, an access request, or a preview request.
 * </p> 
 */
public interface CapabilityRequestFactory {
    
    /**
     * Constructs a new capability request context from an existing capability request record.
     *
     * @param instance The GLS server instance associated with the request.
     * @param existingCapabilityRequest The capability request record used as input.
     * @return A new request context constructed from the given record.
     */
    RequestContext buildFromRecord(GlsServerInstance instance, CapabilityRequestRecord existingCapabilityRequest);

    /**
     * Constructs a new capability request context from an access request.
     *
     * @param instance The GLS server instance associated with the request.
     * @param builder The capability request builder used for constructing the request.
     * @param bean The access request containing the input data.
     * @return A new request context constructed from the given access request.
     * @throws SignerException If signing the request fails.
     */
    RequestContext buildFromAccessRequest(GlsServerInstance instance, CapabilityRequestBuilderBean builder, AccessRequest bean) throws SignerException;

    /**
     * Constructs a new capability request context from a preview request.
     *
     * @param instance The GLS server instance associated with the request.
     * @param builder The capability request builder used for constructing the request.
     * @param config The synchronization configuration.
     * @param previewRequest The preview request used as input.
     * @return A new request context constructed from the given preview request.
     * @throws SignerException If signing the request fails.
     */
    RequestContext buildFromPreview(GlsServerInstance instance, CapabilityRequestBuilderBean builder, SyncConfig config, PreviewRequest previewRequest) throws SignerException;
}
