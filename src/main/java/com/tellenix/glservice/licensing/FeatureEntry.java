package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FeatureEntry {
    private final String featureName;
    private final String featureVersion;

    private long returnCount;
    private long allocateCount;
    private long requestedCount;
    private long countToRetain;
    private long reservedCountToDeduct;
    private boolean partial;

    private final List<Long> usageIds = new ArrayList<>();
    private List<GlsFeatureSlice> slices = new ArrayList<>();
    private LinkedHashSet<Long> sliceIds = new LinkedHashSet<>();
    private boolean processed = false;
    private boolean servingReservedOnEmptyRequest = false;
    private boolean excludedBySelector;
    private long retainedCountsServingRequest;
    private String affinity;
    private boolean renewOfPreviousCounts;
    private boolean refreshUsageExpiry = true;
    private String featureId;
    private GlsFeature details;
    private boolean active;

    public FeatureEntry(String featureName, String featureVersion, long requestedCount, long allocateCount, long returnCount, boolean partial) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.requestedCount = requestedCount;
        this.allocateCount = allocateCount;
        this.returnCount = returnCount;
        this.partial = partial;
        this.excludedBySelector = false;
    }

    FeatureEntry (String featureName,
                         String featureVersion,
                         long requestedCount,
                         boolean partial){
        this (featureName, featureVersion, requestedCount, 0, 0, partial);
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public long getReturnCount() {
        return returnCount;
    }

    public Long getRequestedCount() {
        return requestedCount;
    }

    public void setReturnCount(long countToReturn) {
        this.returnCount = countToReturn;
    }

    public void setAllocateCount(long countToAllocate) {
        this.allocateCount = countToAllocate;
    }

    public void addUsageId(long usageId) {
        this.usageIds.add(usageId);
    }

    public boolean isPartial() {
        return partial;
    }

    public void setRequestedCount(long totalRequestedCount) {
        this.requestedCount = totalRequestedCount;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isServingReservedOnEmptyRequest() {
        return servingReservedOnEmptyRequest;
    }

    public void setServingReservedOnEmptyRequest(boolean servingReservedOnEmptyRequest) {
        this.servingReservedOnEmptyRequest = servingReservedOnEmptyRequest;
    }

    public List<GlsFeatureSlice> getSlices() {
        return slices;
    }

    public void setSlices(List<GlsFeatureSlice> slices) {
        this.slices = slices;
    }

    public boolean isExcludedBySelector() {
        return excludedBySelector;
    }

    public void setExcludedBySelector(boolean excludedBySelector) {
        this.excludedBySelector = excludedBySelector;
    }

    public void setAffinity(String affinity) {
        this.affinity = affinity;
    }

    public long getReservedCountToDeduct() {
        return reservedCountToDeduct;
    }

    public void setReservedCountToDeduct(long reservedUsedCountsToDeduct) {
        this.reservedCountToDeduct = reservedUsedCountsToDeduct;
    }

    public String getAffinity() {
        return affinity;
    }

    public boolean isRenewOfPreviousCounts() {
        return renewOfPreviousCounts;
    }

    public void setRenewOfPreviousCounts(boolean renewOfPreviousCounts) {
        this.renewOfPreviousCounts = renewOfPreviousCounts;
    }

    @Override
    public String toString() {
        return strings[11] + featureName + '\'' +
            strings[3] + featureVersion + '\'' +
            strings[8] + returnCount +
            strings[13] + allocateCount +
            strings[9] + countToRetain +
            strings[10] + retainedCountsServingRequest +
            strings[12] + requestedCount +
            strings[14] + reservedCountToDeduct +
            strings[7] + partial +
            strings[6] + usageIds +
            strings[2] + sliceIds +
            strings[5] + slices +
            strings[0] + isProcessed() +
            strings[4] + servingReservedOnEmptyRequest +
            strings[1] + excludedBySelector +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeatureEntry that = (FeatureEntry) o;

        return countToRetain == that.countToRetain &&
            retainedCountsServingRequest == that.retainedCountsServingRequest &&
            returnCount == that.returnCount &&
            allocateCount == that.allocateCount &&
            requestedCount == that.requestedCount &&
            partial == that.partial &&
            reservedCountToDeduct == that.reservedCountToDeduct &&
            processed == that.processed &&
            servingReservedOnEmptyRequest == that.servingReservedOnEmptyRequest &&
            excludedBySelector == that.excludedBySelector &&
            featureName.equals(that.featureName) &&
            featureVersion.equals(that.featureVersion) &&
            usageIds.equals(that.usageIds) &&
            slices.equals(that.slices) &&
            sliceIds.equals(that.sliceIds);
    }

    @Override
    public int hashCode() {

        return Objects.hash(featureName, featureVersion, countToRetain, retainedCountsServingRequest, returnCount, allocateCount, requestedCount, partial, usageIds, slices, sliceIds, processed, servingReservedOnEmptyRequest, excludedBySelector,
                reservedCountToDeduct);
    }

    public LinkedHashSet<Long> getSliceIds() {
        return sliceIds;
    }

    public void setSliceIds(LinkedHashSet<Long> featureSliceIds) {
        this.sliceIds = featureSliceIds;
    }

    public void addSliceId(Long sliceId){
        this.sliceIds.add(sliceId);
    }

    public void addSliceIds(Set<Long> sliceIds){
        this.sliceIds.addAll(sliceIds);
    }

    public long getAllocateCount(){
        return allocateCount;
    }

    public long sumAllocateWith(long addTo){
        return allocateCount == Long.MAX_VALUE || addTo == Long.MAX_VALUE
                ? Long.MAX_VALUE : Math.addExact(allocateCount, addTo);
    }

    /**
     * An entry is slice specific when it only keeps counts on the slices it names.
     */
    public boolean isSliceSpecific() {
        return !sliceIds.isEmpty() && isRetainedOnly();
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public void setDetails(GlsFeature details) {
        this.details = details;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRetainedOnly() {
        return allocateCount == 0 && countToRetain > 0;
    }

    public long getCountToRetain() {
        return countToRetain;
    }

    public void setCountToRetain(long countToRetain) {
        this.countToRetain = countToRetain;
    }

    public long getRequestedUsedCount() {
        return retainedCountsServingRequest;
    }

    public void setRetainedCountsServingRequest(long retainedCountsServingRequest) {
        this.retainedCountsServingRequest = retainedCountsServingRequest;
    }

    public boolean isSecondaryExpiryCheckRequired() {
        return refreshUsageExpiry;
    }

    public void setRefreshUsageExpiry(boolean refreshUsageExpiry) {
        this.refreshUsageExpiry = refreshUsageExpiry;
    }
    private static String sharedValue;
    public static void setSharedValue(String shared) {
        sharedValue = shared;
    }

    public static String getSharedValue() {
        return sharedValue;
    }
    private static final String[] strings;
    // Decodes the message fragments, stored as length-prefixed chunks in two blocks.
    static {
        String[] decoded = new String[15];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 30;
        boolean secondPart = false;
        setSharedValue("");
        if (dataLength > 0)
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 108;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 55;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0012';
            position = -1;
            key = 19;
            secondPart = true;
        }
        strings = decoded;
    }
}
