package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.PropName;

import java.util.Calendar;
import java.util.Date;

/**
 * A feature as a server serves it to a client: a {@code SERVED_LICENSE} struct of a capability
 * response.
 * <p>
 * A served feature made from a license feature carries that feature, as it was issued, in a
 * nested {@code LICENSE} struct (so that {@link FeatureRecord#isFeatureSignatureValid(Feature)}
 * checks the issuer's signature), and at its top level the terms of this serving: the feature's
 * type, name, vendor, version, feature id, expiration and count, which the server then sets to
 * what it grants, plus the maximum count the client may reach.
 * <p>
 * The expiration of a serving may be an exact time ({@link #setExpiration(Timestamp)}), held as
 * a timestamp struct under {@code EXPIRATION} as {@link FeatureSync} holds it;
 * {@link #getExpirationDate()} shows such a time as the date text that {@link Feature} uses.
 */
public class ServedFeature extends Feature {

    /**
     * Indexed by Calendar.MONTH, which is zero-based: January is 0.
     */
    private static final String[] MONTH_NAMES = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

    /**
     * Serves the given license feature. The feature is kept, as it is, in the nested
     * {@code LICENSE} struct; its type, name, vendor, version, feature id, expiration and count
     * are copied to the top level. The renew interval and the maximum count are left for the
     * caller to set.
     *
     * @param feature the license feature being served
     */
    public ServedFeature(Feature feature) {
        setStructValue(PropName.LICENSE, feature);
        setType(feature.getType());
        setName(feature.getName());
        setVendorName(feature.getVendorName());
        setVersion(feature.getVersion());
        if (feature.getFeatureId().length() > 0) {
            setFeatureId(feature.getFeatureId());
        }
        if (feature.haveValue(PropName.EXPIRATION)) {
            setExpirationDate(feature.getExpirationDate());
        }
        if (feature.isUncappedCount()) {
            setUncappedCount();
        }
        else {
            // A feature with no count reads as 0 and is served uncounted.
            setCount(feature.getLongCount());
        }
    }

    /**
     * Wraps a {@code SERVED_LICENSE} struct read from a message; both read and write the same
     * values.
     *
     * @param map the struct
     */
    protected ServedFeature(Record.PropertyMap map) {
        super(map);
    }

    /**
     * Sets the exact time at which this serving expires, replacing any expiration date.
     *
     * @param expiration expiration time; {@code null} removes the expiration
     */
    public void setExpiration(Timestamp expiration) {
        setTimestampValue(PropName.EXPIRATION, expiration);
    }

    /**
     * Gets the expiration date of this serving. An exact expiration time is shown as the day it
     * falls on, in the local time zone, like {@code "31-dec-2025"}, or {@code "permanent"}.
     *
     * @return expiration date, or "" when there is none
     */
    @Override
    public String getExpirationDate() {
        String text = getStringValueOrNull(PropName.EXPIRATION);
        if (text != null) {
            return text;
        }
        Timestamp expiration = getTimestampValue(PropName.EXPIRATION);
        if (expiration == null) {
            return "";
        }
        Date date = expiration.toDate();
        if (date == null) {
            return "permanent";
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.DAY_OF_MONTH) + "-" + MONTH_NAMES[day.get(Calendar.MONTH)] + "-" + day.get(Calendar.YEAR);
    }

    /**
     * Sets the largest count the client may hold of this feature.
     *
     * @param maxCount maximum count, within the int range
     *
     * @throws IllegalArgumentException If the count is out of integer limits.
     */
    public void setMaxCount(long maxCount) {
        if (maxCount < Integer.MIN_VALUE || maxCount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Maximum count too large for 32-bit value: " + maxCount);
        }
        setIntValue(PropName.MAX_COUNT, (int) maxCount);
    }
}
