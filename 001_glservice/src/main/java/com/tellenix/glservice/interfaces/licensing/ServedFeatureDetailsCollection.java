package com.tellenix.glservice.interfaces.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

/**
 * Collects used counts and limits of served features.
 */
public interface ServedFeatureDetailsCollection {
    void addEntry(FeatureEntry entry, long used, long limit);

    void addFeatureDetail(GlsFeature feature, long used, long limit, Timestamp vendorTime);

    void addFeatureTime(GlsFeature feature, Timestamp vendorTime);

    boolean isComplete();

    boolean hasOverflow();
}
