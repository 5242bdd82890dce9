/*
 * Copies a FeatureInfo's name, version, long count and partial flag into a new FeatureRequest2.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.FeatureInfo;

class FeatureParamConverter {

	static FeatureRequest2 toFeatureParam(FeatureInfo feature) {
		return new FeatureRequest2(
				feature.getName(), feature.getVersion(),
				feature.getLongCount(),
				feature.getPartial());
	}

}
