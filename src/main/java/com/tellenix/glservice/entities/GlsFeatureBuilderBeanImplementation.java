/*
 * Exposes feature building as a bean: each createBuilder call returns a new Builder for the given
 * feature name and version.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilderBean;

public class GlsFeatureBuilderBeanImplementation implements GlsFeatureBuilderBean {

	@Override
	public GlsFeatureBuilder createBuilder(String featureName, String featureVersion) {
		return new Builder(featureName, featureVersion);
	} 
	
}
