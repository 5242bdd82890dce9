package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.FeatureSupportBase;

/**
 * Declares no members of its own, so implementing it means implementing FeatureSupportBase.
 */
public interface FeatureSupport extends FeatureSupportBase {
  
}
