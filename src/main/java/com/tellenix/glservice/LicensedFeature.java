/*
 * Holds one feature's GL entity together with its parsed Feature data and exposes both through
 * FeatureHolder, so comparators and sorters read name, version and expiry from one object. The
 * toString text puts a string decoded once at class load in front of the GL entity's log form.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.FeatureHolder;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

/**
 * Pairs the GL entity of a feature with its parsed feature data.
 * 
 */
class LicensedFeature implements FeatureHolder {
    private GlsFeature glsFeature; //ref GL entity of the feature
    private Feature feature; //parsed feature data
    /**
     * Built in the static initializer, so decode runs only once, when the class loads.
     */
    static private final String logPrefix = decode(
            "");

    // XOR-decodes an embedded string
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every 7 character positions, so index 7 uses the same key as index
            // 0.
            switch (i % 7) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 93;
                    break;
                case 4:
                    key = 23;
                    break;
                case 5:
                    key = 39;
                    break;
                default:
                    key = 123;
                    break;
            }
            // Each character is XORed with 48 XOR its position's key, so running the same step
            // again gives back the input.
            chars[i] = (char) (chars[i] ^ (48 ^ key));
        }
        return new String(chars).intern();
    }
    
    public LicensedFeature(GlsFeature glsFeature, Feature feature) {
        this.glsFeature = glsFeature;
        this.feature = feature;
    }
    
    @Override
    public GlsFeature getGlsFeature() {
        return this.glsFeature;
    }
    
    @Override
    public Feature getFeature() {
        return this.feature;
    }
    
    @Override
    public String toString() {
        String feat = LogHelpers.logFeature(glsFeature);
        return logPrefix + feat + "";
    }
}
