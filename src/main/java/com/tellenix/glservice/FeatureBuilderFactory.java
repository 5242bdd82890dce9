/*
 * Starts FeatureBuilder instances from vendor, feature, version, expiration and count, in four
 * variants. The expiration comes either as a String or as a Date, and each of these has an Alt
 * counterpart with the same parameter types. All four may throw Record.ParseException or
 * SignerException instead of returning a builder.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.signer.SignerException;

import java.util.Date;

public interface FeatureBuilderFactory {
    /**
     * count is declared long here, while FeatureBuilder.withCount takes an int.
     */
    FeatureBuilder createFeatureWithStringDate(
            final String vendor,
            final String featureId,
            final String version,
            final String expirationDate,
            final long count
        ) throws ParseException, SignerException;
    FeatureBuilder createFeatureWithDate(
            final String vendor,
            final String featureId,
            final String version,
            final Date expirationDate,
            final long count
        ) throws ParseException, SignerException;
    
    FeatureBuilder createFeatureWithStringDateAlt(
            final String vendorName,
            final String featureName,
            final String version,
            final String expirationDate,
            final long count
        ) throws ParseException, SignerException;
    
    FeatureBuilder createFeatureWithDateAlt(
            final String vendorName,
            final String featureName,
            final String version,
            final Date expirationDate,
            final long count
        ) throws ParseException, SignerException;
    
}
