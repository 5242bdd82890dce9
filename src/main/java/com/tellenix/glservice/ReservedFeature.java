/*
 * Holds a feature with its reserved count, a pending count that starts at zero, and a reservation
 * version, and orders these records by feature name, then version, then expiry, with a missing
 * expiry sorting before any set one.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

import java.util.Objects;

/**
 * A feature together with its reserved count and reservation version.
 */
class ReservedFeature implements Comparable<ReservedFeature> {
    GlsFeature feature;
    long reservedCount;
    private long pendingCount;
    private String reservationVersion;

    public ReservedFeature(GlsFeature feature, long reservedCount, String resVersion) {
        this.feature = feature;
        this.reservedCount = reservedCount;
        this.pendingCount = 0L;
        this.reservationVersion = resVersion;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects hash alike;
        // reservationVersion is left out of both.
        return Objects.hash(feature, reservedCount, pendingCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReservedFeature)) {
            return false;
        }
        final ReservedFeature other = (ReservedFeature) obj;
        return Objects.equals(this.feature, other.feature)
                        && Objects.equals(this.reservedCount, other.reservedCount)
                        && Objects.equals(this.pendingCount, other.pendingCount);
    }

    /**
     * Orders by feature name, then version, then expiry.
     * @param gfc
     * @return 
     */
    @Override
    public int compareTo(ReservedFeature gfc) {
        // compareTo looks only at name, version and expiry, so two records can compare as 0 while
        // equals is false, e.g. features sharing name, version and expiry but with different
        // reserved counts.
        int res = feature.getFeatureName().compareTo(gfc.feature.getFeatureName());  // feature name
        if (res == 0) {
            res = Feature.compareVersions(feature.getFeatureVersion(), gfc.feature.getFeatureVersion());
            if (res == 0) {
                if (feature.getExpiry() == null) {
                    // no expiry sorts first; two without expiry are equal
                    res = gfc.feature.getExpiry() == null ? 0 : -1;
                } else if (gfc.feature.getExpiry() == null) {
                    // Only the other record lacks an expiry here, so this record sorts after it.
                    res = 1;
                } else {
                    res = feature.getExpiry().compareTo(gfc.feature.getExpiry());
                }
            }
        }
        return res;
    }
}
