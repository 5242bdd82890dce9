package com.tellenix.glservice.interfaces.conversions;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Nonnull;

/**
 * The interface FeatureConversionBean provides methods for valid
 * conversions between GLS and License library feature representation. 
 */
public interface FeatureConversionBean {
    
    /**
     * Feature approximation. Copies data from persistent feature.
     *
     * @param sFeature the persistent feature
     * @return the binary feature
     * @throws FlxException the flx exception
     */
    @Nonnull
    public Feature glsFeatureToFeature (GlsFeature sFeature) throws FlxException;

    /**
     * Creates GlsFeature from feature.
     *
     * @param si the GLS server instance
     * @param f the feature
     * @param now the current timestamp
     * @return the gls feature
     * @throws FlxException the flx exception
     */
    public GlsFeature featureToGlsFeature(GlsServerInstance si, Feature f, Timestamp now) throws FlxException;

    /**
     * Updates GlsFeature with data from sync feature.
     *
     * @param si the GLS server instance
     * @param sf the feature sync
     * @return updated persistent feature
     * @throws FlxException the flx exception
     */
    public GlsFeature toFeature(GlsServerInstance si, FeatureSync sf) throws FlxException;

}
