package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

/**
 * This class is used to represent the usage of a feature: its feature ID and used count.
 */
public class MeteredUsageSummary extends Record.PropertyMap {
    /**
     * Constructs a new instance.
     * 
     * @param featureId  Feature ID
     * @param usedCount  Used Count value.
     */
    public MeteredUsageSummary(String featureId, long usedCount) {
        // Both values are written straight into this property map.
        setFeatureId(featureId);
        setUsedCount(usedCount);
    }

    /**
     * Construct object from a {@link Record.PropertyMap}
     *
     * @param map   {@link Record.PropertyMap}
     */
    protected MeteredUsageSummary(Record.PropertyMap map) {
        // Wraps an existing map; no default feature ID or count is applied.
        super(map);
    }

    /**
     * Get the Used Count.
     *
     * @return Used Count value.
     */
    public long getUsedCount() {
        return getLongValue(SharedConstants.PropName.USED_COUNT);
    }

    /**
     * Set the Used Count.
     *
     * @param usedCount  Used Count value.
     */
    public void setUsedCount(long usedCount) {
        setLongValue(SharedConstants.PropName.USED_COUNT, usedCount);

    }

    /**
     * Get the Feature ID.
     *
     * @return Feature ID.
     */
    public String getFeatureId() {
        // Returns null when the map has no feature ID.
        return getStringValueOrNull(SharedConstants.PropName.FEATURE_ID);
    }

    /**
     * Set the Feature ID.
     *
     * @param featureId  Feature ID.
     */
    public void setFeatureId(String featureId) {
        setStringValue(SharedConstants.PropName.FEATURE_ID, featureId);
    }
}
