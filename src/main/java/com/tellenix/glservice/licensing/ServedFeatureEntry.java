package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;

/**
 * A served feature with the counts used and reserved from it and its expiration; two entries of
 * the same feature are equal, so that the counts of a feature add up in one entry.
 */
class ServedFeatureEntry {

    private final GlsFeature feature;
    private long useCount;
    private long reservedCount;
    private Timestamp expiration;

    ServedFeatureEntry(GlsFeature feature, long useCount, long reservedCount) {
        this.feature = feature;
        this.useCount = useCount;
        this.reservedCount = reservedCount;
    }

    public GlsFeature getFeature() {
        return feature;
    }

    public long getUseCount() {
        return useCount;
    }

    public void updateUseCount(long byCount) {
        useCount += byCount;
    }

    public void updateReservedCount(long byCount) {
        reservedCount += byCount;
    }

    public void setExpiration(Timestamp expiration) {
        this.expiration = expiration;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServedFeatureEntry && Objects.equals(feature, ((ServedFeatureEntry) obj).feature);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(feature);
    }

    @Override
    public String toString() {
        return feature.getFeatureName() + " " + feature.getFeatureVersion() + " used " + useCount
                + " reserved " + reservedCount + " expires " + expiration;
    }
}
