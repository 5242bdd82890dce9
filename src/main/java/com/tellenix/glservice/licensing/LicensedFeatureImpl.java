/*
 * Pairs a persisted feature record with its binary feature description and renders it for logs as
 * a fixed prefix followed by the formatter's text for the record.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.binary.Feature;

class LicensedFeatureImpl implements FeatureHolder
{
    /**
     * Set once by the constructor; nothing shown here reassigns them.
     */
    private GlsFeature glsFeature;
    private Feature    feature;

    public LicensedFeatureImpl(GlsFeature glsFeature,
        Feature feature)
    {
        this.glsFeature = glsFeature;
        this.feature = feature;
    }

    @Override
    public GlsFeature getGlsFeature()
    {
        return glsFeature;
    }

    @Override
    public Feature getFeature()
    {
        return feature;
    }

    @Override
    public String toString()
    {
        return (prefix + LogFormatter
            .format(glsFeature) + "");
    }

    private static final String prefix;

    /**
     * Builds the prefix once at class load by XORing each char of a literal with 34 XOR a key
     * chosen by its index mod 7, so the key sequence repeats every seven chars.
     */
    static
    {
        char[] chars = "".toCharArray();
        char k;

        for (int i = 0; i < chars.length; ++i)
        {
            switch (i % 7)
            {
                case 0:
                    k = '.';
                    break;
                case 1:
                    k = '{';
                    break;
                case 2:
                    k = 31;
                    break;
                case 3:
                    k = 'l';
                    break;
                case 4:
                    k = 'E';
                    break;
                case 5:
                    k = '\"';
                    break;
                default:
                    k = 48;
            }

            chars[i] = (char) (chars[i] ^ (34 ^ k));
        }

        prefix = new String(chars).intern();
    }
}
