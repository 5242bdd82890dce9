/*
 * Declares a chained builder for capability response records: features, target device, server
 * name, renew interval and source id. It has two terminal build methods that differ in where the
 * signer comes from and in which exceptions they declare.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

public interface CapabilityResponseBuilder {

    // setters for attributes
    CapabilityResponseBuilder withFeature(Feature f);

    CapabilityResponseBuilder withFeatures(Feature[] features);

    CapabilityResponseBuilder withTargetDevice(HostId targetDevice);

    CapabilityResponseBuilder withServerName(String hostName);

    CapabilityResponseBuilder withRenewInterval(int interval);

    CapabilityResponseBuilder withSourceId(String sourceId);

    /**
     * Same as the one-argument form, but the caller states the HostIdType of the source id.
     */
    CapabilityResponseBuilder withSourceId(HostIdType idType, String sourceId);

    /**
     * Takes the Signer as an argument and declares only FlxException. The no-argument build below
     * declares ParseException and SignerException instead.
     */
    CapabilityResponseRecord build(Signer signer) throws FlxException;

    CapabilityResponseRecord build() throws ParseException, SignerException;
}
