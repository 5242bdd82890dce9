/*
 * Keeps one partition's share of a feature's count as a JPA entity mapped to gls_feature_slice,
 * with name, version, id, type and tenant copied from the feature when it is first attached. The
 * slice value is spread over a list of child count rows: setSlice divides it into per-row limits,
 * and acquire, release and setUsed route usage changes through adjustUsedBy, which fills a
 * randomly picked row and passes what is left to the rows in list order. A slice of Long.MAX_VALUE
 * marks the slice as uncounted and short-circuits most arithmetic. An optional transient
 * SliceMemento stages pending slice and usage values that can be applied, reverted or committed.
 * Persistent fields are read and written through accessors that run EclipseLink's fetch-group
 * checks and report each change to its change tracking.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tellenix.glservice.SliceCountAllocator;
import com.tellenix.glservice.LazyIterable;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.persistence.FeatureSliceStatus;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.glservice.types.FeatureSpec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.StringJoiner;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Feature slice representation for a partition in Entity (JPA) form.
 *
 */
@NamedEntityGraph(
        name = "slice.caprequest.graph",
        attributeNodes = {
                @NamedAttributeNode("counts"),
                @NamedAttributeNode("feature")
        }
)
@Entity
@Table(name = "gls_feature_slice")
@Cache
public class GlsFeatureSliceEntity extends BaseEntity implements GlsFeatureSlice, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
    // Assigned at the very end of the static initializer, after the string table has been built.
    private static final Logger log;

    // Required, lazily loaded link to the owning feature; setFeature only fills it while it is
    // still null, so the first feature set is kept.
    @ManyToOne(targetEntity = GlsFeatureEntity.class,
            fetch = FetchType.LAZY)
    @JoinColumn(name = "feature_id", nullable = false)
    private GlsFeature feature;

    // Lazily loaded partition; because of the PERSIST cascade, persisting a slice also persists a
    // partition that is not yet stored.
    @ManyToOne(targetEntity = GlsPartitionEntity.class,
            cascade = CascadeType.PERSIST,
            fetch = FetchType.LAZY)
    @JoinColumn(name = "partition_id", nullable = false)
    private GlsPartition partition;

    // The amount granted to this slice; Long.MAX_VALUE means uncounted (see isUncounted). setSlice
    // keeps it in step with the limits on the count rows.
    @Column(name = "slice", nullable = false)
    private long slice;

    // The amount asked for; getStatus compares slice against it, and setRequested pins it at
    // Long.MAX_VALUE whenever the slice is uncounted.
    @Column(name = "requested", nullable = false)
    private long requested;

    @Column(name = "requested_string", nullable = false)
    private String requestedString;

    @Column(name = "orphaned", nullable = false)
    private boolean orphaned;

    @Column(name = "feature_name", nullable = false)
    private String featureName;

    @Column(name = "feature_version", nullable = false)
    private String featureVersion;

    // Copied from the feature by setFeature; nullable, so it may stay null.
    @Column(name = "numeric_version", nullable = true)
    private Long numeric_version;

    // Stored copy of the partition's name, kept in step by setPartition; a null value is read as
    // the default partition by getPartitionName and isInDefaultPartition.
    @Column(name = "partition_name", nullable = false)
    private String partitionName;

    @Column(name = "feature_id_string", nullable = false)
    private String featureId;

    // Server instance taken from the feature in setFeature; its tenant id is copied into tenantId
    // when the instance is non-null.
    @ManyToOne(targetEntity = GlsServerInstanceEntity.class,
            fetch = FetchType.LAZY)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    @Column(name = "return_slice_link", nullable = true)
    private Long returnSliceId;

    @Column(name = "reserved", nullable = false)
    private long reserved;

    @Column(name = "reserved_used", nullable = false)
    private long reservedUsed;

    @Column(name = "overdraft_used", nullable = false)
    private long overdraftUsed;

    @Column(name = "tenant_id", nullable = true)
    private String tenantId;

    // Mapped as nullable, but a primitive boolean field always holds a value.
    @Column(name = "metered_reusable", nullable = true)
    private boolean meteredReusable;

    @Enumerated
    @Column(name = "type", nullable = false)
    private FeatureType type;

    // Child rows that hold the used count and the per-row limit; the sum of their used counts is
    // getUsed. With ALL cascade and orphan removal, rows dropped from this list are deleted along
    // with the slice.
    @JsonIgnore
    @OneToMany(targetEntity = GlsFeatureSliceCountEntity.class,
            mappedBy = "sliceId",
            cascade = CascadeType.ALL,
            orphanRemoval = true)
    private List<GlsFeatureSliceCountEntity> counts;

    @Column(name = "max_per_host")
    private Long maxPerHost;

    // Not persisted; staged values set by setMemento and applied by useMemento. toString shows its
    // values when present.
    @Transient
    private SliceMemento memento;

    // Transient counters for the description methods below; each description call resets all five
    // counters to zero in a finally block.
    @Transient
    private long sliceAcq;

    @Transient
    private long normalAcq;

    @Transient
    private long overdraftAcq;

    @Transient
    private long normalRet;

    @Transient
    private long overdraftRet;

    // Starts with the same partition-name constant that isInDefaultPartition compares against, so
    // a bare entity counts as being in the default partition until setPartition changes it.
    public GlsFeatureSliceEntity() {
        partitionName = stringConstants[47];
    }

    // Builds a slice from a spec; requested is capped at the feature's total count, e.g. a spec
    // asking 50 on a feature of 20 stores 20. Slice stays 0 and counts stays null until setSlice
    // or adjustUsedBy creates rows.
    public GlsFeatureSliceEntity(final GlsPartition partition, final FeatureSpec fspec, final GlsFeature feature) {
        partitionName = stringConstants[47];
        this.requested = Math.min(fspec.getRequested(), feature.getFeatureCount());
        this.requestedString = fspec.getRequestedString();
        this.maxPerHost = fspec.getMaxPerHost();
        // Feature is set before partition; setFeature also fills instance, tenant, name, version,
        // id, type and meteredReusable from the feature.
        setFeature(feature);
        setPartition(partition);
        orphaned = false;
        reserved = 0;
        reservedUsed = 0;
        overdraftUsed = 0;
    }

    public GlsFeatureSliceEntity(final GlsFeatureSliceEntity other) {
        // Temporary value; setPartition and then the assignment from the source replace it.
        partitionName = stringConstants[55];
        // Because this object is new, setFeature proceeds for any non-null feature and also
        // registers the copy with that feature through join.
        this.setFeature(other.feature);
        this.setPartition(other.partition);
        this.slice = other.slice;
        this.requested = other.requested;
        this.requestedString = other.requestedString;
        this.orphaned = other.orphaned;
        this.featureName = other.featureName;
        this.featureVersion = other.featureVersion;
        this.numeric_version = other.numeric_version;
        this.partitionName = other.partitionName;
        this.featureId = other.featureId;
        this.returnSliceId = other.returnSliceId;
        this.reserved = other.reserved;
        this.reservedUsed = other.reservedUsed;
        this.overdraftUsed = other.overdraftUsed;
        // Count rows are deep-copied one by one, and the copy always gets a non-null list even
        // when the source has none.
        this.counts = new ArrayList<>();
        if (other.counts != null) {
            for (GlsFeatureSliceCountEntity usageCount : other.counts) {
                this.counts.add(new GlsFeatureSliceCountEntity(usageCount));
            }
        }
        this.type = other.type;
        this.meteredReusable = other.meteredReusable;
        this.maxPerHost = other.maxPerHost;
        // tenantId derives from the feature's tenantId
    }

    // Empty slice for a partition and feature: requested, slice and the counters all start at 0,
    // and counts stays null.
    public GlsFeatureSliceEntity(final GlsPartition partition, final GlsFeature feature) {
        partitionName = stringConstants[47];
        setFeature(feature);
        setPartition(partition);
        setRequested(0);
        slice = 0;
        orphaned = false;
        reserved = 0;
        reservedUsed = 0;
        overdraftUsed = 0;
    }

    // Same as the no-argument constructor.
    public static GlsFeatureSliceEntity create() {
        return new GlsFeatureSliceEntity();
    }

    // Creates a slice whose feature and copied feature data are set, but whose partition is left
    // unset.
    public static GlsFeatureSliceEntity create(GlsFeature feature) {
        final GlsFeatureSliceEntity entity = new GlsFeatureSliceEntity();
        entity.setFeature(feature);
        return entity;
    }

    @Override
    public GlsPartition getPartition() {
        return _persistence_get_partition();
    }

    public void setPartition(final GlsPartition partition) {
        // The partition name is stored next to the link so it can be read without loading the lazy
        // partition.
        _persistence_set_partition(partition);
        _persistence_set_partitionName(partition == null ? null : partition.getName());
    }

    @Override
    public boolean isInDefaultPartition() {
        // Null counts as default, matching getPartitionName below, which reports the constant in
        // that case.
        return _persistence_get_partitionName() == null || _persistence_get_partitionName().equals(stringConstants[47]);
    }

    @Override
    public GlsFeature getFeature() {
        return _persistence_get_feature();
    }

    @Override
    public String getFeatureName() {
        return _persistence_get_featureName();
    }

    @Override
    public String getFeatureVersion() {
        return _persistence_get_featureVersion();
    }

    @Override
    public String getFeatureId() {
        return _persistence_get_featureId();
    }

    @Override
    public String getPartitionName() {
        return _persistence_get_partitionName() == null ? stringConstants[47] : _persistence_get_partitionName();
    }

    public void setFeature(final GlsFeature feature) {
        // Ignores null and keeps an already-set feature, so this runs at most once with effect per
        // entity.
        if (feature == null || _persistence_get_feature() != null) {
            return;
        }
        _persistence_set_feature(feature);
        // Registers this slice with the feature before the feature's values are copied in.
        feature.join(this);
        _persistence_set_instance(feature.getInstance());
        if (_persistence_get_instance() != null) {
            // Tenant comes from the feature's instance; when that is null, tenantId keeps its
            // current value.
            _persistence_set_tenantId(_persistence_get_instance().getTenantId());
        }
        _persistence_set_featureName(feature.getFeatureName());
        _persistence_set_featureVersion(feature.getFeatureVersion());
        _persistence_set_numeric_version(feature.getNumericVersion());
        _persistence_set_featureId(feature.getFeatureId());
        _persistence_set_type(feature.getType());
        _persistence_set_meteredReusable(feature.isMeteredReusable());
    }

    /**
     * The amount allocated to this specific session/partition from those assigned to the primary feature.
     */
    @Override
    public long getSlice() {
        return _persistence_get_slice();
    }

    @Override
    public long getUsed() {
        // Null or empty counts mean nothing is used, so 0 is returned without building a sum.
        if (_persistence_get_counts() == null || _persistence_get_counts().isEmpty()) {
            return 0;
        }
        long ttl = 0;
        // Sums used counts across every row, e.g. rows with 3, 0 and 4 used give 7; reading this
        // may load the lazy list.
        for (GlsFeatureSliceCountEntity c : (List<GlsFeatureSliceCountEntity>) _persistence_get_counts()) {
            ttl += c.getUsedCount();
        }
        return ttl;
    }

    // Returns the live count list itself as an Object, not a copy.
    public Object getUsedDetails() {
        return _persistence_get_counts();
    }

    @Override
    public long getRequested() {
        return _persistence_get_requested();
    }

    @Override
    public boolean isUncounted() {
        // Uncounted is marked only by slice holding Long.MAX_VALUE; requested is not looked at.
        return _persistence_get_slice() == Long.MAX_VALUE;
    }

    @Override
    public Date getFeatureExpiry() {
        // Dereferences the feature directly, so a slice with no feature throws
        // NullPointerException here; hasExpired below behaves the same.
        return _persistence_get_feature().getExpiry();
    }

    public long getOverdraftCount() {
        return this.getFeature().getOverdraftCount();
    }

    public boolean isUncappedOverdraft() {
        return this.getFeature().isUncappedOverdraft();
    }

    public String getRequestedString() {
        return _persistence_get_requestedString();
    }

    @Override
    public void setRequestedString(final String requestedString) {
        // The log call runs before the value is stored.
        log.debug(stringConstants[56], LogFormatter.format(_persistence_get_feature()), requestedString);
        _persistence_set_requestedString(requestedString);
    }

    @Override
    public boolean hasExpired(final Date currentTime) {
        return _persistence_get_feature().hasExpired(currentTime, false);
    }

    public String getTenantId() {
        return _persistence_get_tenantId();
    }

    public FeatureType getType() {
        return _persistence_get_type();
    }

    public boolean isConcurrent() {
        return getType() == FeatureType.CONCURRENT;
    }

    public boolean isMetered() {
        return getType() == FeatureType.METERED;
    }

    public boolean isMeteredReusable() {
        return _persistence_get_meteredReusable();
    }

    public void setMeteredReusable(boolean meteredReusable) {
        _persistence_set_meteredReusable(meteredReusable);
    }

    /**
     * @return The amount of the slice that this slice does not have locked and that appears in the
     * default partition's pool of counts.
     */
    @Override
    public long unAllocatedCount() {
        // For an uncounted slice the Long.MAX_VALUE sentinel itself is returned, so callers must
        // check for it before doing arithmetic.
        if (isUncounted()) {
            return _persistence_get_slice();   // IMPORTANT convention
        }
        if (this.isInDefaultPartition()) {
            return 0L;
        }
        // Example: requested 10 and slice 4 in a non-default partition give 6.
        return _persistence_get_requested() - _persistence_get_slice();
    }

    @Override
    public void setSlice(final long sliceAllocation) {
        // Negative amounts fail here with IllegalStateException from Spring's Assert.state, before
        // any field changes; adjustSlice relies on this when a decrease would go below zero.
        Assert.state(sliceAllocation >= 0, stringConstants[44]);
        // Zero is handled before the equality check below, so every row limit is reset to 0 even
        // when the slice is already 0.
        if (sliceAllocation == 0L) {
            _persistence_set_slice(0L);
            if (_persistence_get_counts() == null) {
                _persistence_set_counts(new ArrayList<>());
                log.trace(stringConstants[38]);
                // With no rows yet, rows are created from the allocator's output for a zero slice,
                // each with its used count and limit.
                SliceCountAllocator.allocate(0L, 0L).forEach(
                        x -> _persistence_get_counts().add(new GlsFeatureSliceCountEntity(this, x.getUsedCount(), x.getUsedCountLimit()))
                );
            } else {
                _persistence_get_counts().forEach(x -> ((GlsFeatureSliceCountEntity) x).setUsedCountLimit(0L));
            }
            return;
        }
        // An unchanged value leaves the row limits as they are.
        if (_persistence_get_slice() == sliceAllocation) {
            return;
        }
        _persistence_set_slice(sliceAllocation);
        if (_persistence_get_counts() == null) {
            _persistence_set_counts(new ArrayList<>());
        }
        // Freshly created or empty lists get their rows from the allocator for the new slice, and
        // the spreading loop below is skipped.
        if (_persistence_get_counts().isEmpty()) {
            log.trace(stringConstants[10]);
            SliceCountAllocator.allocate(_persistence_get_slice(), 0L).forEach(
                    x -> _persistence_get_counts().add(new GlsFeatureSliceCountEntity(this, x.getUsedCount(), x.getUsedCountLimit()))
            );
            return;
        }
        // Uncounted: every row is given an unlimited limit instead of a share.
        if (sliceAllocation == Long.MAX_VALUE) {
            _persistence_get_counts().forEach(x -> ((GlsFeatureSliceCountEntity) x).setUsedCountLimit(Long.MAX_VALUE));
            return;
        }
        {
            // Spreads the slice over existing rows: each row but the last gets at most perCount,
            // and the last takes what remains. Example: 10 over 3 rows gives perCount 3 and limits
            // 3, 3, 4.
            long perCount = sliceAllocation / _persistence_get_counts().size();
            if (perCount == 0L) {
                // perCount is raised to 1 when the slice is smaller than the row count, e.g. 2
                // over 4 rows gives limits 1, 1, 0 and 0 on the last row.
                perCount = 1L;
            }
            long given = sliceAllocation;
            // The last row is skipped here on purpose; it receives the remaining amount after the
            // loop.
            for (int i = 0; i < _persistence_get_counts().size() - 1; ++i) {
                if (given == 0L) {
                    ((GlsFeatureSliceCountEntity) _persistence_get_counts().get(i)).setUsedCountLimit(0L);
                    continue;
                }
                // given falls by each allotment, so the limits set here never add up to more than
                // sliceAllocation.
                final long allotted = Math.min(given, perCount);
                ((GlsFeatureSliceCountEntity) _persistence_get_counts().get(i)).setUsedCountLimit(allotted);
                given -= allotted;
            }
            ((GlsFeatureSliceCountEntity) _persistence_get_counts().get(_persistence_get_counts().size() - 1))
                    .setUsedCountLimit(given);
        }
    }

    // Changes usage by a signed amount (positive to acquire, negative to release) and returns how
    // much of it was placed on the rows before any forced overflow; zero returns at once.
    public long adjustUsedBy(final long byAmount) {
        if (byAmount == 0L) {
            return byAmount;
        }
        // With no rows yet, rows are built from the allocator's output for byAmount before the
        // change is applied.
        if (_persistence_get_counts() == null) {
            _persistence_set_counts(new ArrayList<>());
            SliceCountAllocator.allocate(byAmount, 0L).forEach(
                    x -> _persistence_get_counts().add(new GlsFeatureSliceCountEntity(this, x.getUsedCount(), x.getUsedCountLimit()))
            );
        }
        log.trace(stringConstants[83], byAmount);
        final long remainder;
        // A random row takes the change first, so usage is spread across rows instead of always
        // filling the first one.
        final int pick = ThreadLocalRandom.current().nextInt(0, _persistence_get_counts().size());
        // addUsedCount returns the part that row could not take; zero means the whole change fit.
        long toReturn = ((GlsFeatureSliceCountEntity) _persistence_get_counts().get(pick)).addUsedCount(byAmount);
        if (toReturn != 0L) {
            // couldn't accommodate completely on that count
            long leftover = toReturn;
            // The leftover is offered to every row in list order, the first-picked row included,
            // stopping once nothing is left.
            for (GlsFeatureSliceCountEntity c : (List<GlsFeatureSliceCountEntity>) _persistence_get_counts()) {
                leftover = c.addUsedCount(leftover);
                if (leftover == 0L) {
                    break; // all done
                }
            }
            // Positive leftover that no row could hold is forced onto the first row, so usage is
            // still recorded even above the limits.
            if (leftover > 0) {
                // if we couldn't store all of it
                // then something bad happened
                // we should already have prevented this condition through earlier checks for
                // available space
                ((GlsFeatureSliceCountEntity) _persistence_get_counts().get(0)).forceAddUsedCount(leftover);
            } else if (leftover != 0L) {
                // A negative leftover is only logged; nothing further is changed.
                log.error(stringConstants[40]);
            }
            remainder = leftover;
        } else {
            remainder = toReturn;
        }
        // set the return to be the amount by which usage actually changed
        toReturn = byAmount - remainder;
        // Example: byAmount 5, the picked row takes 3 and returns 2, another row takes 2, leftover
        // is 0, so 5 is returned. When forcing was needed, the forced part is left out of the
        // result.
        return toReturn;
    }

    /**
     * Required by the interface but shouldn't be called.
     */
    @Override
    @Deprecated
    public void setUsed(final long used) {
        // Requires rows to exist; with an empty row list only 0 is accepted.
        Assert.state(_persistence_get_counts() != null, stringConstants[68]);
        Assert.state(_persistence_get_counts().isEmpty() ? used == 0L : true, stringConstants[7]);
        // Works by difference: used 7 now and a target of 4 becomes adjustUsedBy(-3).
        final long sliceDiff = used - getUsed();
        long sliceDiffActual = adjustUsedBy(sliceDiff);
        if (log.isTraceEnabled()) {
            log.trace(stringConstants[1] + used + stringConstants[67] + sliceDiffActual + stringConstants[8] + this
                    + stringConstants[36] + _persistence_get_counts());
        }
    }

    @Override
    public void setRequested(final long requested) {
        // Once either the slice or the new value is the uncounted sentinel, requested is stored as
        // Long.MAX_VALUE so the two stay consistent.
        if (_persistence_get_slice() == Long.MAX_VALUE || requested == Long.MAX_VALUE) {
            _persistence_set_requested(Long.MAX_VALUE);
            return;
        }
        _persistence_set_requested(requested);
    }

    @Override
    public long getReserved() {
        return _persistence_get_reserved();
    }

    @Override
    public void setReserved(final long reserved) {
        // Stored as given, with no range check.
        _persistence_set_reserved(reserved);
    }

    @Override
    public long getReservedUsed() {
        return _persistence_get_reservedUsed();
    }

    public void setReservedUsed(final long reservedUsed) {
        _persistence_set_reservedUsed(reservedUsed);
    }

    @Override
    public long getOverdraftUsed() {
        return _persistence_get_overdraftUsed();
    }

    @Override
    public void setOverdraftUsed(final long overdraftUse) {
        _persistence_set_overdraftUsed(overdraftUse);
    }

    @Override
    public boolean isOrphaned() {
        return _persistence_get_orphaned();
    }

    @Override
    public void setOrphaned(final boolean orphaned) {
        _persistence_set_orphaned(orphaned);
    }

    @Override
    public void adjustSlice(final long byAmount) {
        // Uncounted slices ignore adjustments.
        if (isUncounted()) {
            return;
        }
        // Long.MAX_VALUE turns the slice uncounted instead of being added, which would overflow.
        if (byAmount == Long.MAX_VALUE) {
            setSlice(Long.MAX_VALUE);
            return;
        }
        // A change that would make the slice negative is rejected by the assertion in setSlice.
        setSlice(_persistence_get_slice() + byAmount);
    }

    @Override
    public void adjustRequested(final long byAmount) {
        // Uncounted slices keep requested as is.
        if (isUncounted()) {
            return;
        }
        if (byAmount == Long.MAX_VALUE) {
            _persistence_set_requested(Long.MAX_VALUE);
            return;
        }
        // Unlike setRequested, the sum is stored without a range or sentinel check.
        _persistence_set_requested(_persistence_get_requested() + byAmount);
    }

    public void adjustReserved(final long byAmount) {
        // No range check; the caller keeps reserved within bounds.
        _persistence_set_reserved(_persistence_get_reserved() + byAmount);
    }

    public void adjustReservedUsed(final long byAmount) {
        _persistence_set_reservedUsed(_persistence_get_reservedUsed() + byAmount);
    }

    @Override
    public long acquire(final long count) {
        // Acquire and release both go through adjustUsedBy, so the same row selection and overflow
        // rules apply and the amount actually placed is returned.
        return adjustUsedBy(count);
    }

    @Override
    public long release(final long count) {
        return adjustUsedBy(-count);
    }

    @Override
    public boolean matches(final GlsFeature feature) {
        // Compares name and version only, not the feature id; a null name or version on the
        // argument throws NullPointerException.
        return feature.getFeatureName().equals(this.getFeatureName())
                && feature.getFeatureVersion().equals(this.getFeatureVersion());
    }

    @Override
    public boolean matchesFeatureId(GlsFeature feature) {
        // False when this slice has no feature; otherwise compares feature ids.
        return _persistence_get_feature() != null && _persistence_get_feature().getFeatureId().equals(feature.getFeatureId());
    }

    @Override
    public boolean matchesFeatureId(String fid) {
        return _persistence_get_feature() != null && _persistence_get_feature().getFeatureId().equals(fid);

    }

    @Override
    public boolean matches(final String name, final String version) {
        // Null arguments throw NullPointerException instead of returning false.
        return this.getFeatureName().equals(Objects.requireNonNull(name))
                && this.getFeatureVersion().equals(Objects.requireNonNull(version));
    }

    @Override
    public boolean matchesFeatureId(GlsFeatureSlice slice) {
        // Uses the other slice's feature id, so that slice must have a feature.
        return this.matchesFeatureId(slice.getFeature().getFeatureId());
    }

    @Override
    public Map<String, Long> decrement(final long byAmount) {
        // Returns how much was taken off, keyed by string-table entries; the map holds two entries
        // in each branch.
        final Map<String, Long> itemsReleased = new HashMap<>(2);
        // Uncounted: the full amount is reported under both keys and no field is changed.
        if (this.isUncounted()) {
            itemsReleased.put(stringConstants[6], byAmount);
            itemsReleased.put(stringConstants[61], byAmount);
            // no need to adjust slice or requested - they're uncounted anyway
            return itemsReleased;
        }
        // Only the unused part of the slice can be released. Example: slice 10, used 6, requested
        // 12, byAmount 5 gives allocReleased 4 and justReleased 5, leaving slice 6 and requested
        // 7.
        final long allocReleased = Math.min(byAmount,
                this.getUsed() > _persistence_get_slice() ? 0 : _persistence_get_slice() - this.getUsed());
        final long justReleased = Math.min(byAmount, _persistence_get_requested());
        _persistence_set_slice(_persistence_get_slice() - allocReleased);
        _persistence_set_requested(_persistence_get_requested() - justReleased);
        itemsReleased.put(stringConstants[6], allocReleased);
        itemsReleased.put(stringConstants[76], justReleased);
        return itemsReleased;
    }

    public long getSliceAcq() {
        return sliceAcq;
    }

    public void setSliceAcq(long sliceAcq) {
        this.sliceAcq = sliceAcq;
    }

    public long getNormalAcq() {
        return normalAcq;
    }

    public void setNormalAcq(long normalAcq) {
        this.normalAcq = normalAcq;
    }

    public long getOverdraftAcq() {
        return overdraftAcq;
    }

    public void setOverdraftAcq(long overdraftAcq) {
        this.overdraftAcq = overdraftAcq;
    }

    public long getNormalRet() {
        return normalRet;
    }

    public void setNormalRet(long normalRet) {
        this.normalRet = normalRet;
    }

    public long getOverdraftRet() {
        return overdraftRet;
    }

    public void setOverdraftRet(long overdraftRet) {
        this.overdraftRet = overdraftRet;
    }

    public Long getReturnSliceId() {
        return _persistence_get_returnSliceId();
    }

    public void setReturnSliceId(Long returnSliceId) {
        _persistence_set_returnSliceId(returnSliceId);
    }

    public Long getMaxPerHost() {
        return _persistence_get_maxPerHost();
    }

    public void setMaxPerHost(Long max) {
        _persistence_set_maxPerHost(max);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        GlsFeatureSliceEntity that = (GlsFeatureSliceEntity) o;
        if (this._persistence_get_feature() == null || that._persistence_get_feature() == null) {
            return false;
        }
        return this._persistence_get_slice() == that._persistence_get_slice() &&
                this.getUsed() == that.getUsed() &&
                this._persistence_get_requested() == that._persistence_get_requested() &&
                this._persistence_get_requestedString().equals(that._persistence_get_requestedString()) &&
                this._persistence_get_orphaned() == that._persistence_get_orphaned() &&
                this.getFeature().getFeatureId().equals(that.getFeature().getFeatureId()) &&
                this._persistence_get_partition().equals(that._persistence_get_partition());
    }

    public boolean hasSameAllocation(final FeatureSpec fspec) {
        return this.getFeatureName().equals(fspec.getFeatureName()) && this.getFeatureVersion().equals(fspec.getFeatureVersion())
                && _persistence_get_requested() == fspec.getRequested()
                && _persistence_get_requestedString().equals(fspec.getRequestedString()) && !this.isOrphaned();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), _persistence_get_feature(), _persistence_get_partition(),
                _persistence_get_slice(), _persistence_get_requested(), _persistence_get_requestedString(),
                _persistence_get_orphaned());
    }

    @Override
    public String toString() {
        SliceMemento mem = this.getMemento();
        String usedStr = mem != null
                ? stringConstants[86] + mem.getUsed() + stringConstants[42] + this.getUsed()
                : "" + this.getUsed();
        long sliceVal = mem != null ? mem.getSlice() : _persistence_get_slice();
        return stringConstants[41] + System.identityHashCode(this) +
                stringConstants[29] + getId() +
                (stringConstants[2] + _persistence_get_partitionName()) +
                (stringConstants[17] + _persistence_get_featureName()) +
                (stringConstants[57] + _persistence_get_featureVersion()) +
                (stringConstants[28] + _persistence_get_featureId()) +
                (stringConstants[63] + (sliceVal == Long.MAX_VALUE ? stringConstants[51] : sliceVal)) +
                (stringConstants[13] + usedStr) +
                (stringConstants[22] + _persistence_get_requested()) +
                (stringConstants[14] + _persistence_get_requestedString()) +
                (stringConstants[75] + _persistence_get_orphaned()) +
                (stringConstants[45] + (_persistence_get_requested() == Long.MAX_VALUE ? stringConstants[11]
                        : _persistence_get_requested())) +
                (stringConstants[39] + _persistence_get_reserved()) +
                (stringConstants[64] + _persistence_get_reservedUsed()) +
                stringConstants[88] + _persistence_get_overdraftUsed() +
                (stringConstants[34] + getReturnSliceId()) +
                (stringConstants[82] + _persistence_get_maxPerHost()) +
                ']';
    }

    public String getSliceAcquireDesc() {
        // The description is built first and the counters are then reset in finally, so a second
        // call reports zeros.
        try {
            return "" + getId() + "" +
                    this.getFeatureName() + "" +
                    this.getFeatureVersion() + "" +
                    this.getFeatureId() +
                    stringConstants[84] + this.getNormalAcq() +
                    stringConstants[37] + this.getOverdraftAcq() +
                    stringConstants[21] + this.getPartitionName() + "";
        } finally {
            // Resets all five counters, including the return counters used by getSliceReturnDesc.
            resetAcquisitionCounters();
        }
    }

    public String getSliceReturnDesc() {
        // Reports the return counters, then resets every counter, acquisition ones included.
        try {
            return "" + getId() + "" +
                    this.getFeatureName() + "" +
                    this.getFeatureVersion() + "" +
                    this.getFeatureId() +
                    stringConstants[23] + this.getNormalRet() +
                    stringConstants[49] + this.getOverdraftRet() +
                    stringConstants[19] + this.getPartitionName() + "";
        } finally {
            resetAcquisitionCounters();
        }
    }

    public String getSliceUpdateDesc() {
        // Reports the slice acquisition counter, then resets every counter.
        try {
            return "" + stringConstants[66] + getId() + stringConstants[50] + this.getFeatureName() + "" +
                    this.getFeatureVersion() + "" +
                    this.getFeatureId() +
                    stringConstants[27] + this.getPartitionName() +
                    stringConstants[0] + this.getSliceAcq() + "";
        } finally {
            resetAcquisitionCounters();
        }
    }

    // Shared by all three description methods; only transient fields change, so nothing is
    // persisted.
    private void resetAcquisitionCounters() {
        sliceAcq = 0;
        normalAcq = 0;
        overdraftAcq = 0;
        normalRet = 0;
        overdraftRet = 0;
    }

    public void save(PartitionService pService) {
        // Persisting is left to the partition service; this method only passes itself on.
        pService.saveSlice(this);
    }

    public void join(final GlsUsage theUsage) {
        // Links the usage to this slice; this slice's own fields are not changed.
        theUsage.setFeatureSlice(this);
    }

    @Override
    public FeatureSliceStatus getStatus() {
        // Example: slice 5 and requested 8 give UNDER_ALLOCATED; 8 and 8 give NORMAL; 9 and 8 give
        // OVER_ALLOCATED.
        return _persistence_get_slice() > _persistence_get_requested() ? FeatureSliceStatus.OVER_ALLOCATED
                : (_persistence_get_slice() < _persistence_get_requested() ? FeatureSliceStatus.UNDER_ALLOCATED
                : FeatureSliceStatus.NORMAL);
    }

    public void setMemento(final SliceMemento m) {
        this.memento = m;
    }

    public SliceMemento getMemento() {
        return this.memento;
    }

    // Writes the staged values into the slice; does nothing without a memento.
    public void useMemento() {
        if (this.memento != null) {
            this.memento.applyToSlice();
        }
    }

    // Changes only the memento's staged values back to its previous ones; the slice's fields are
    // not touched.
    public void revertMemento() {
        if (this.memento != null) {
            this.memento.revertUpdates();
        }
    }

    // Makes the staged values the memento's new baseline, so a later revert returns to them.
    public void clearMementoPrevState() {
        if (this.memento != null) {
            this.memento.commitUpdates();
        }
    }

    // Arguments are differences. The first call stages current values plus the differences; later
    // calls chain onto the existing memento, so differences add up. Example: slice 10, then
    // setMemento(2,...) stages 12 and setMemento(3,...) stages 15 with 12 as its previous value.
    public SliceMemento setMemento(final long slice, final long used, final long reserved, final long overdraft) {
        final SliceMemento mem;
        if ((mem = this.getMemento()) == null) {
            final SliceMemento created = new SliceMemento(this, this.getSlice() + slice, this.getUsed() + used,
                    this.getReservedUsed() + reserved, this.getOverdraftUsed() + overdraft);
            this.setMemento(created);
            return created;
        }
        this.setMemento(new SliceMemento(this, mem, slice, used, reserved, overdraft));
        return this.getMemento();
    }

    @Override
    public boolean isCountsLoaded() {
        // Asks LazyIterable whether the counts list has been loaded.
        return LazyIterable.isListLoaded(_persistence_get_counts());
    }

    @Override
    public boolean isFeatureLoaded() {
        // Asks LazyIterable whether the feature link has been loaded.
        return LazyIterable.isLoaded(_persistence_get_feature());
    }

    // Package-level readers of the stored values, used by SliceMemento.applyToSlice to compare
    // against what the slice holds now.
    static long sliceOf(GlsFeatureSliceEntity entity) {
        return entity._persistence_get_slice();
    }

    static long reservedUsedOf(GlsFeatureSliceEntity entity) {
        return entity._persistence_get_reservedUsed();
    }

    static long overdraftUsedOf(GlsFeatureSliceEntity entity) {
        return entity._persistence_get_overdraftUsed();
    }

    static final long serialVersionUID = -4940535975264854105L;

    // Static, so it is shared by every instance; cleared by the static initializer.
    private static String context = null;

    // Entries are interned, which _persistence_get and _persistence_set rely on when comparing
    // attribute names with ==.
    private static final String[] stringConstants;

    // Decodes the string table; the encoded data comes in two blocks, each with its own key.
    static {
        // Sized to 89 entries, covering index 88, the largest index used in this class.
        final String[] decoded = new String[89];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Length of the first chunk; each later chunk length is read from the character that
        // follows the previous chunk.
        int chunkLength = '\u0016';
        int pos = -1;
        int key = 66;
        boolean lastBlock = false;
        // Resets the shared static context while the class is initialised.
        setContext(null);
        // Runs only while the current block has data to read.
        while (encodedLength > 0) {
            pos++;
            final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int mask;
                // The mask depends on the character's position within its chunk, repeating every 7
                // characters, and is combined with the block key.
                switch (i % 7) {
                    case 0:
                        mask = 32;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            // Interned so that lookups comparing names by reference find these exact instances.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if data remains, the next character gives the next chunk
            // length.
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block the second one is read with its own key and a new starting
            // chunk length; lastBlock stops the loop after it.
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\t';
            pos = -1;
            key = 82;
            lastBlock = true;
        }
        stringConstants = decoded;
        // The logger is created last, so it is null during the table-building steps above.
        log = LoggerFactory.getLogger(GlsFeatureSliceEntity.class);
    }

    // region ================================ Weaved Attribute Methods ================================
    @Override
    public Object _persistence_post_clone() {
        // The three lazy-link value holders are cloned so the copy does not share them with the
        // original; listener, fetch group, session and primary key are cleared so the copy is not
        // tied to the original's session.
        super._persistence_post_clone();
        if (this._persistence_instance_vh != null) {
            this._persistence_instance_vh = (WeavedAttributeValueHolderInterface) this._persistence_instance_vh.clone();
        }
        if (this._persistence_partition_vh != null) {
            this._persistence_partition_vh = (WeavedAttributeValueHolderInterface) this._persistence_partition_vh.clone();
        }
        if (this._persistence_feature_vh != null) {
            this._persistence_feature_vh = (WeavedAttributeValueHolderInterface) this._persistence_feature_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_partition_vh;

    @Override
    public Object _persistence_new(final PersistenceObject object) {
        // Always returns a fresh, empty entity; the argument is not used.
        return new GlsFeatureSliceEntity();
    }

    @Override
    public Object _persistence_get(final String attributeName) {
        // Attribute names are compared by reference, so a match needs the same interned String
        // instance; unknown names fall through to BaseEntity.
        if (attributeName == stringConstants[71]) {
            return this.instance;
        }
        if (attributeName == stringConstants[73]) {
            return this.featureName;
        }
        if (attributeName == stringConstants[30]) {
            return this.counts;
        }
        if (attributeName == stringConstants[26]) {
            return this.requestedString;
        }
        if (attributeName == stringConstants[35]) {
            return this.orphaned;
        }
        if (attributeName == stringConstants[18]) {
            return this.type;
        }
        if (attributeName == stringConstants[85]) {
            return this.featureVersion;
        }
        if (attributeName == stringConstants[59]) {
            return this.numeric_version;
        }
        if (attributeName == stringConstants[80]) {
            return this.overdraftUsed;
        }
        if (attributeName == stringConstants[87]) {
            return this.requested;
        }
        if (attributeName == stringConstants[33]) {
            return this.partitionName;
        }
        if (attributeName == stringConstants[62]) {
            return this.partition;
        }
        if (attributeName == stringConstants[81]) {
            return this.maxPerHost;
        }
        if (attributeName == stringConstants[12]) {
            return this.feature;
        }
        if (attributeName == stringConstants[79]) {
            return this.slice;
        }
        if (attributeName == stringConstants[43]) {
            return this.reserved;
        }
        if (attributeName == stringConstants[5]) {
            return this.tenantId;
        }
        if (attributeName == stringConstants[25]) {
            return this.reservedUsed;
        }
        if (attributeName == stringConstants[60]) {
            return this.featureId;
        }
        if (attributeName == stringConstants[48]) {
            return this.meteredReusable;
        }
        if (attributeName == stringConstants[78]) {
            return this.returnSliceId;
        }
        // Names not handled here are passed to BaseEntity, which holds the remaining attributes.
        return super._persistence_get(attributeName);
    }

    @Override
    public void _persistence_set(final String attributeName, final Object val) {
        // Sets the field directly, with no change event and no fetch-group check; unknown names go
        // to BaseEntity.
        if (attributeName == stringConstants[69]) {
            this.instance = (GlsServerInstance) val;
            return;
        }
        if (attributeName == stringConstants[9]) {
            this.featureName = (String) val;
            return;
        }
        if (attributeName == stringConstants[72]) {
            this.counts = (List) val;
            return;
        }
        if (attributeName == stringConstants[26]) {
            this.requestedString = (String) val;
            return;
        }
        if (attributeName == stringConstants[3]) {
            // Primitive fields are unboxed, so a null value for them throws NullPointerException.
            this.orphaned = (Boolean) val;
            return;
        }
        if (attributeName == stringConstants[18]) {
            this.type = (FeatureType) val;
            return;
        }
        if (attributeName == stringConstants[77]) {
            this.featureVersion = (String) val;
            return;
        }
        if (attributeName == stringConstants[59]) {
            this.numeric_version = (Long) val;
            return;
        }
        if (attributeName == stringConstants[54]) {
            this.overdraftUsed = (Long) val;
            return;
        }
        if (attributeName == stringConstants[32]) {
            this.requested = (Long) val;
            return;
        }
        if (attributeName == stringConstants[52]) {
            this.partitionName = (String) val;
            return;
        }
        if (attributeName == stringConstants[31]) {
            this.partition = (GlsPartition) val;
            return;
        }
        if (attributeName == stringConstants[15]) {
            this.maxPerHost = (Long) val;
            return;
        }
        if (attributeName == stringConstants[53]) {
            this.feature = (GlsFeature) val;
            return;
        }
        if (attributeName == stringConstants[6]) {
            this.slice = (Long) val;
            return;
        }
        if (attributeName == stringConstants[20]) {
            this.reserved = (Long) val;
            return;
        }
        if (attributeName == stringConstants[4]) {
            this.tenantId = (String) val;
            return;
        }
        if (attributeName == stringConstants[25]) {
            this.reservedUsed = (Long) val;
            return;
        }
        if (attributeName == stringConstants[16]) {
            this.featureId = (String) val;
            return;
        }
        if (attributeName == stringConstants[74]) {
            this.meteredReusable = (Boolean) val;
            return;
        }
        if (attributeName == stringConstants[65]) {
            this.returnSliceId = (Long) val;
            return;
        }
        super._persistence_set(attributeName, val);
    }

    // Creates a plain holder around the current field the first time the holder is needed and
    // flags it as newly created.
    protected void ensureInstanceValueHolder() {
        if (null == _persistence_instance_vh) {
            _persistence_instance_vh = new ValueHolder(this.instance);
            _persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
        ensureInstanceValueHolder();
        // A coordinated or newly created holder is synced with the field before it is handed out.
        if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
            final GlsServerInstance value = this._persistence_get_instance();
            if (value != _persistence_instance_vh.getValue()) {
                _persistence_set_instance(value);
            }
        }
        return _persistence_instance_vh;
    }

    // An instantiated holder pushes its value into the field through the setter, firing a change
    // event; otherwise the field is cleared so the next getter reads through the holder.
    public void _persistence_set_instance_vh(final WeavedAttributeValueHolderInterface obj) {
        _persistence_instance_vh = obj;
        if (obj.isInstantiated()) {
            final GlsServerInstance current = this._persistence_get_instance();
            final Object value = obj.getValue();
            if (current != value) {
                this._persistence_set_instance((GlsServerInstance) value);
            }
        } else {
            this.instance = null;
        }
    }

    // Reads through the holder, which can load the lazy link, and caches the result in the field.
    public GlsServerInstance _persistence_get_instance() {
        this._persistence_checkFetched(stringConstants[69]);
        ensureInstanceValueHolder();
        this.instance = (GlsServerInstance) _persistence_instance_vh.getValue();
        return this.instance;
    }

    public void _persistence_set_instance(final GlsServerInstance instance) {
        this._persistence_checkFetchedForSet(stringConstants[69]);
        ensureInstanceValueHolder();
        // The old value is read from the holder first so the change event reports the real
        // previous value.
        this.instance = (GlsServerInstance) _persistence_instance_vh.getValue();
        this._persistence_propertyChange(stringConstants[69], this.instance, instance);
        this.instance = instance;
        // Field and holder are both updated so later getters, which read the holder, return the
        // new value.
        _persistence_instance_vh.setValue(instance);
    }

    // Scalar accessors run the fetch-group check first; setters also report old and new values to
    // change tracking before assigning the field.
    public String _persistence_get_featureName() {
        this._persistence_checkFetched(stringConstants[9]);
        return this.featureName;
    }

    public void _persistence_set_featureName(final String featureName) {
        this._persistence_checkFetchedForSet(stringConstants[9]);
        this._persistence_propertyChange(stringConstants[9], this.featureName, featureName);
        this.featureName = featureName;
    }

    // Returns the live list; adding to or removing from it does not pass through
    // _persistence_set_counts.
    public List _persistence_get_counts() {
        this._persistence_checkFetched(stringConstants[72]);
        return this.counts;
    }

    public void _persistence_set_counts(final List counts) {
        this._persistence_checkFetchedForSet(stringConstants[72]);
        this._persistence_propertyChange(stringConstants[72], this.counts, counts);
        this.counts = counts;
    }

    public String _persistence_get_requestedString() {
        this._persistence_checkFetched(stringConstants[58]);
        return this.requestedString;
    }

    public void _persistence_set_requestedString(final String requestString) {
        this._persistence_checkFetchedForSet(stringConstants[26]);
        this._persistence_propertyChange(stringConstants[26], this.requestedString, requestString);
        this.requestedString = requestString;
    }

    public boolean _persistence_get_orphaned() {
        this._persistence_checkFetched(stringConstants[3]);
        return this.orphaned;
    }

    public void _persistence_set_orphaned(final boolean orphaned) {
        this._persistence_checkFetchedForSet(stringConstants[3]);
        // Primitive values are boxed so change tracking gets objects for the old and new values.
        this._persistence_propertyChange(stringConstants[3], new Boolean(this.orphaned), new Boolean(orphaned));
        this.orphaned = orphaned;
    }

    public FeatureType _persistence_get_type() {
        this._persistence_checkFetched(stringConstants[18]);
        return this.type;
    }

    public void _persistence_set_type(final FeatureType type) {
        this._persistence_checkFetchedForSet(stringConstants[24]);
        this._persistence_propertyChange(stringConstants[18], this.type, type);
        this.type = type;
    }

    public String _persistence_get_featureVersion() {
        this._persistence_checkFetched(stringConstants[77]);
        return this.featureVersion;
    }

    public void _persistence_set_featureVersion(final String featureVersion) {
        this._persistence_checkFetchedForSet(stringConstants[77]);
        this._persistence_propertyChange(stringConstants[77], this.featureVersion, featureVersion);
        this.featureVersion = featureVersion;
    }

    public Long _persistence_get_numeric_version() {
        this._persistence_checkFetched(stringConstants[70]);
        return this.numeric_version;
    }

    public void _persistence_set_numeric_version(final Long numeric_version) {
        this._persistence_checkFetchedForSet(stringConstants[59]);
        this._persistence_propertyChange(stringConstants[59], this.numeric_version, numeric_version);
        this.numeric_version = numeric_version;
    }

    public long _persistence_get_overdraftUsed() {
        this._persistence_checkFetched(stringConstants[54]);
        return this.overdraftUsed;
    }

    public void _persistence_set_overdraftUsed(final long overdraftUse) {
        this._persistence_checkFetchedForSet(stringConstants[54]);
        this._persistence_propertyChange(stringConstants[54], new Long(this.overdraftUsed), new Long(overdraftUse));
        this.overdraftUsed = overdraftUse;
    }

    public long _persistence_get_requested() {
        this._persistence_checkFetched(stringConstants[32]);
        return this.requested;
    }

    public void _persistence_set_requested(final long requested) {
        this._persistence_checkFetchedForSet(stringConstants[32]);
        this._persistence_propertyChange(stringConstants[32], new Long(this.requested), new Long(requested));
        this.requested = requested;
    }

    public String _persistence_get_partitionName() {
        this._persistence_checkFetched(stringConstants[52]);
        return this.partitionName;
    }

    public void _persistence_set_partitionName(final String partitionName) {
        this._persistence_checkFetchedForSet(stringConstants[52]);
        this._persistence_propertyChange(stringConstants[52], this.partitionName, partitionName);
        this.partitionName = partitionName;
    }

    // Same pattern as the instance holder, for the partition link.
    protected void ensurePartitionValueHolder() {
        if (null == _persistence_partition_vh) {
            _persistence_partition_vh = new ValueHolder(this.partition);
            _persistence_partition_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_partition_vh() {
        ensurePartitionValueHolder();
        if (_persistence_partition_vh.isCoordinatedWithProperty() || _persistence_partition_vh.isNewlyWeavedValueHolder()) {
            final GlsPartition value = this._persistence_get_partition();
            if (value != _persistence_partition_vh.getValue()) {
                _persistence_set_partition(value);
            }
        }
        return _persistence_partition_vh;
    }

    public void _persistence_set_partition_vh(final WeavedAttributeValueHolderInterface obj) {
        _persistence_partition_vh = obj;
        if (obj.isInstantiated()) {
            final GlsPartition current = this._persistence_get_partition();
            final Object value = obj.getValue();
            if (current != value) {
                this._persistence_set_partition((GlsPartition) value);
            }
        } else {
            this.partition = null;
        }
    }

    public GlsPartition _persistence_get_partition() {
        this._persistence_checkFetched(stringConstants[31]);
        ensurePartitionValueHolder();
        // Reading through the holder may load the lazy partition.
        this.partition = (GlsPartition) _persistence_partition_vh.getValue();
        return this.partition;
    }

    public void _persistence_set_partition(final GlsPartition partition) {
        this._persistence_checkFetchedForSet(stringConstants[31]);
        ensurePartitionValueHolder();
        // Old value taken from the holder before the change event, as for the instance link.
        this.partition = (GlsPartition) _persistence_partition_vh.getValue();
        this._persistence_propertyChange(stringConstants[31], this.partition, partition);
        this.partition = partition;
        _persistence_partition_vh.setValue(partition);
    }

    public Long _persistence_get_maxPerHost() {
        this._persistence_checkFetched(stringConstants[15]);
        return this.maxPerHost;
    }

    public void _persistence_set_maxPerHost(final Long maxPerHost) {
        this._persistence_checkFetchedForSet(stringConstants[15]);
        this._persistence_propertyChange(stringConstants[15], this.maxPerHost, maxPerHost);
        this.maxPerHost = maxPerHost;
    }

    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_feature_vh;

    // Same pattern as the other holders, for the feature link.
    protected void ensureFeatureValueHolder() {
        if (null == _persistence_feature_vh) {
            _persistence_feature_vh = new ValueHolder(this.feature);
            _persistence_feature_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_feature_vh() {
        ensureFeatureValueHolder();
        if (_persistence_feature_vh.isCoordinatedWithProperty() || _persistence_feature_vh.isNewlyWeavedValueHolder()) {
            final GlsFeature value = this._persistence_get_feature();
            if (value != _persistence_feature_vh.getValue()) {
                _persistence_set_feature(value);
            }
        }
        return _persistence_feature_vh;
    }

    public void _persistence_set_feature_vh(final WeavedAttributeValueHolderInterface obj) {
        _persistence_feature_vh = obj;
        if (obj.isInstantiated()) {
            final GlsFeature current = this._persistence_get_feature();
            final Object value = obj.getValue();
            if (current != value) {
                this._persistence_set_feature((GlsFeature) value);
            }
        } else {
            this.feature = null;
        }
    }

    public GlsFeature _persistence_get_feature() {
        this._persistence_checkFetched(stringConstants[53]);
        ensureFeatureValueHolder();
        // Every feature read in this class goes through here and may load the lazy feature.
        this.feature = (GlsFeature) _persistence_feature_vh.getValue();
        return this.feature;
    }

    public void _persistence_set_feature(final GlsFeature feature) {
        this._persistence_checkFetchedForSet(stringConstants[53]);
        ensureFeatureValueHolder();
        // Old value read from the holder before the change event, then field and holder are both
        // set.
        this.feature = (GlsFeature) _persistence_feature_vh.getValue();
        this._persistence_propertyChange(stringConstants[53], this.feature, feature);
        this.feature = feature;
        _persistence_feature_vh.setValue(feature);
    }

    public long _persistence_get_slice() {
        this._persistence_checkFetched(stringConstants[6]);
        return this.slice;
    }

    public void _persistence_set_slice(final long slice) {
        this._persistence_checkFetchedForSet(stringConstants[6]);
        // Every slice write, including those from setSlice and decrement, is reported to change
        // tracking here.
        this._persistence_propertyChange(stringConstants[6], new Long(this.slice), new Long(slice));
        this.slice = slice;
    }

    public long _persistence_get_reserved() {
        this._persistence_checkFetched(stringConstants[20]);
        return this.reserved;
    }

    public void _persistence_set_reserved(final long reserved) {
        this._persistence_checkFetchedForSet(stringConstants[20]);
        this._persistence_propertyChange(stringConstants[20], new Long(this.reserved), new Long(reserved));
        this.reserved = reserved;
    }

    public String _persistence_get_tenantId() {
        this._persistence_checkFetched(stringConstants[4]);
        return this.tenantId;
    }

    public void _persistence_set_tenantId(final String tenantId) {
        this._persistence_checkFetchedForSet(stringConstants[4]);
        this._persistence_propertyChange(stringConstants[4], this.tenantId, tenantId);
        this.tenantId = tenantId;
    }

    public long _persistence_get_reservedUsed() {
        this._persistence_checkFetched(stringConstants[46]);
        return this.reservedUsed;
    }

    public void _persistence_set_reservedUsed(final long reservedUsed) {
        this._persistence_checkFetchedForSet(stringConstants[25]);
        this._persistence_propertyChange(stringConstants[25], new Long(this.reservedUsed), new Long(reservedUsed));
        this.reservedUsed = reservedUsed;
    }

    public String _persistence_get_featureId() {
        this._persistence_checkFetched(stringConstants[16]);
        return this.featureId;
    }

    public void _persistence_set_featureId(final String featureId) {
        this._persistence_checkFetchedForSet(stringConstants[16]);
        this._persistence_propertyChange(stringConstants[16], this.featureId, featureId);
        this.featureId = featureId;
    }

    public boolean _persistence_get_meteredReusable() {
        this._persistence_checkFetched(stringConstants[74]);
        return this.meteredReusable;
    }

    public void _persistence_set_meteredReusable(final boolean meteredReusable) {
        this._persistence_checkFetchedForSet(stringConstants[74]);
        this._persistence_propertyChange(stringConstants[74], new Boolean(this.meteredReusable), new Boolean(meteredReusable));
        this.meteredReusable = meteredReusable;
    }

    public Long _persistence_get_returnSliceId() {
        this._persistence_checkFetched(stringConstants[65]);
        return this.returnSliceId;
    }

    public void _persistence_set_returnSliceId(final Long returnSliceId) {
        this._persistence_checkFetchedForSet(stringConstants[65]);
        this._persistence_propertyChange(stringConstants[65], this.returnSliceId, returnSliceId);
        this.returnSliceId = returnSliceId;
    }

    // Static and unsynchronised: a call replaces the value seen by all instances and threads.
    public static void setContext(String context) {
        GlsFeatureSliceEntity.context = context;
    }

    public static String getContext() {
        return context;
    }

    // Static array held by reference; setContextEntities stores the caller's array itself.
    private static BaseEntity[] contextEntities;

    /** Entities shared by the entity classes' weaving code; none unless set. */
    public static BaseEntity[] getContextEntities() {
        return contextEntities;
    }

    public static void setContextEntities(BaseEntity[] entities) {
        contextEntities = entities;
    }

    /*!
     * Memento that retains the state of a feature slice. Memento is a kind of snapshot of holding
     * object.
     * <p>Memento owns the updated values of the slice fields being modified and the previous
     * values of these fields.
     */
    public static class SliceMemento implements GlsFeatureSlice.SliceMemento {

      /*!
       * Create memento to save slice state
       *
       * @param sliceToRegister slice to be registered in memento
       * @param updatedSliceCount new slice count that the slice must get after successful updates
       * @param updatedUsedCount new used count that the slice must get after successful updates
       * @param updatedReservedUsedCount updated reserved used count value
       * @param updatedOverdraftUsedCount updated overdraft used count value
       */
      public SliceMemento(final GlsFeatureSliceEntity sliceToRegister,
                                                long updatedSliceCount,
                                                long updatedUsedCount,
                                                long updatedReservedUsedCount,
                                                long updatedOverdraftUsedCount) {

        // Updated values come from the caller, and previous values are read from the slice as it
        // is now. Example: a slice with slice 10 and used 6, built with 12 and 8, stages 12 and 8
        // with previous 10 and 6.
        this.owner = sliceToRegister;
        this.updatedSliceCount = updatedSliceCount;
        this.updatedUsedCount = updatedUsedCount;
        this.updatedReservedUsedCount = updatedReservedUsedCount;
        this.updatedOverdraftUsed = updatedOverdraftUsedCount;
        // getUsed sums the count rows, so building a memento may load the lazy counts list.
        this.prevUpdatedSliceCount = sliceToRegister.getSlice();
        this.prevUpdatedUsedCount = sliceToRegister.getUsed();
        this.prevReservedUsedCount = sliceToRegister.getReservedUsed();
        this.prevOverdraftUsed = sliceToRegister.getOverdraftUsed();
      }

      /*!
       * Create memento to save slice state
       * @param slice slice to register within memento
       * @param prevMemento previous state of slice. New values will be calculated from previous ones
       * @param sliceDiff difference of previous and new slice values
       * @param usedCountDiff difference of previous and new used values
       * @param reservedUsedDiff difference of previous and new reservedUsed values
       * @param overdraftUsedDiff difference of previous and new overdraftUsed values
       */
      public SliceMemento(final GlsFeatureSliceEntity slice,
                                                SliceMemento prevMemento,
                                                long sliceDiff,
                                                long usedCountDiff,
                                                long reservedUsedDiff,
                                                long overdraftUsedDiff) {
        this.owner = slice;
        // Previous values are the staged values of the earlier memento, not the slice's stored
        // values, so chained mementos revert only to the last staged state.
        this.prevUpdatedSliceCount = prevMemento.getSlice();
        this.prevUpdatedUsedCount = prevMemento.getUsed();
        this.prevReservedUsedCount = prevMemento.getReservedUsed();
        this.prevOverdraftUsed = prevMemento.getOverdraftUsed();
        // takes previous slice values and calculates new using diff values
        this.updatedSliceCount = this.prevUpdatedSliceCount + sliceDiff;
        this.updatedUsedCount = this.prevUpdatedUsedCount + usedCountDiff;
        this.updatedReservedUsedCount = this.prevReservedUsedCount + reservedUsedDiff;
        this.updatedOverdraftUsed = this.prevOverdraftUsed + overdraftUsedDiff;
      }

      /*! Apply the non-negative updated values that differ from the current ones to the slice
       * contained within Memento.
       */
      public void applyToSlice() {
        // Negative staged values are skipped, and unchanged ones are left alone. Slice is applied
        // first, so row limits are reset before the used change is spread over them.
        if (this.updatedSliceCount >= 0
            && this.updatedSliceCount != GlsFeatureSliceEntity.sliceOf(this.owner)) {
          // Goes through setSlice, which recomputes the per-row limits.
          owner.setSlice(this.updatedSliceCount);
        }
        if (this.updatedUsedCount >= 0 && this.updatedUsedCount != this.owner.getUsed()) {
          // Goes through setUsed, which applies the difference via adjustUsedBy and asserts that
          // rows exist.
          owner.setUsed(this.updatedUsedCount);
        }
        if (this.updatedReservedUsedCount >= 0
            && this.updatedReservedUsedCount != GlsFeatureSliceEntity.reservedUsedOf(this.owner)) {
          // Reserved-used and overdraft-used are written directly through their setters, with no
          // check against slice or limits.
          owner.setReservedUsed(this.updatedReservedUsedCount);
        }
        if (this.updatedOverdraftUsed >= 0 && this.updatedOverdraftUsed != GlsFeatureSliceEntity.overdraftUsedOf(
            this.owner)) {
          owner.setOverdraftUsed(this.updatedOverdraftUsed);
        }
      }

      /*! Reverts the updated values retained within memento.
       * <p>After this call updated values of slices contained within memento are of previous versions,
       * i.e. switches calculated values to the ones got before update being applied */
      public void revertUpdates() {
        // Only the staged values change; the slice is not touched until applyToSlice runs.
        this.updatedSliceCount = this.prevUpdatedSliceCount;
        this.updatedUsedCount = this.prevUpdatedUsedCount;
        this.updatedReservedUsedCount = this.prevReservedUsedCount;
        this.updatedOverdraftUsed = this.prevOverdraftUsed;
      }

      /*! Sets the updated slice count to the previous one changed by {@code sliceDiff}. */
      public void setDelta(long sliceDiff) {
        // Example: previous slice 10 and sliceDiff -3 stage 7; the other staged values stay as
        // they are.
        this.updatedSliceCount = this.prevUpdatedSliceCount + sliceDiff;
      }

      /*! Stores the updated values as the previous ones. */
      public void commitUpdates() {
        // After this, revertUpdates returns to the values just committed instead of the older
        // ones.
        this.prevUpdatedSliceCount = this.updatedSliceCount;
        this.prevUpdatedUsedCount = this.updatedUsedCount;
        this.prevReservedUsedCount = this.updatedReservedUsedCount;
        this.prevOverdraftUsed = this.updatedOverdraftUsed;
      }

      /*!
       * Returns {@code updatedSliceCount}
       *
       * @return {@code updatedSliceCount}.
       */
      public long getSlice() {
        return updatedSliceCount;
      }

      /*!
       * Returns {@code updatedUsedCount}.
       *
       * @return {@code updatedUsedCount}.
       */
      public long getUsed() {
        return updatedUsedCount;
      }

      @Override
      public String toString() {
        // Joins the staged and previous slice and used values with string-table text; reserved and
        // overdraft values are not shown.
        return new StringJoiner(strings[2], SliceMemento.class.getSimpleName() + "", "")
            .add(strings[1] + updatedSliceCount)
            .add(strings[3] + updatedUsedCount)
            .add(strings[0] + prevUpdatedSliceCount)
            .add(strings[4] + prevUpdatedUsedCount)
            .toString();
      }

      /*!
       * Returns {@code updatedReservedUsedCount}.
       *
       * @return {@code updatedReservedUsedCount}.
       */
      public long getReservedUsed() {
        return updatedReservedUsedCount;
      }

      /*!
       * Returns {@code updatedOverdraftUsed}.
       *
       * @return {@code updatedOverdraftUsed}.
       */
      public long getOverdraftUsed() {
        return updatedOverdraftUsed;
      }

      /**
       * Changes only the previous used value, so it affects a later revertUpdates or chained
       * memento, not the staged value.
       */
      public void setNormalUsed(long usedCount) {
        this.prevUpdatedUsedCount = usedCount;
      }

      private long updatedSliceCount;    // new slice value
      private long updatedUsedCount; // new used count value

      private long updatedReservedUsedCount; // new reserved_used value
      private long updatedOverdraftUsed; // new overdraft_used_count value

      // next fields hold previous values applied to slice during previous update
      private long prevUpdatedSliceCount;
      private long prevUpdatedUsedCount;
      private long prevReservedUsedCount;
      private long prevOverdraftUsed;

      /**
       * Slice that applyToSlice writes to; fixed when the memento is built.
       */
      final GlsFeatureSliceEntity owner;

      /**
       * Text pieces for toString, filled once by the static block below.
       */
      private static final String[] strings;

      // builds the string table of this class
      static {
        // Builds the five-entry table, reading data in chunks whose lengths are given by the
        // character after each chunk, in two blocks with separate keys.
        String[] decoded = new String[5];
        int index = 0;
        String data = "";
        int dataLength = ""
            .length();
        char chunkLength = '\u0016';
        int offset = -1;
        // With no data to read, the freshly created array is assigned as is; otherwise the loop
        // assigns it after the last chunk.
        if (dataLength == 0) {
          strings = decoded;
        } else
        outer: while (true) {
          int key = 93;
          offset++;
          String chunk = data.substring(offset, offset + chunkLength);
          int state = -1;
          while (true) {
            int mode = state;
            int modeCopy = state;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            char[] buffer = chars;
            int chunkKey = key;
            int pos = 0;
            while (true) {
              int count = charCount;
              char[] bufferCopy = buffer;
              int keyCopy = chunkKey;
              charCount = count;
              if (count <= pos) {
                String decodedString = new String(buffer).intern();
                int countCopy = charCount;
                // Mode is -1 while the first block is read and 0 for the second; the second block
                // ends the loop once its data runs out.
                switch (mode) {
                  case 0:
                    decoded[index++] = decodedString;
                    if ((offset += chunkLength) < dataLength) {
                      chunkLength = data.charAt(offset);
                      break;
                    }
                    strings = decoded;
                    break outer;
                  default:
                    decoded[index++] = decodedString;
                    if ((offset += chunkLength) < dataLength) {
                      chunkLength = data.charAt(offset);
                      continue outer;
                    }
                    data = "";
                    dataLength = ""
                        .length();
                    // Starting chunk length for the second block, which is read with key 100.
                    chunkLength = '\u0011';
                    offset = -1;
                    break;
                }
                key = 100;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                state = 0;
                break;
              }
              char[] target = buffer;
              int charKey = chunkKey;
              int charIndex = pos;
              char original = target[charIndex];
              int mask;
              // The mask depends on the character's position in the chunk, repeating every 7
              // characters, and is combined with the block key.
              switch (pos % 7) {
                case 0:
                  mask = 91;
                  break;
                case 1:
                  mask = 88;
                  break;
                case 2:
                  mask = 49;
                  break;
                case 3:
                  mask = 127;
                  break;
                case 4:
                  mask = 41;
                  break;
                case 5:
                  mask = 79;
                  break;
                default:
                  mask = 40;
                  break;
              }
              target[charIndex] = (char) (original ^ (charKey ^ mask));
              pos++;
            }
          }
        }
      }
    }
}
