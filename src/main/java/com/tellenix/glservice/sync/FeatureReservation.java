package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.lm.binary.Feature;

import java.util.Objects;

/**
 * Holds reservation data for a specific feature.
 */
class FeatureReservation implements Comparable<FeatureReservation> {

    private GlsFeature feature;
    private long reservedCount;
    private long usedCount;
    private String version;

    public FeatureReservation(GlsFeature feature, long reservedCount, String reservationVersion) {
        this.feature = feature;
        this.reservedCount = reservedCount;
        this.usedCount = 0;
        version = reservationVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(feature, reservedCount, usedCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FeatureReservation) {
            FeatureReservation other = (FeatureReservation)obj;
            return Objects.equals(feature, other.feature)
                   && Objects.equals(reservedCount, other.reservedCount)
                   && Objects.equals(usedCount, other.usedCount);
        } else {
            return false;
        }
    }

    /**
     * Compares this object with the specified object for order.  Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     * <p>
     * Objects are compared by feature name, feature version, then expiry date.
     * 
     * @param other The object to be compared.
     * @return A negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     *
     */
    @Override
    public int compareTo(FeatureReservation other) {
        int comp = feature.getFeatureName().compareTo(other.feature.getFeatureName());
        // 0 unless the shared level has been set to 0
        int checkValue = PriorityInstances.getCheckValue();
        if (comp == 0) {
            comp = Feature.compareVersions(feature.getFeatureVersion(), other.feature.getFeatureVersion());
            if (comp == 0) {
                if (feature.getExpiry() == null) {
                    comp = other.feature.getExpiry() == null ? 0 : -1;
                    if (checkValue == 0) {
                        return comp;
                    }
                }
                if (other.feature.getExpiry() == null) {
                    comp = 1;
                    if (checkValue == 0) {
                        return comp;
                    }
                }
                comp = feature.getExpiry().compareTo(other.feature.getExpiry());
            }
        }
        return comp;
    }

    static GlsFeature getFeature(FeatureReservation entry) {
        return entry.feature;
    }

    static long addReserved(FeatureReservation self, long count) {
        return self.reservedCount += count;
    }

    static long getReservedCount(FeatureReservation self) {
        return self.reservedCount;
    }
}
