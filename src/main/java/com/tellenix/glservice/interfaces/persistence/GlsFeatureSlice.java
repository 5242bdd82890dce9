package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tellenix.glservice.types.FeatureType;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * The share (slice) of a feature's counts that one partition holds: how much was requested and
 * allocated to it, how much of it is used, reserved and used in overdraft, and whether it is
 * orphaned. Counts are taken and given back through acquire, release and the adjust methods.
 */
public interface GlsFeatureSlice
{
    /**
     * The default order of slices: by id.
     */
    Comparator<GlsFeatureSlice> DEFAULT_ORDER = Comparator.comparing(GlsFeatureSlice::getId);

    Long getId();

    /** Not written: the slice is written inside its partition or feature. */
    @JsonIgnore
    GlsPartition getPartition();

    boolean isInDefaultPartition();

    @JsonIgnore
    GlsFeature getFeature();

    String getFeatureName();

    String getFeatureVersion();

    String getFeatureId();

    String getPartitionName();

    /**
     * @return the amount allocated to this partition from the counts of the feature
     */
    long getSlice();

    void setSlice(long sliceAllocation);

    long getUsed();

    void setUsed(long used);

    long getRequested();

    void setRequested(long requested);

    void setRequestedString(String requestedString);

    boolean isUncounted();

    FeatureType getType();

    boolean isMetered();

    boolean isMeteredReusable();

    long getOverdraftCount();

    boolean isUncappedOverdraft();

    Date getFeatureExpiry();

    boolean hasExpired(Date currentTime);

    /**
     * @return the amount of the slice that is not locked to this partition and counts in the
     *         default partition's pool
     */
    long unAllocatedCount();

    long getReserved();

    void setReserved(long reserved);

    void adjustReserved(long byAmount);

    long getReservedUsed();

    long getOverdraftUsed();

    void setOverdraftUsed(long overdraftUse);

    boolean isOrphaned();

    void setOrphaned(boolean orphaned);

    void adjustSlice(long byAmount);

    void adjustRequested(long byAmount);

    long acquire(long count);

    long release(long count);

    boolean matches(GlsFeature feature);

    boolean matches(String name, String version);

    boolean matchesFeatureId(GlsFeature feature);

    boolean matchesFeatureId(String fid);

    boolean matchesFeatureId(GlsFeatureSlice slice);

    /**
     * Takes back up to byAmount from the slice and from the requested amount.
     *
     * @return the amounts released, by kind
     */
    Map<String, Long> decrement(long byAmount);

    long getNormalAcq();

    void setNormalAcq(long normalAcq);

    long getOverdraftAcq();

    void setOverdraftAcq(long overdraftAcq);

    long getNormalRet();

    void setNormalRet(long normalRet);

    long getOverdraftRet();

    void setOverdraftRet(long overdraftRet);

    Long getReturnSliceId();

    Long getMaxPerHost();

    FeatureSliceStatus getStatus();

    SliceMemento getMemento();

    /**
     * Records pending changes of the slice's counts in its memento, on top of those already
     * recorded there.
     *
     * @return the memento now held
     */
    SliceMemento setMemento(long slice, long used, long reserved, long overdraft);

    /**
     * Applies the changes recorded in the memento to the slice.
     */
    void useMemento();

    /**
     * Drops the changes recorded in the memento since they were last committed.
     */
    void revertMemento();

    boolean isCountsLoaded();

    boolean isFeatureLoaded();

    /**
     * The pending state of a slice's counts: the values the slice takes when the memento is
     * applied.
     */
    interface SliceMemento
    {
        long getSlice();

        long getUsed();

        long getReservedUsed();

        long getOverdraftUsed();

        void setNormalUsed(long usedCount);
    }
}
