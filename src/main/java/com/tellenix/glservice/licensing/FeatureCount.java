package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.request.GlsRequest;

/**
 * The counts a preview sees of one feature: taken from one slice, then merged with the other
 * slices of the same feature id by {@link LicenseAvailabilityService}. The entitled count is the
 * slice's reserved count, the sales order count the part of it in use; no slice names held
 * counts, so they start at none. The request is not looked at: the slices are its partitions'.
 */
class FeatureCount {
    private final String featureId;
    private final String featureName;
    private final String featureVersion;
    private final GlsFeature details;
    private final boolean unlimited;
    private long count;
    private long maxCount;
    private final long usedCount;
    private long overdraftCount;
    private long entitledCount;
    private long heldCount;
    private final long salesOrderCount;

    FeatureCount(GlsFeatureSlice slice, GlsRequest request) {
        this.featureId = slice.getFeatureId();
        this.featureName = slice.getFeatureName();
        this.featureVersion = slice.getFeatureVersion();
        this.details = slice.getFeature();
        this.unlimited = slice.isUncounted();
        this.count = unlimited ? Long.MAX_VALUE : slice.getSlice();
        this.maxCount = count;
        this.usedCount = slice.getUsed();
        this.entitledCount = slice.getReserved();
        this.salesOrderCount = slice.getReservedUsed();
    }

    String getFeatureId() {
        return featureId;
    }

    String getFeatureName() {
        return featureName;
    }

    String getFeatureVersion() {
        return featureVersion;
    }

    GlsFeature getDetails() {
        return details;
    }

    boolean isUnlimited() {
        return unlimited || count == Long.MAX_VALUE;
    }

    long getCount() {
        return count;
    }

    void setCount(long count) {
        this.count = count;
    }

    long getMaxCount() {
        return maxCount;
    }

    void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    long getUsedCount() {
        return usedCount;
    }

    /**
     * @return the count not in use, all of it when the feature is unlimited
     */
    long getAvailableCount() {
        return isUnlimited() ? Long.MAX_VALUE : Math.max(0, count - usedCount);
    }

    long getOverdraftCount() {
        return overdraftCount;
    }

    void setOverdraftCount(long overdraftCount) {
        this.overdraftCount = overdraftCount;
    }

    long getEntitledCount() {
        return entitledCount;
    }

    void setEntitledCount(long entitledCount) {
        this.entitledCount = entitledCount;
    }

    long getHeldCount() {
        return heldCount;
    }

    void setHeldCount(long heldCount) {
        this.heldCount = heldCount;
    }

    long getSalesOrderCount() {
        return salesOrderCount;
    }
}
