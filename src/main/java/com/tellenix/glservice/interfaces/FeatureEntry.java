/*
 * Pairs a feature name with the FeatureDetails describing that feature.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.types.FeatureDetails;

public interface FeatureEntry {
	
  public String getName();
  public FeatureDetails getDetails();
}
