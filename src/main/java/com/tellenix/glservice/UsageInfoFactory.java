package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;

/**
 * Builds MinimalUsageInfo instances from usages, adjusted to the request's selectors.
 */
public class UsageInfoFactory {
  static MinimalUsageInfo toUsageInfo(GlsUsage usage, LicenseRequest licenseRequest) {
    MinimalUsageInfo minUsageInformation = new UsageInfoImpl(usage);
    minUsageInformation.selectorAdjust(licenseRequest);
    return minUsageInformation;
  }
}
