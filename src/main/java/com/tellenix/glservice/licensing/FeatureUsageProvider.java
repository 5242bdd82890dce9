/*
 * Declares a contract for turning feature usage into license data: finding the served features for
 * a licensing outcome from the relevant usages and max counts, converting usages into FeatureEntry
 * availability, and optionally deriving available licenses from minimal usage headers.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.exceptions.LicensingException;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.lm.binary.ServedFeature;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface FeatureUsageProvider {
    List<ServedFeature> findServedFeatures(LicensingOutcome request, List<? extends GlsUsage> relevantUsages, Map<String, Long> maxCounts) throws LicensingException;

    List<FeatureEntry> toLicenseAvailability(final List<GlsUsage> usages);

    Optional<List<FeatureEntry>> getAvailableLicenses(List<MinimalUsageInfo> headers);
}
