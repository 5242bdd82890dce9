/*
 * Declares a chained builder for license Feature records. It covers host ids, server host ids,
 * identifiers, notice, vendor string, flags, an overdraft pool and dates. build may throw
 * FlxException.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;

import java.util.Date;

public interface FeatureBuilder {

    /**
     * Client host ids can be given untyped or with an explicit HostIdType.
     */
    FeatureBuilder addHostId(String id);

    FeatureBuilder addHostId(HostIdType type, String id);

    /**
     * Server host ids are added separately from client host ids, either as a HostId or as a
     * string.
     */
    FeatureBuilder addServerHostId(HostId sid);

    FeatureBuilder addServerHostId(String id);

    FeatureBuilder setFeatureId(String val);

    FeatureBuilder setNotice(String val);

    FeatureBuilder setVendorString(String val);

    FeatureBuilder setUndoInterval(int val);

    FeatureBuilder setReusable(boolean val);

    FeatureBuilder setSerialNumber(String val);

    /**
     * Issued, start and entitlement expiration dates each accept either a String or a Date.
     */
    FeatureBuilder setIssuedDate(String val);

    FeatureBuilder setIssuer(String val);

    FeatureBuilder setIssuedDate(Date val);

    FeatureBuilder setOverdraft(long pool);

    FeatureBuilder setStartDate(String val);

    FeatureBuilder setStartDate(Date val);

    FeatureBuilder setEntitlementExpiration(String val);

    FeatureBuilder setEntitlementExpiration(Date val);

    Feature build() throws FlxException;
}
