/*
 * Maps features between the binary Feature and FeatureSync forms and the persistent GlsFeature,
 * tied to a server instance where one is persisted. Every conversion is declared to throw
 * FlxException.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Nonnull;

public interface FeatureMapper {

  @Nonnull Feature glsFeatureToFeature(GlsFeature feature) throws
      FlxException;

  GlsFeature toGlsFeature(GlsServerInstance server, Feature feature,
      Timestamp stamp) throws FlxException;

  GlsFeature toGlsFeature(GlsServerInstance server, FeatureSync rep)
      throws FlxException;
}
