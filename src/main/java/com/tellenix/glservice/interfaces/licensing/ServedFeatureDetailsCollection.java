/*
 * Declares a collector of used counts and limits for served features. It is fed by entry through
 * addCounts, or by GlsFeature with a vendor Timestamp through addUsage and addExpiration.
 * hasNoEntries and hasConcurrentUsage query what was gathered.
 */
package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

/**
 * Collects used counts and limits of served features.
 */
public interface ServedFeatureDetailsCollection {
    void addCounts(FeatureHolder entry, long used, long limit);

    void addUsage(GlsFeature feature, long used, long limit, Timestamp vendorTime);

    void addExpiration(GlsFeature feature, Timestamp vendorTime);

    boolean hasNoEntries();

    boolean hasConcurrentUsage();
}
