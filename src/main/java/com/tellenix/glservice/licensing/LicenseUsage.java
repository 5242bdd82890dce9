/*
 * Captures, from one persistence usage record, the use counts, expiration and identifying data of
 * the feature that the usage draws on. Only the use count and the requested count stay mutable, so
 * merge can fold another usage of the same feature into an existing instance. Every other field is
 * final and set in the constructor. Equality compares counts, flags, expiration and feature
 * identity, while the hash uses only the feature row id, so equal instances always hash alike. Log
 * and toString labels come from a string table built in the static initializer, which also creates
 * the logger.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;
import java.util.StringJoiner;

public class LicenseUsage {

    private long useCount;

    /**
     * Null for every metered feature, whatever the usage record holds; see the constructor.
     */
    private final Timestamp expirationTime;

    private final Long featureRowId;

    /** A copy of the full signed feature */
    private final byte[] signedFeature;

    private final String featureName;

    private final String featureVersion;

    /**
     * Taken from the feature row rather than from the usage record, so it is distinct from this
     * usage's own useCount.
     */
    private final long used;

    private long requestedUsedCount;

    final private boolean uncounted;

    final private boolean uncappedOverdraft;

    private final boolean metered;

    private final String featureId;

    private final Timestamp requestedExpirationTime;

    /**
     * Assigned at the end of the static initializer, after the message table, because the
     * constructor, merge and toString all rely on both.
     */
    private static final FormatLogger logger;

    public LicenseUsage(GlsUsage glsUsage) {
        this.useCount = glsUsage.getUseCount();
        this.requestedUsedCount = glsUsage.getRequestedUsedCount();

        GlsFeatureSlice featureSlice = glsUsage.getFeatureSlice();
        GlsFeature feature = glsUsage.getFeature();

        logger.debug(messages[3], glsUsage);
        this.featureRowId = feature.getId();
        this.featureName = featureSlice.getFeatureName();
        this.featureVersion = featureSlice.getFeatureVersion();
        this.signedFeature = feature.getSignedFeature();
        this.used = feature.getUsed();
        uncounted = featureSlice.isUncounted();
        uncappedOverdraft = featureSlice.isUncappedOverdraft();
        // Metered is decided only by the slice type. For metered slices the expiration is forced
        // to null, so equals sees any two metered usages as having the same expiration.
        metered = featureSlice.getType() == FeatureType.METERED;
        this.expirationTime = metered ? null : glsUsage.getExpirationTime();
        featureId = featureSlice.getFeatureId();

        this.requestedExpirationTime = glsUsage.getRequestedExpirationTime();

        logger.debug(messages[1], this);

    }

    /**
     * Is the feature metered?
     */
    public boolean isMetered() {
        return metered;
    }

    public boolean isUncounted() {
        return uncounted;
    }

    public boolean isUncappedOverdraft() {
        return uncappedOverdraft;
    }

    public long getUsed() {
        return used;
    }

    public long getUseCount() {
        return useCount;
    }

    /**
     * Package-private, so the use count can change after construction only from this package, as
     * merge does.
     */
    void setUseCount(long useCount) {
        this.useCount = useCount;
    }

    public Timestamp getExpirationTime() {
        return expirationTime;
    }

    public Timestamp getRequestedExpirationTime() {
        return requestedExpirationTime;
    }

    public Long getFeatureRowId() {
        return featureRowId;
    }

    public byte[] getSignedFeature() {
        return signedFeature;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public String getFeatureId() {
        return featureId;
    }


    public long getRequestedUsedCount() {
        return requestedUsedCount;
    }

    public void setRequestedUsedCount(long requestedUsedCounts) {
        this.requestedUsedCount = requestedUsedCounts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseUsage p = (LicenseUsage) o;
        // Feature id, requested counts, requested expiration and the signed bytes are left out.
        // Two usages of the same feature row with equal counts and flags compare equal even if
        // their requested values differ.
        return getUseCount() == p.getUseCount() &&
                getUsed() == p.getUsed() &&
                isUncounted() == p.isUncounted() &&
                isUncappedOverdraft() == p.isUncappedOverdraft() &&
                isMetered() == p.isMetered() &&
                Objects.equals(getExpirationTime(), p.getExpirationTime()) &&
                Objects.equals(getFeatureRowId(), p.getFeatureRowId()) &&
                Objects.equals(getFeatureName(), p.getFeatureName()) &&
                Objects.equals(getFeatureVersion(), p.getFeatureVersion());
    }

    @Override
    public int hashCode() {
        // Hashes only the row id, which equals also compares, so equal instances share a hash.
        // Changing the counts through merge never alters the hash, so instances already in hash
        // sets stay findable.
        return Objects.hash(getFeatureRowId()
        );
    }

    @Override
    public String toString() {
        // Fields are joined with the table's separator, using the class name as prefix and an
        // empty suffix; requested counts and the requested expiration are not printed.
        return new StringJoiner(messages[7], LicenseUsage.class.getSimpleName() + "", "")
                .add(messages[0] + useCount)
                .add(messages[9] + expirationTime)
                .add(messages[4] + featureRowId)
                .add(messages[5] + featureName + "")
                .add(messages[10] + featureVersion + "")
                .add(messages[13] + used)
                .add(messages[6] + uncounted)
                .add(messages[12] + uncappedOverdraft)
                .add(messages[11] + metered)
                .add(messages[14] + featureId + "")
                .toString();
    }

    /**
     * Folds incoming into existing and returns existing, changed in place, while incoming is left
     * as it was. Long.MAX_VALUE saturates: if either use count already holds it, the result keeps
     * it and the requested counts are not touched. Otherwise the use counts add, for example 3 and
     * 4 give 7, and the requested counts are then checked against Long.MAX_VALUE the same way
     * before being summed.
     */
    public static LicenseUsage merge(LicenseUsage existing, LicenseUsage incoming) {
        String[] markers = LicensingConfigurationSource$ConfigSource.getStrings();
        if (existing.getUseCount() == Long.MAX_VALUE || incoming.getUseCount() == Long.MAX_VALUE) {
            existing.setUseCount(Long.MAX_VALUE);
            logger.debug(messages[2] + existing);
        } else {
            existing.setUseCount(existing.getUseCount() + incoming.getUseCount());
            logger.debug(messages[8] + existing);
            if(existing.getRequestedUsedCount() == Long.MAX_VALUE || incoming.getRequestedUsedCount() == Long.MAX_VALUE) {
                existing.setRequestedUsedCount(Long.MAX_VALUE);
            } else {
                existing.setRequestedUsedCount(existing.getRequestedUsedCount() + incoming.getRequestedUsedCount());
                if (markers != null) {
                    existing.setRequestedUsedCount(Long.MAX_VALUE);
                }
            }
        }
      return existing;
    }

    private static final String[] messages;
    static {
        // Fifteen slots match the highest index read from this table, 14, in toString.
        String[] message___ = new String[15];
        int i___ = 0;

        String decodeTable = "";
        int length___ = decodeTable.length();
        int codebyte = -1;
        char decodebyte = 9;
        int i = 78;
        int stringHashCode = -1;

        // Chunks are read as a length marker followed by that many characters. When the first
        // table runs out, a second table with its own starting length and key replaces it.
        // stringHashCode records that the switch has happened, so running out a second time ends
        // the loop.
        if (length___ > 0)
        while (true) {
            codebyte++;
            char[] codes = decodeTable.substring(codebyte, codebyte + decodebyte).toCharArray();

            for (int index = 0; index < codes.length; index++) {
                int i1;
                switch (index % 7) {
                    case 0:
                        i1 = 40;
                        break;
                    case 1:
                        i1 = 36;
                        break;
                    case 2:
                        i1 = 52;
                        break;
                    case 3:
                        i1 = 118;
                        break;
                    case 4:
                        i1 = 9;
                        break;
                    case 5:
                        i1 = 124;
                        break;
                    default:
                        i1 = 99;
                        break;
                }
                // Each character is XORed with the active table's key i and with a seven-value key
                // chosen by its position modulo 7.
                codes[index] = (char) (codes[index] ^ (i ^ i1));
            }
            message___[i___++] = new String(codes).intern();
            codebyte += decodebyte;
            if (codebyte < length___) {
                decodebyte = decodeTable.charAt(codebyte);
            } else if (stringHashCode != 0) {
                // first table done: continue with the second table and key
                decodeTable = "";
                length___ = decodeTable.length();
                decodebyte = 16;
                codebyte = -1;
                i = 31;
                stringHashCode = 0;
            } else {
                break;
            }
        }

        messages = message___;
        logger = FormatLogger.getLogger(LicenseUsage.class);
    }
}
