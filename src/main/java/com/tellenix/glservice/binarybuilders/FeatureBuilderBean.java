/*
 * Starts feature builders from name, version, issuer, expiry and quantity. There are standard and
 * legacy variants, each taking the expiry as a String or a Date, and each variant may throw
 * ParseException or SignerException.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.signer.SignerException;

import java.util.Date;

public interface FeatureBuilderBean {

    FeatureBuilder createFeature(String name, String version, String issuer, String expiry, long quantity) throws ParseException, SignerException;

    FeatureBuilder createFeature(String name, String version, String issuer, Date expiry, long quantity) throws ParseException, SignerException;

    /**
     * The legacy variants mirror the standard pair: the String expiry form here, and the Date form
     * in createLegacyFeatureDated.
     */
    FeatureBuilder createLegacyFeature(String name, String version, String issuer, String expiry, long quantity) throws ParseException, SignerException;

    FeatureBuilder createLegacyFeatureDated(String name, String version, String issuer, Date expiry, long quantity) throws ParseException, SignerException;
}
