package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;

import java.util.Date;

public interface FeatureBuilder {

    FeatureBuilder withName(String name);

    FeatureBuilder withHostId(HostIdType idtype, String hostId);

    FeatureBuilder withHostId(HostId hostId);

    FeatureBuilder withVersion(String version);

    FeatureBuilder withIssuer(String issuer);

    FeatureBuilder withVendorString(String vendorString);

    FeatureBuilder withNote(String note);

    FeatureBuilder withCount(int count);

    FeatureBuilder withOverage(boolean overage);

    FeatureBuilder withSharedSecret(String sharedSecret);

    FeatureBuilder withLocale(String locale);

    FeatureBuilder withCustomer(String customer);

    FeatureBuilder withStartDate(Date renewFrom);

    FeatureBuilder withQuantity(long quantity);

    FeatureBuilder withTag(String tag);

    FeatureBuilder withEndDate(Date renewTo);

    FeatureBuilder withDescription(String description);

    FeatureBuilder withExpiryDate(Date date);

    Feature buildFeature() throws FlxException;
}
