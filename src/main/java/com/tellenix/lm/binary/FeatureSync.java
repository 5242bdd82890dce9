package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

/**
 * Minimal Feature data for synchronization.
 */
public class FeatureSync extends PropertyMap {

    /**
     * Constructor that only encapsulates minimal elements of a feature
     * within a license necessary to sync up the data.
     *
     * @param name          Product identifying name
     * @param version       Product version specifications
     * @param featureId     The feature id
     * @param count         Allowed license count
     * @param expiration    Expiration date
     */
    public FeatureSync(String name, String version, String featureId, long count, Timestamp expiration) {

        setName(name);
        setVersion(version);
        // A null feature id leaves FEATURE_ID unset instead of storing null.
        if (featureId != null) {
            setFeatureId(featureId);
        }
        // Unlike Feature.setCount, zero and negative counts are stored as given, with no UNCOUNTED
        // or COUNT_UNCAPPED flags.
        setCount(count);
        setExpiration(expiration);
    }

    /**
     * Constructor that only encapsulates minimal elements of a feature
     * within a license necessary to sync up the data.
     *
     * @param name          Product identifying name
     * @param version       Product version specifications
     * @param featureId     The feature id
     * @param count         Allowed license count
     * @param expiration    Expiration date
     */
    public FeatureSync(String name, String version, String featureId, int count, Timestamp expiration) {
        // The cast selects the long constructor. Without it, this call would resolve to itself.
        this(name, version, featureId, (long)count, expiration);
    }

    /**
     * Constructor wrapping an existing property map.
     *
     * @param map {@link com.tellenix.lm.binary.Record.PropertyMap}.
     */
    protected FeatureSync(PropertyMap map) {
        super(map);
    }


    /**
     * Gets the product-identifying name for this instance.
     *
     * @return Product-identifying name.
     */
    public String getName() {
        return getStringValue(PropName.LICENSE_NAME);
    }

    /**
     * Sets the product-identifying name for this instance.
     *
     * @param name Product-identifying name.
     */
    public void setName(String name) {
        setStringValue(PropName.LICENSE_NAME, name);
    }

    /**
     * Gets the version string for this instance.
     *
     * @return Version string.
     */
    public String getVersion() {
        return getStringValue(PropName.LICENSE_VERSION);
    }

    /**
     * Sets the version string for this instance.
     *
     * @param version Version string.
     */
    public void setVersion(String version) {
        setStringValue(PropName.LICENSE_VERSION, version);
    }

    /**
     * Gets the feature id for this instance.
     *
     * @return The feature id.
     */
    public String getFeatureId() {
        return getStringValue(PropName.FEATURE_ID);
    }

    /**
     * Sets the feature id for this instance.
     *
     * @param featureId The feature id.
     */
    public void setFeatureId(String featureId) {
        setStringValue(PropName.FEATURE_ID, featureId);
    }

    /**
     * Gets the feature count for this instance.  Deprecated.
     * Use getLongCount instead.
     *
     * @return Feature count, or 0.
     * 
     * @throws IllegalArgumentException If the feature count is out of integer limits.
     */
    @Deprecated
    public int getCount() {
        // Counts outside the int range throw instead of being truncated.
        long value = getLongCount();
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        throw new IllegalArgumentException("Feature count to large for 32-bit value: " + value);
    }

    /**
     * Gets the feature count for this instance.
     *
     * @return Feature count, or 0.
     */
    public long getLongCount() {
        return getLongValue(PropName.LICENSE_COUNT);
    }

    /**
     * Returns true if the count for this instance is uncounted.
     *
     * @return True if uncounted (count is zero).
     */
    public boolean isUncounted() {
        // Only a stored count of exactly zero counts as uncounted. Negative counts do not.
        return getLongCount() == 0;
    }
    /**
     * Sets the feature count for this instance.
     * The value of 0 means uncounted license.
     *
     * @param count Feature count.
     */
    public void setCount(long count) {
        setLongValue(PropName.LICENSE_COUNT, count);
    }
    
    
    public void setCount(int count) {
        // The cast selects the long setter and avoids calling this overload again.
        setCount((long)count);
    }

    /**
     * Gets the feature expiration date for this instance.
     *
     * @return Feature expiration date.
     */
    public Timestamp getExpiration() {
        return getTimestampValue(PropName.EXPIRATION);
    }

    /**
     * Sets the feature expiration date for this instance.
     *
     * @param expiration Feature expiration date.
     */
    public void setExpiration(Timestamp expiration) {
        // The expiration is held as a Timestamp here, while Feature keeps it as a string.
        setTimestampValue(PropName.EXPIRATION, expiration);
    }

}
