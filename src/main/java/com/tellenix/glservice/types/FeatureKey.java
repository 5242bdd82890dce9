package com.tellenix.glservice.types;

import java.util.Objects;

/**
 * The name and version of a feature, used as a map key to group slices, usages, counts and
 * reservation entries of one feature. Two keys are equal when name and version are.
 */
public class FeatureKey {

    public final String fName;
    public final String fVersion;

    public FeatureKey(String fName, String fVersion) {
        this.fName = fName;
        this.fVersion = fVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fName, fVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FeatureKey) {
            FeatureKey other = (FeatureKey) obj;
            return Objects.equals(fName, other.fName) && Objects.equals(fVersion, other.fVersion);
        }
        return false;
    }
}
