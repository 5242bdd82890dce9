package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;

/**
 * Usage of a metered feature, carried in a {@link ClientSync} as a {@code METERED_FEATURE}
 * struct: the feature's name, version and id, the count used, and when it was last consumed and
 * last updated.
 */
public class MeteredFeature extends Record.PropertyMap {

    /**
     * Creates the usage of a metered feature.
     *
     * @param name    product identifying name
     * @param version product version
     * @param count   count used
     */
    public MeteredFeature(String name, String version, long count) {
        setStringValue(PropName.LICENSE_NAME, name);
        setStringValue(PropName.LICENSE_VERSION, version);
        setLongValue(PropName.USED_COUNT, count);
    }

    /**
     * Wraps a {@code METERED_FEATURE} struct; both read and write the same values.
     *
     * @param map the struct
     */
    protected MeteredFeature(Record.PropertyMap map) {
        super(map);
    }

    /**
     * Returns the product identifying name.
     *
     * @return name, "" when none is stored
     */
    public String getName() {
        return getStringValue(PropName.LICENSE_NAME);
    }

    /**
     * Returns the product version.
     *
     * @return version, "" when none is stored
     */
    public String getVersion() {
        return getStringValue(PropName.LICENSE_VERSION);
    }

    /**
     * Returns the count used.
     *
     * @return count used, 0 when none is stored
     */
    public long getCount() {
        return getLongValue(PropName.USED_COUNT);
    }

    /**
     * Sets the feature id.
     *
     * @param featureId feature id; {@code null} removes it
     */
    public void setFeatureId(String featureId) {
        setStringValue(PropName.FEATURE_ID, featureId);
    }

    /**
     * Sets when the feature was last consumed.
     *
     * @param lastConsumedTime time of the last consumption; {@code null} removes it
     */
    public void setLastConsumedTime(Timestamp lastConsumedTime) {
        setTimestampValue(PropName.LAST_CONSUMED_TIME, lastConsumedTime);
    }

    /**
     * Sets when the usage was last updated.
     *
     * @param lastUpdateTime time of the last update; {@code null} removes it
     */
    public void setLastUpdateTime(Timestamp lastUpdateTime) {
        setTimestampValue(PropName.LAST_UPDATE_TIME, lastUpdateTime);
    }
}
