package com.tellenix.lm.binary;

import java.util.Objects;

/**
 * Feature information data structure.
 */
public class FeatureInfo {

    /**
     * Name of the feature.
     */
    private String name;

    /**
     * Feature version.
     */
    private String version;

    /**
     * Allowed count.
     */
    private long count;

    /**
     * Following is true if count information is partial.
     */
    private boolean partial; 

    /**
     * Constructor.
     *
     * @param featureName Feature name.
     * @param version Feature version.
     * @param count Feature count.
     */
    public FeatureInfo(String featureName, String version, long count) {
        this.name= featureName;
        this.version= version;
        this.count = count;
        this.partial = false;
    }

    /**
     * The cast picks the long constructor. Without it, this call would resolve to itself.
     */
    public FeatureInfo(String featureName, String version, int count) {
        this(featureName, version, (long)count);
    }

    
    /**
     * Gets the count as an int.
     * It's deprecated, use getLongCount instead.
     * 
     * @return The count.
     * 
     * @throws IllegalArgumentException If the feature count is out of integer limits.
     */
    @Deprecated
    public int getCount() {
        // Counts outside the int range, such as 3,000,000,000, throw instead of being truncated.
        if (count >= Integer.MIN_VALUE && count <= Integer.MAX_VALUE) {
            return (int) count;
        }
        throw new IllegalArgumentException("Feature count to large for 32-bit value: " + count);
    }

    /**
     * Gets the count.
     *
     * @return The count.
     */
    public long getLongCount() {
        return count;
    }

    /**
     * Sets the count for this instance.
     *
     * @param count The count to set.
     */
    public void setCount(long count) {
        this.count= count;
    }

    /**
     * Widens to the long setter. The cast avoids calling this overload again.
     */
    public void setCount(int count) {
        setCount((long) count);
    }
        
    /**
     * Gets the feature name for this instance.
     *
     * @return The feature name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the feature name for this instance.
     *
     * @param name The feature name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the feature version for this instance.
     *
     * @return The feature version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the feature version for this instance.
     *
     * @param version The feature version to set.
     */
    public void setVersion(String version) {
        this.version= version;
    }

    /**
     * Gets the partial indiciator for this instance.
     *
     * @return True if the count information is only partial.
     */
    public boolean getPartial() {
        return partial;
    }

    /**
     * Sets the partial indicator for this instance.
     *
     * @param partial The partial indicator to use for this instance.
     */
    public void setPartial(boolean partial) {
        this.partial= partial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureInfo that = (FeatureInfo) o;
        // Compares name and version with Objects.equals, so null fields on either instance are
        // accepted.
        return count == that.count &&
                partial == that.partial &&
                Objects.equals(name, that.name) &&
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, and tolerates nulls.
        return Objects.hash(name, version, count, partial);
    }

    @Override
    public String toString() {
        return "FeatureInfo{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", count=" + count +
                ", partial=" + partial +
                '}';
    }
}
