/*
 * Factory that creates a feature builder for a given feature name and version.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsFeatureBuilderBean {
	  public GlsFeatureBuilder createBuilder(String featureName, String featureVersion);
}
