package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.CapabilityResponseBuilder;
import com.tellenix.glservice.binarybuilders.CapabilityResponseBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

/**
 * Creates capability response builders, and the response of a server instance to a capability
 * request: sent from the instance to the requesting device, under the request's correlation id.
 */
public class CapabilityResponseBuilderBeanImplementation implements CapabilityResponseBuilderBean {

    @Override
    public CapabilityResponseBuilder create(int interval, Timestamp expiro) throws ParseException, SignerException {
        return new CapabilityResponseBuilderBeanImplementation$CapabilityResponseBuilderImplementation(interval, expiro);
    }

    @Override
    public CapabilityResponseRecord create(GlsServerInstance serverInstance, CapabilityRequestRecord request, Signer signer, Timestamp expiro) {
        try {
            CapabilityResponseBuilder builder = create(0, expiro).withSourceId(serverInstance.getServerInstanceId());
            HostId device = request.getSourceHostId();
            if (device != null) {
                builder.withTargetDevice(device);
            }
            CapabilityResponseRecord response = builder.build(signer);
            response.setCorrelationId(request.getCorrelationId());
            return response;
        } catch (FlxException e) {
            throw new IllegalStateException(e);
        }
    }
}
