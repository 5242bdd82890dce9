package com.tellenix.glservice.builders;

import com.tellenix.glservice.FeatureBuilderImpl;
import com.tellenix.glservice.binarybuilders.FeatureBuilder;
import com.tellenix.glservice.binarybuilders.FeatureBuilderBean;
import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.signer.SignerException;

import java.util.Date;

/**
 * Creates feature builders: INCREMENT features, or FEATURE lines for the legacy calls. The issuer
 * is the feature's vendor name and the expiry its expiration date. Also holds the static flag that
 * the other binary builders read.
 */
public class FeatureBuilderBeanImplementation implements FeatureBuilderBean {

    /** Shared flag of the binary builders; off until set. */
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isNotInitialized() {
        return !initialized;
    }

    public static void setInitialized(boolean initialized) {
        FeatureBuilderBeanImplementation.initialized = initialized;
    }

    @Override
    public FeatureBuilder createFeature(String name, String version, String issuer, String expiry, long quantity) throws ParseException, SignerException {
        return new FeatureBuilderImpl(Feature.Type.IncrementType, name, version, issuer, expiry, quantity, false);
    }

    @Override
    public FeatureBuilder createFeature(String name, String version, String issuer, Date expiry, long quantity) throws ParseException, SignerException {
        return createFeature(name, version, issuer, DateConversions.toExpirationDate(expiry), quantity);
    }

    @Override
    public FeatureBuilder createLegacyFeature(String name, String version, String issuer, String expiry, long quantity) throws ParseException, SignerException {
        return new FeatureBuilderImpl(Feature.Type.FeatureType, name, version, issuer, expiry, quantity, false);
    }

    @Override
    public FeatureBuilder createLegacyFeatureDated(String name, String version, String issuer, Date expiry, long quantity) throws ParseException, SignerException {
        return createLegacyFeature(name, version, issuer, DateConversions.toExpirationDate(expiry), quantity);
    }
}
