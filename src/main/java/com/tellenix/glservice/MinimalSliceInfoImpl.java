/*
 * Holds a snapshot of a feature slice and its feature that implements MinimalSliceInfo. The
 * constructor reads every value once from a GlsFeatureSlice and its GlsFeature, and the getters
 * only return those stored values. A static table of label strings is filled by decode when the
 * class loads and is read only by toString. equals compares all nine fields, while hashCode hashes
 * a subset of them.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.MinimalSliceInfo;
import com.tellenix.glservice.types.FeatureType;

import java.util.Date;
import java.util.Objects;

public class MinimalSliceInfoImpl implements MinimalSliceInfo {

    private Long id;
    private boolean isOrphaned;
    private String featureName;
    private String featureVersion;
    private String partitionName;
    private Date featureExpiryDate;
    private Date featureStartDate;
    private boolean meteredReusable;
    private FeatureType type;

    /**
     * Nine label slots, read by toString at fixed indexes and filled in the static block below.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[9];
        // The second call starts at the index the first call returned, so both batches fill one
        // array without overwriting each other.
        int count = decode("", '\u0012', 15, decoded, 0);
        decode("", '\r', 74, decoded, count);
        strings = decoded;
    }

    /**
     * Decodes the length-prefixed segments of an encoded blob into target, starting at index count.
     * Returns the index after the last decoded entry.
     */
    private static int decode(String blob, int firstLength, int key, String[] target, int count) {
        // An empty blob adds nothing, so target is left untouched and count comes back unchanged.
        if (blob.isEmpty()) return count;
        int length = firstLength;
        int start = 0;
        while (true) {
            // Each segment is length chars long; the first length is firstLength, and each later
            // one comes from the char just before its segment.
            char[] chars = blob.substring(start, start + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with key combined with a position mask that repeats every
                // seven chars.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            // intern() makes equal decoded strings share one instance.
            target[count++] = new String(chars).intern();
            start += length;
            if (start >= blob.length()) {
                return count;
            }
            // The char right after a segment is read as the next segment's length and then
            // skipped, so segments and length chars alternate.
            length = blob.charAt(start);
            start++;
        }
    }

    /**
     * Picks one of seven fixed values by index modulo 7, so index 9 gives 9 % 7 = 2 and the same
     * value as index 2.
     */
    private static int mask(int index) {
        switch (index % 7) {
            case 0:
                return 11;
            case 1:
                return 34;
            case 2:
                return 121;
            case 3:
                return 6;
            case 4:
                return 24;
            case 5:
                return 115;
            default:
                return 17;
        }
    }

    /**
     * getPartition() and getFeature() are dereferenced, so the slice must have both set or a
     * NullPointerException is thrown. Dates are kept by reference, not cloned.
     */
    public MinimalSliceInfoImpl(GlsFeatureSlice glsFeatureSlice) {
        this.id = glsFeatureSlice.getId();
        this.isOrphaned = glsFeatureSlice.isOrphaned();
        this.featureName = glsFeatureSlice.getFeatureName();
        this.featureVersion = glsFeatureSlice.getFeatureVersion();
        this.partitionName = glsFeatureSlice.getPartition().getName();
        GlsFeature glsFeature = glsFeatureSlice.getFeature();
        this.featureExpiryDate = glsFeature.getExpiry();
        this.featureStartDate = glsFeature.getStarts();
        this.meteredReusable = glsFeature.isMeteredReusable();
        this.type = glsFeature.getType();
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public boolean isOrphaned() {
        return this.isOrphaned;
    }

    @Override
    public String getFeature_featureName() {
        return this.featureName;
    }

    @Override
    public String getFeature_featureVersion() {
        return this.featureVersion;
    }

    @Override
    public String getPartition_name() {
        return this.partitionName;
    }

    @Override
    public Date getFeature_expiry() {
        return this.featureExpiryDate;
    }

    @Override
    public Date getFeature_starts() {
        return this.featureStartDate;
    }

    @Override
    public boolean getFeature_meteredReusable() {
        return this.meteredReusable;
    }

    @Override
    public FeatureType getFeature_type() {
        return this.type;
    }

    @Override
    public String toString() {
        // Each field is preceded by its label from the strings table. type.name() is called
        // directly, so type must be non-null here.
        return strings[3] + id +
                strings[7] + isOrphaned +
                strings[0] + meteredReusable +
                strings[4] + type.name() +
                strings[2] + featureName + '\'' +
                strings[5] + featureVersion + '\'' +
                strings[1] + partitionName + '\'' +
                strings[6] + featureExpiryDate +
                strings[8] + featureStartDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Comparing getClass() means an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass())
            return false;

        MinimalSliceInfoImpl that = (MinimalSliceInfoImpl) o;

        // Unlike hashCode, this compares all nine fields, including type, both dates and the
        // metered flag.
        return this.isOrphaned() == that.isOrphaned()
                && Objects.equals(this.getId(), that.getId())
                && Objects.equals(this.type, that.type)
                && Objects.equals(this.featureName, that.featureName)
                && Objects.equals(this.featureVersion, that.featureVersion)
                && Objects.equals(this.partitionName, that.partitionName)
                && Objects.equals(this.featureStartDate, that.featureStartDate)
                && Objects.equals(this.meteredReusable, that.meteredReusable)
                && Objects.equals(this.featureExpiryDate, that.featureExpiryDate);
    }

    @Override
    public int hashCode() {
        // Hashes only id, the orphan flag, name, version and partition. equals compares all of
        // these, so equal objects always get the same hash.
        return Objects.hash(this.getId(),
                this.isOrphaned(),
                this.featureName,
                this.featureVersion,
                this.partitionName);
    }

}
