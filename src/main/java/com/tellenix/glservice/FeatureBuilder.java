/*
 * Fluent contract for assembling a license Feature. The with-methods set name, vendor, version,
 * host id, count, dates, signature and other fields, and each returns a FeatureBuilder for
 * chaining. build yields the Feature. FeatureBuilderFactory hands out builders from vendor,
 * feature, version, expiration and count arguments.
 */
package com.tellenix.glservice;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;

import java.util.Date;

public interface FeatureBuilder {
     FeatureBuilder withName(String name);
     /**
      * The host id can be given as a type plus a string value here, or as a ready HostId through
      * withHostId.
      */
     FeatureBuilder withHostIdAndValue(HostIdType hostIdType, String hostId);
     FeatureBuilder withHostId(HostId hostId);
     FeatureBuilder withVendor(String vendor);
     FeatureBuilder withVersion(String version);
     FeatureBuilder withPlatform(String platform);
     FeatureBuilder withSerialNumber(String serialNumber);
     FeatureBuilder withCount(int count);
     FeatureBuilder withOverdraft(boolean overdraft);
     FeatureBuilder withSignature(String signature);
     FeatureBuilder withIssuer(String issuer);
     FeatureBuilder withNotice(String notice);
     FeatureBuilder withStartDate(Date startDate);
     FeatureBuilder withLimit(long limit);
     FeatureBuilder withSupplier(String supplier);
     FeatureBuilder withExpiryDate(Date expiryDate);
     FeatureBuilder withKey(String key);
     FeatureBuilder withEndDate(Date endDate);
     /**
      * build is the only step declared to throw FlxException; the setters declare no checked
      * exceptions.
      */
     Feature build() throws FlxException;
}
