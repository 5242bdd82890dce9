package com.tellenix.glservice.licensing;

import com.tellenix.lm.binary.FeatureInfo;

/**
 * Creates FeatureEntry objects from FeatureInfo.
 */
class FeatureRecordFactory {

  /**
   * Creates an entry holding the name, version, count and partial flag of the feature.
   *
   * @param  featureInfo Feature details
   * @return Entry for given feature
   */
  static FeatureEntry create(final FeatureInfo featureInfo) {
    return new FeatureEntry(featureInfo.getName(),
      featureInfo.getVersion(),
      featureInfo.getLongCount(),
      featureInfo.getPartial());
  }
}
