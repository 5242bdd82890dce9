/*
 * Maps one stored license feature row to the GlsFeature interface, keeping its columns and
 * deriving its live counts from its slice list. Each public getter and setter goes through a
 * matching _persistence_get_ or _persistence_set_ pair. That pair first asks the persistence layer
 * to fetch or allow the attribute, then reports old and new values for change tracking, and only
 * then touches the field. The server-instance reference is kept in step with a lazily loaded value
 * holder, and setInstance also copies the instance's tenant id. Used, overdraft-used and reserved
 * counts are summed over GlsFeatureSlice objects, so asking for them loads the slices. Log labels
 * and attribute names come from a static masked string table, unpacked once at class load and
 * decoded entry by entry on first lookup.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.LogHelpers;
import com.tellenix.glservice.LazyIterable;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Persistent feature entity that also implements EclipseLink's PersistenceWeaved family of
 * interfaces, so the provider drives fetch groups, lazy loading and change tracking through the
 * _persistence_ methods below. The named graph lets a query load the slices list together with the
 * feature; without it, every slice-derived count fetches the slices lazily on first use.
 */
@NamedEntityGraph(name = "feature.fslices.graph",
        attributeNodes = {@NamedAttributeNode("slices")})
@Entity
@Table(name = "gls_feature")
@Cache
public class GlsFeatureEntity extends BaseEntity implements GlsFeature, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
    private static final long serialVersionUID = 5915073187718124152L;

    // Lazy link to the owning server instance. Access goes through _persistence_instance_vh, so
    // this field can lag behind the holder until _persistence_get_instance refreshes it. The
    // instance id, together with featureId, is the identity used by equals and hashCode.
    @ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    // Stored by ordinal because @Enumerated names no EnumType here, so reordering FeatureType
    // constants changes the meaning of existing rows. isConcurrent and isMetered compare against
    // this value.
    @Enumerated
    @Column(name = "type", nullable = false)
    private FeatureType type;

    @Column(name = "feature_name", nullable = false)
    private String featureName;

    @Column(name = "feature_version", nullable = false)
    private String featureVersion;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expiry")
    private Date expiry;

    // Licensed count. A value of 0 marks an uncounted feature for isUncounted and switches overage
    // off in getOverageAmount.
    @Column(name = "feature_count")
    private long featureCount;

    // Overdraft allowed on top of featureCount. Long.MAX_VALUE is the sentinel for an uncapped
    // overdraft, tested by isUncappedOverdraft and getOverageAmount.
    @Column(name = "overdraft_count")
    private long overdraftCount;

    // Column written by setOverdraftUsedCount and returnOverdraftUsedCount and read by
    // toCompactString. getOverdraftUsedCount does not read it; it sums the slices instead.
    @Column(name = "overdraft_used_count")
    private long overdraftUsedCount;

    // Same split as overdraftUsedCount: setUsed and returnUsedCount write this column and
    // toCompactString shows it, while getUsed sums the slices.
    @Column(name = "used")
    private long used;

    // Plain column, unlike used: the getter, setter and returnSharedUsedCount all read and write
    // this field directly.
    @Column(name = "shared_used")
    private long sharedUsed;

    // Stored reserved counts. getReserved does not consult them; it rebuilds a reserved figure
    // from the slices.
    @Column(name = "assigned_reserved")
    private long assignedReserved;

    @Column(name = "unassigned_reserved")
    private long unassignedReserved;

    @Column(name = "vendorstring")
    private String vendorString;

    @Column(name = "issuer")
    private String issuer;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "issued")
    private Date issued;

    @Column(name = "notice")
    private String notice;

    @Column(name = "serialnumber")
    private String serialNumber;

    @Column(name = "borrow_interval")
    private Integer borrowInterval;

    @Column(name = "renew_interval")
    private Integer renewInterval;

    // Feature identifier; with the instance id it decides equals and hashCode, and mergeProperties
    // never overwrites it.
    @Column(name = "feature_id", nullable = false)
    private String featureId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "starts")
    private Date starts;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "entitlement_expiration")
    private Date entitlementExpiration;

    // Stored by ordinal like type. ORPHANED_FEATURE switches getUsed to count only orphaned
    // slices.
    @Enumerated
    @Column(name = "feature_kind", nullable = false)
    private FeatureKind featureKind;

    @Column(name = "vendor")
    private String vendor;

    @Column(name = "metered_undo_interval")
    private int meteredUndoInterval;

    @Column(name = "metered_reusable")
    private boolean meteredReusable;

    // Number of seconds. getReceivedTime wraps it in a Timestamp with SECONDS units, while the
    // setter takes the raw long.
    @Column(name = "received_time")
    private long receivedTime;

    // Not copied by mergeProperties, so a merge keeps the existing numeric version.
    @Column(name = "numeric_version")
    private Long numericVersion;

    // Line items cascade persist and merge, and rows dropped from the list are deleted through
    // orphanRemoval. The line-item side owns the foreign key through mappedBy, and the list is
    // ordered by id ascending.
    @OneToMany(targetEntity = GlsLineItemInfoEntity.class, mappedBy = "feature", fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @OrderBy("id ASC")
    @JoinColumn(name = "feature", nullable = false)
    private List<GlsLineItemInfo> lineItems = new ArrayList<>();

    // Slices cascade only REMOVE, so a slice appended through join is not persisted by saving this
    // feature. A slice dropped from the list is deleted through orphanRemoval. The id ordering
    // gives the sums and the findFirst in getReserved a stable order.
    @OneToMany(targetEntity = GlsFeatureSliceEntity.class, mappedBy = "feature", fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true)
    @OrderBy("id ASC")
    @JoinColumn(name = "feature", nullable = false)
    private List<GlsFeatureSlice> slices = new ArrayList<>();

    // Written by setInstance, which copies it from the server instance. No other typed setter
    // touches it.
    @Column(name = "tenant_id")
    private String tenantId;

    // Signed feature bytes, required. The getter hands out a copy, while the setter stores the
    // array it is given as is.
    @Lob
    @Column(name = "signed_feature", length = 8000, nullable = false)
    private byte[] signedFeature;

    /** Selectors dictionary in binary form. */
    @Basic
    @Lob
    @Column(name = "selectors_dictionary", length = 8192)
    private byte[] selectorsDictionary;

    /** Server host ids. */
    @Column(name = "serverhostids")
    private String serverHostIds;

    // Stored by constant name, unlike type and featureKind. Renaming a LicenseVersionFormat
    // constant breaks existing rows, but reordering the constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "version_format")
    private SharedConstants.LicenseVersionFormat versionFormat;

    // Value holder backing instance for lazy loading. It is transient and excluded from XML
    // binding, so it is never stored as a column or serialized as data.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

    public Timestamp getReceivedTime() {
        return new Timestamp(_persistence_get_receivedTime(), SharedConstants.PropTimeUnits.SECONDS);
    }

    @Override
    public SharedConstants.LicenseVersionFormat getVersionFormat() {
        return _persistence_get_versionFormat();
    }

    public void setVersionFormat(SharedConstants.LicenseVersionFormat versionFormat) {
        _persistence_set_versionFormat(versionFormat);
    }

    // Parses the stored string on every call. A FlxException is logged as a warning and reported
    // as an empty list, so a malformed value looks the same as having no host ids.
    @Override
    public List<HostId> getServerHostIds() {
        try {
            return HostId.stringToList(_persistence_get_serverHostIds());
        } catch (FlxException fxe) {
            log.warn(lookupString(11046, 24008), fxe);
            return Collections.emptyList();
        }
    }

    public void setServerHostIds(String serverHostIds) {
        _persistence_set_serverHostIds(serverHostIds);
    }

    // setInstance is the only typed method here that fills this value.
    public String getTenantId() {
        return _persistence_get_tenantId();
    }

    @Override
    public GlsServerInstance getInstance() {
        return _persistence_get_instance();
    }

    // instance must not be null: its tenant id is read right after the reference has been stored,
    // keeping tenantId in step with the owning instance.
    public void setInstance(GlsServerInstance instance) {
        _persistence_set_instance(instance);
        _persistence_set_tenantId(instance.getTenantId());
    }

    @Override
    public FeatureType getType() {
        return _persistence_get_type();
    }

    @Override
    public boolean isConcurrent() {
        return _persistence_get_type() == FeatureType.CONCURRENT;
    }

    @Override
    public boolean isMetered() {
        return _persistence_get_type() == FeatureType.METERED;
    }

    public void setType(FeatureType type) {
        _persistence_set_type(type);
    }

    @Override
    public String getFeatureName() {
        return _persistence_get_featureName();
    }

    public void setFeatureName(String featureName) {
        _persistence_set_featureName(featureName);
    }

    @Override
    public String getFeatureVersion() {
        return _persistence_get_featureVersion();
    }

    public void setFeatureVersion(String featureVersion) {
        _persistence_set_featureVersion(featureVersion);
    }

    @Override
    public Date getExpiry() {
        return _persistence_get_expiry();
    }

    public void setExpiry(Date expiry) {
        _persistence_set_expiry(expiry);
    }

    // A null expiry means the feature never expires. With bDaysWithin the cut-off moves 14 hours
    // past expiry. For an expiry at T, a current time of T+10h gives false with the flag and true
    // without it, and T+15h gives true either way. after is strict, so exactly T (or T+14h with
    // the flag) is not expired yet.
    @Override
    public boolean hasExpired(Date theCurrentTime, boolean bDaysWithin) {
        int hoursOffset = bDaysWithin ? 14 : 0;
        return _persistence_get_expiry() != null && theCurrentTime.after(DateUtils.addHours(_persistence_get_expiry(), hoursOffset));
    }

    // A null start counts as already started. With bDaysFront the start is pulled 12 hours
    // earlier: for a start at T, a current time of T-6h gives true with the flag and false
    // without. Because after is strict, a current time exactly at the adjusted start still gives
    // false.
    @Override
    public boolean hasStarted(Date theCurrentTime, boolean bDaysFront) {
        int hoursOffset = bDaysFront ? 12 : 0;
        return _persistence_get_starts() == null || theCurrentTime.after(DateUtils.addHours(_persistence_get_starts(), -hoursOffset));
    }

    @Override
    public long getFeatureCount() {
        return _persistence_get_featureCount();
    }

    // Plain column write with change tracking; nothing derived from slices is touched.
    public void setFeatureCount(long featureCount) {
        _persistence_set_featureCount(featureCount);
    }

    @Override
    public long getOverdraftCount() {
        return _persistence_get_overdraftCount();
    }

    public void setOverdraftCount(long overdraftCount) {
        _persistence_set_overdraftCount(overdraftCount);
    }

    // Sums getOverdraftUsed over slices that are not orphaned and lie in the default partition,
    // ignoring the overdraftUsedCount column. Example: a default slice using 2, an orphaned
    // default slice using 4 and an other-partition slice using 1 give 2. Loads the slices if they
    // are not loaded yet.
    @Override
    public long getOverdraftUsedCount() {
        return getSlices().stream()
                .filter(t -> (!t.isOrphaned() && t.isInDefaultPartition()))
                .mapToLong(GlsFeatureSlice::getOverdraftUsed)
                .sum();
    }

    public void setOverdraftUsedCount(long overdraftUsedCount) {
        _persistence_set_overdraftUsedCount(overdraftUsedCount);
    }

    // Clamps the return to what is in use and reports how much was taken. With 3 in use and 5
    // returned, it gives back 3 and writes 0 to the overdraftUsedCount column. The slices
    // themselves are not changed, and getOverdraftUsedCount keeps reading them.
    public long returnOverdraftUsedCount(long returnedCount) {
        long mayReturnUsedCount = Math.min(getOverdraftUsedCount(), returnedCount);
        setOverdraftUsedCount(getOverdraftUsedCount() - mayReturnUsedCount);
        return mayReturnUsedCount;
    }

    // An ORPHANED_FEATURE counts only its orphaned slices. Every other kind, including a null
    // kind, counts only non-orphaned slices in every partition. Example: slices using 2 and 3 plus
    // an orphaned slice using 4 give 5, or 4 for an orphaned feature.
    @Override
    public long getUsed() {
        if (getFeatureKind() == FeatureKind.ORPHANED_FEATURE) {
            return getSlices().stream()
                    .filter(GlsFeatureSlice::isOrphaned)
                    .mapToLong(GlsFeatureSlice::getUsed)
                    .sum();
        }

        return getSlices().stream()
                .filter(t -> (!t.isOrphaned()))
                .mapToLong(GlsFeatureSlice::getUsed)
                .sum();
    }

    // Writes the used column only; getUsed keeps returning the slice sum.
    public void setUsed(long used) {
        _persistence_set_used(used);
    }

    public long getSharedUsed() {
        return _persistence_get_sharedUsed();
    }

    public void setSharedUsed(long sharedUsed) {
        _persistence_set_sharedUsed(sharedUsed);
    }

    public long getAssignedReserved() {
        return _persistence_get_assignedReserved();
    }

    public void setAssignedReserved(long assignedReserved) {
        _persistence_set_assignedReserved(assignedReserved);
    }

    public long getUnassignedReserved() {
        return _persistence_get_unassignedReserved();
    }

    public void setUnassignedReserved(long unassignedReserved) {
        _persistence_set_unassignedReserved(unassignedReserved);
    }

    /**
     * Reconstruct the reserved feature count from the slices.
     * <p>
     * If there is more than one non-orphaned slice, return the sum of the
     * requested counts of all slices outside the default partition. Otherwise
     * return the reserved count of the default-partition slice, or 0 if there
     * is none.
     *
     * @return count of reserved licenses, from slices
     */
    @Transient
    public long getReserved() {
        List<GlsFeatureSlice> slices = getSlices().stream()
                .filter(t -> !t.isOrphaned())
                .collect(Collectors.toList());
        // Several non-orphaned slices: sum what the non-default partitions requested. Example: a
        // default slice reserving 7 plus slices A requesting 2 and B requesting 3 give 5, because
        // the default slice's own reserved count plays no part in this branch.
        if (slices.size() > 1) {
            return slices.stream()
                    .filter(c -> !c.isInDefaultPartition())
                    .mapToLong(GlsFeatureSlice::getRequested)
                    .sum();
        } else {
            // Zero or one non-orphaned slice. A lone default slice reserving 4 gives 4, while a
            // lone slice outside the default partition, or no slice at all, gives 0.
            return slices.stream()
                    .filter(GlsFeatureSlice::isInDefaultPartition)
                    .findFirst()
                    .map(GlsFeatureSlice::getReserved)
                    .orElse(0L);
        }
    }

    @Override
    public String getVendorString() {
        return _persistence_get_vendorString();
    }

    public void setVendorString(String vendorString) {
        _persistence_set_vendorString(vendorString);
    }

    @Override
    public String getIssuer() {
        return _persistence_get_issuer();
    }

    public void setIssuer(String issuer) {
        _persistence_set_issuer(issuer);
    }

    @Override
    public Date getIssued() {
        return _persistence_get_issued();
    }

    public void setIssued(Date issued) {
        _persistence_set_issued(issued);
    }

    @Override
    public String getNotice() {
        return _persistence_get_notice();
    }

    public void setNotice(String notice) {
        _persistence_set_notice(notice);
    }

    @Override
    public String getSerialNumber() {
        return _persistence_get_serialNumber();
    }

    public void setSerialNumber(String serialNumber) {
        _persistence_set_serialNumber(serialNumber);
    }

    @Override
    public Integer getBorrowInterval() {
        return _persistence_get_borrowInterval();
    }

    public void setBorrowInterval(Integer borrowInterval) {
        _persistence_set_borrowInterval(borrowInterval);
    }

    @Override
    public Integer getRenewInterval() {
        return _persistence_get_renewInterval();
    }

    public void setRenewInterval(Integer renewInterval) {
        _persistence_set_renewInterval(renewInterval);
    }

    @Override
    public String getFeatureId() {
        return _persistence_get_featureId();
    }

    public void setFeatureId(String featureId) {
        _persistence_set_featureId(featureId);
    }

    @Override
    public Date getStarts() {
        return _persistence_get_starts();
    }

    public void setStarts(Date starts) {
        _persistence_set_starts(starts);
    }

    @Override
    public Date getEntitlementExpiration() {
        return _persistence_get_entitlementExpiration();
    }

    public void setEntitlementExpiration(Date entitlementExpiration) {
        _persistence_set_entitlementExpiration(entitlementExpiration);
    }

    @Override
    public FeatureKind getFeatureKind() {
        return _persistence_get_featureKind();
    }

    @Override
    public void setFeatureKind(FeatureKind featureKind) {
        _persistence_set_featureKind(featureKind);
    }

    public String getVendor() {
        return _persistence_get_vendor();
    }

    public void setVendor(String vendor) {
        _persistence_set_vendor(vendor);
    }

    @Override
    public boolean isMeteredReusable() {
        return _persistence_get_meteredReusable();
    }

    public void setMeteteredReusable(boolean meteredReusable) {
        _persistence_set_meteredReusable(meteredReusable);
    }

    @Override
    public int getMeteredUndoInterval() {
        return _persistence_get_meteredUndoInterval();
    }

    public void setMeteredUndoInterval(int meteredUndoInterval) {
        _persistence_set_meteredUndoInterval(meteredUndoInterval);
    }

    // Parses the stored array itself, not the copy that getSignedFeature hands out. Parse problems
    // reach the caller as the declared FlxException.
    @Override
    @Transient
    public Feature getSignedFeatureAsFeature() throws FlxException {
        return new Feature(_persistence_get_signedFeature());
    }

    // Copies the array so a caller cannot change the stored bytes in place. A null column stays
    // null.
    @Override
    public byte[] getSignedFeature() {
        return _persistence_get_signedFeature() == null
                ? null
                : Arrays.copyOf(_persistence_get_signedFeature(), _persistence_get_signedFeature().length);
    }

    public void setSignedFeature(byte[] signedFeature) {
        _persistence_set_signedFeature(signedFeature);
    }

    @Override
    public void setReceivedTime(long receivedTime) {
        _persistence_set_receivedTime(receivedTime);
    }

    // Converted from the stored bytes on every call. A null column gives null rather than an empty
    // dictionary.
    @Override
    public Dictionary getSelectorsDictionary() {
        return _persistence_get_selectorsDictionary() != null
                ? Dictionary.fromByte(_persistence_get_selectorsDictionary())
                : null;
    }

    // Serializes through Dictionary.toByte, and passing null clears the column. This pairs with
    // getSelectorsDictionary, so mergeProperties can copy the dictionary across.
    public void setSelectorsDictionary(Dictionary selectorsDictionary) {
        _persistence_set_selectorsDictionary((selectorsDictionary != null)
                ? Dictionary.toByte(selectorsDictionary)
                : null);
    }

    @Override
    public Long getNumericVersion() {
        return _persistence_get_numericVersion();
    }

    public void setNumericVersion(Long value) {
        _persistence_set_numericVersion(value);
    }

    @Override
    public List<GlsLineItemInfo> getLineItems() {
        return _persistence_get_lineItems();
    }

    @Override
    public void setLineItems(List<GlsLineItemInfo> lineItems) {
        _persistence_set_lineItems(lineItems);
    }

    @Override
    public boolean isUncappedOverdraft() {
        // Long.MAX_VALUE in overdraftCount is the sentinel for an unlimited overdraft.
        return this.getOverdraftCount() == Long.MAX_VALUE;
    }

    @Override
    public boolean isUncounted() {
        // A featureCount of 0 means the feature is not counted at all.
        return this.getFeatureCount() == 0L;
    }

    // Only sets the back-reference on the usage; this feature keeps no list of usages.
    @Override
    public void join(GlsUsage theUsage) {
        theUsage.setFeature(this);
    }

    // Appends to the slice list without setting the slice's own feature reference. The slice side
    // owns the mapping, so the stored link follows the slice's reference. With only REMOVE
    // cascading, the slice must be persisted on its own.
    @Override
    public void join(GlsFeatureSlice theSlice) {
        _persistence_get_slices().add(theSlice);
    }

    @Override
    public List<GlsFeatureSlice> getSlices() {
        return _persistence_get_slices();
    }

    /**
     * Gets the number of licenses over owned/purchased.
     * <p>If feature was counted, and had limited overdraft, then return the
     * number of used licenses over overdrafted max.
     *
     * @return number of overdrafted licenses used.
     */
    @Override
    public long getOverageAmount() {
        // getUsed is called through the supplier up to twice, and each call sums the slices again.
        Supplier<Long> used = this::getUsed;
        // The sum would overflow when overdraftCount is Long.MAX_VALUE, but the second test below
        // rules that case out before the sum is used.
        long overdraftMax = this.getFeatureCount() + this.getOverdraftCount();
        // Example: featureCount 10 and overdraft 5 give a maximum of 15; used 18 gives 3, used 15
        // gives 0 and used 14 gives 0. A featureCount of 0 or an uncapped overdraft always gives
        // 0.
        return (this.getFeatureCount() != 0
                && this.getOverdraftCount() != Long.MAX_VALUE
                && used.get() >= overdraftMax)
                ? (used.get() - overdraftMax)
                : 0L;
    }

    // Orders by feature name, then by version through Feature.compareVersions, then by expiry
    // date.
    @Override
    public int compareTo(GlsFeature o) {
        BaseEntity[] contextEntities = GlsFeatureSliceEntity.getContextEntities();
        int res = _persistence_get_featureName().compareTo(o.getFeatureName());
        if (res == 0) {
            res = Feature.compareVersions(_persistence_get_featureVersion(), o.getFeatureVersion());
            if (res == 0) {
                // When GlsFeatureSliceEntity.getContextEntities() returns null, a null expiry on
                // this feature orders it first, even if the other expiry is also null. Otherwise a
                // null expiry on the other feature orders this one after it.
                if (_persistence_get_expiry() == null) {
                    res = -1;
                    if (contextEntities == null) return res;
                }
                if (o.getExpiry() == null) {
                    res = 1;
                    if (contextEntities == null) return res;
                }
                res = _persistence_get_expiry().compareTo(o.getExpiry());
            }
        }
        return res;
    }

    // Copies the licensing properties from theFT onto this entity through the tracked setters, so
    // each change is recorded. instance, featureId, tenantId, vendor, numericVersion,
    // receivedTime, used, sharedUsed, line items and slices are left alone, so identity and hash
    // code survive a merge. Overdraft used is taken from theFT's getter, which for another entity
    // of this class is its slice sum. Server host ids round-trip through HostId.listToString, so
    // an unparsable source value is stored as the string form of an empty list.
    @Override
    public void mergeProperties(GlsFeature theFT) {
        setFeatureKind(theFT.getFeatureKind());
        setExpiry(theFT.getExpiry());
        BaseEntity[] contextEntities = GlsFeatureSliceEntity.getContextEntities();
        setFeatureCount(theFT.getFeatureCount());
        setFeatureName(theFT.getFeatureName());
        setFeatureVersion(theFT.getFeatureVersion());
        setIssued(theFT.getIssued());
        setIssuer(theFT.getIssuer());
        setMeteredUndoInterval(theFT.getMeteredUndoInterval());
        setMeteteredReusable(theFT.isMeteredReusable());
        setNotice(theFT.getNotice());
        setOverdraftCount(theFT.getOverdraftCount());
        setOverdraftUsedCount(theFT.getOverdraftUsedCount());
        setSerialNumber(theFT.getSerialNumber());
        setSignedFeature(theFT.getSignedFeature());
        setStarts(theFT.getStarts());
        setEntitlementExpiration(theFT.getEntitlementExpiration());
        setType(theFT.getType());
        setVendorString(theFT.getVendorString());
        setBorrowInterval(theFT.getBorrowInterval());
        setRenewInterval(theFT.getRenewInterval());
        setSelectorsDictionary(theFT.getSelectorsDictionary());
        setServerHostIds(HostId.listToString(theFT.getServerHostIds()));
        setVersionFormat(theFT.getVersionFormat());
        // When BaseEntity.getFlowFlag() is 0, installs a fresh three-slot array as
        // GlsFeatureSliceEntity's context entities. compareTo, toString and
        // _persistence_set_instance_vh test that value for null.
        if (BaseEntity.getFlowFlag() == 0) {
            GlsFeatureSliceEntity.setContextEntities(new BaseEntity[3]);
        }
    }

    /**
     * Return used count.
     *
     * @param returnedCount number of used licenses returned
     * @return number of licenses actually returned
     */
    public long returnUsedCount(long returnedCount) {
        // getUsed sums the slices, and the result is written to the used column. With 4 in use and
        // 6 returned, 4 is reported and 0 is stored; the slices are not changed.
        long mayReturnUsedCount = Math.min(getUsed(), returnedCount);
        setUsed(getUsed() - mayReturnUsedCount);
        return mayReturnUsedCount;
    }

    // Works on the sharedUsed column for both the clamp and the write. With 2 shared in use and 5
    // returned, it reports 2 and leaves 0.
    public long returnSharedUsedCount(long returnedCount) {
        long mayReturnSharedUsedCount = Math.min(getSharedUsed(), returnedCount);
        setSharedUsed(getSharedUsed() - mayReturnSharedUsedCount);
        return mayReturnSharedUsedCount;
    }

    // Double dispatch: the database service decides how a feature is stored.
    @Override
    public void save(DbService dbService) {
        dbService.saveFeature(this);
    }

    // Part of the identity used by hashCode and equals. A feature with no instance counts as id 0,
    // and reading it may load the instance through the value holder. The instance must already
    // have an id, since getId() is unboxed directly.
    private Long getInstanceId() {
        return _persistence_get_instance() != null ? _persistence_get_instance().getId().longValue() : 0L;
    }

    // Hash over instance id and featureId only, matching equals. Changing either while the entity
    // sits in a hash-based set or map strands it there; mergeProperties changes neither.
    @Override
    public int hashCode() {
        return Objects.hash(
                getInstanceId(),
                _persistence_get_featureId()
        );
    }

    // instanceof lets subclasses compare equal. Counts, dates and slices play no part, so two rows
    // with the same instance and feature id are equal even if their data differs.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GlsFeatureEntity)) return false;
        GlsFeatureEntity that = (GlsFeatureEntity) obj;
        return Objects.equals(this.getInstanceId(), that.getInstanceId())
                && Objects.equals(_persistence_get_featureId(), that._persistence_get_featureId());
    }

    // Concatenates table labels with field values for logging. The slice-derived overdraft-used
    // and used counts are shown only when the slices are already loaded, otherwise a table
    // placeholder is printed, so logging does not force that lazy load; getReserved is evaluated
    // either way.
    @Override
    public String toString() {
        BaseEntity[] contextEntities = GlsFeatureSliceEntity.getContextEntities();
        String ret = lookupString(11089, -32270) +
                super.toString() +
                lookupString(11091, -13758) + getType() +
                lookupString(11054, -24640) + getFeatureName() +
                lookupString(11075, -17548) + getFeatureVersion() +
                lookupString(11033, -6260) + getFeatureId() +
                lookupString(11027, 14738) + getFeatureCount() +
                lookupString(11113, 30883) + getOverdraftCount() +
                lookupString(11086, -5559) + (isSlicesLoaded() ? getOverdraftUsedCount() : lookupString(11096, -26077)) +
                lookupString(11073, 4514) + (isSlicesLoaded() ? getUsed() : lookupString(11072, -32293)) +
                lookupString(11028, -22700) + getSharedUsed() +
                lookupString(11044, -18023) + getReserved() +
                LogHelpers.logNonNull(lookupString(11063, -27758), getExpiry()) +
                LogHelpers.logNonNull(lookupString(11025, 3636), getVendorString()) +
                LogHelpers.logNonNull(lookupString(11045, 27315), getIssuer()) +
                LogHelpers.logNonNull(lookupString(11057, 19919), getIssued()) +
                LogHelpers.logNonNull(lookupString(11015, 27863), getNotice()) +
                LogHelpers.logNonNull(lookupString(11017, -26125), getSerialNumber()) +
                LogHelpers.logNonNull(lookupString(11067, 4837), getStarts()) +
                LogHelpers.logNonNull(lookupString(11071, -9496), getEntitlementExpiration()) +
                lookupString(11085, -6218) + getFeatureKind() +
                LogHelpers.logNonNull(lookupString(11080, -23318), getVendor()) +
                lookupString(11053, -10862) + getMeteredUndoInterval() +
                lookupString(11018, 13170) + isMeteredReusable() +
                lookupString(11036, 29914) + getReceivedTime() +
                lookupString(11068, -19779) + LogHelpers.toString(getSelectorsDictionary()) +
                lookupString(11078, -32277) + this.getServerHostIds() +
                lookupString(11009, 24948) + this.getVersionFormat() +
                "";
        // While GlsFeatureSliceEntity holds context entities, each call also increments the
        // BaseEntity flow counter that is shared across entities.
        if (contextEntities != null) {
            int flowCounter = BaseEntity.getFlowCounter();
            flowCounter++;
            BaseEntity.setFlowCounter(flowCounter);
        }
        return ret;
    }

    // Shows the raw overdraftUsedCount and used columns rather than the slice sums, so its numbers
    // can differ from toString. getReserved still reads the slices.
    public String toCompactString() {
        return lookupString(11097, 15325) +
                super.toString() +
                lookupString(11042, 25993) + _persistence_get_featureName() +
                lookupString(11024, -12647) + _persistence_get_featureVersion() +
                lookupString(11052, -14203) + _persistence_get_featureCount() +
                lookupString(11119, -30625) + _persistence_get_overdraftCount() +
                lookupString(11029, 12594) + _persistence_get_overdraftUsedCount() +
                lookupString(11049, -27433) + _persistence_get_used() +
                lookupString(11102, -25814) + _persistence_get_sharedUsed() +
                lookupString(11016, -2162) + getReserved() +
                lookupString(11083, 16475) + _persistence_get_unassignedReserved() +
                "";
    }

    @Override
    public boolean isSlicesLoaded() {
        // Asks LazyIterable whether the lazy list has already been read, without triggering a
        // load.
        return LazyIterable.isListLoaded(getSlices());
    }

    // True after the entitlement expiration and not after the expiry, with both moved 14 hours
    // later when forDaysAround is set. It reads the system clock instead of taking the time as a
    // parameter.
    @Transient
    @Override
    public boolean isInGracePeriod(boolean forDaysAround) {
        // Example with entitlement end E and expiry E+48h: a current time of E+10h is in grace.
        // E+5h is in grace only without the flag, and exactly E+48h is still in grace without it.
        // When entitlementExpiration is set, expiry must be set too, since DateUtils.addHours
        // rejects a null date with IllegalArgumentException.
        if (_persistence_get_entitlementExpiration() == null) {
            return false;
        }
        int offset = forDaysAround ? 14 : 0;
        Date expiry = DateUtils.addHours(getExpiry(), offset);
        Date entitlementExpiry = DateUtils.addHours(getEntitlementExpiration(), offset);
        // now lies after the entitlement expiration and not after the expiry
        Date now = new Date(System.currentTimeMillis());
        return now.after(entitlementExpiry) && now.compareTo(expiry) <= 0;
    }

    // Runs after a shallow clone. It gives the copy its own value holder so that setting the
    // copy's instance leaves the original's holder alone. It also clears the listener, fetch
    // group, session and primary key, so the copy starts with none of them.
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (this._persistence_instance_vh != null) {
            this._persistence_instance_vh = (WeavedAttributeValueHolderInterface)this._persistence_instance_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject original) {
        // Factory used by the persistence layer; it ignores original and returns an empty entity.
        return new GlsFeatureEntity();
    }

    // Generic read by attribute name. Names are compared with == against interned table entries,
    // so the caller must pass an interned string, as string literals are. Unmatched names fall
    // through to BaseEntity. Fields are read directly, without fetch checks or holder refresh.
    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == lookupString(11071, -9496)) {
            return entitlementExpiration;
        } else if (attributeName == lookupString(11010, 1899)) {
            return slices;
        } else if (attributeName == lookupString(11050, 31566)) {
            return instance;
        } else if (attributeName == lookupString(11040, -221)) {
            return overdraftCount;
        } else if (attributeName == lookupString(11066, -28720)) {
            return used;
        } else if (attributeName == lookupString(11038, 8066)) {
            return type;
        } else if (attributeName == lookupString(11020, 16748)) {
            return featureVersion;
        } else if (attributeName == lookupString(11045, 27315)) {
            return issuer;
        } else if (attributeName == lookupString(11087, -30111)) {
            return lineItems;
        } else if (attributeName == lookupString(11080, -23318)) {
            return vendor;
        } else if (attributeName == lookupString(11035, 20365)) {
            return versionFormat;
        } else if (attributeName == lookupString(11063, -27758)) {
            return expiry;
        } else if (attributeName == lookupString(11057, 19919)) {
            return issued;
        } else if (attributeName == lookupString(11067, 4837)) {
            return starts;
        } else if (attributeName == lookupString(11060, 25578)) {
            return featureId;
        } else if (attributeName == lookupString(11015, 27863)) {
            return notice;
        } else if (attributeName == lookupString(11101, -32475)) {
            return numericVersion;
        } else if (attributeName == lookupString(11041, 17784)) {
            return signedFeature;
        } else if (attributeName == lookupString(11017, -26125)) {
            return serialNumber;
        } else if (attributeName == lookupString(11055, 425)) {
            return sharedUsed;
        } else if (attributeName == lookupString(11058, -25233)) {
            return featureName;
        } else if (attributeName == lookupString(11077, 22190)) {
            return unassignedReserved;
        } else if (attributeName == lookupString(11062, 2426)) {
            return renewInterval;
        } else if (attributeName == lookupString(11030, -8431)) {
            return featureKind;
        } else if (attributeName == lookupString(11034, -28952)) {
            return meteredUndoInterval;
        } else if (attributeName == lookupString(11090, -23860)) {
            return selectorsDictionary;
        } else if (attributeName == lookupString(11025, 3636)) {
            return vendorString;
        } else if (attributeName == lookupString(11099, 28566)) {
            return serverHostIds;
        } else if (attributeName == lookupString(11022, -30533)) {
            return assignedReserved;
        } else if (attributeName == lookupString(11088, 31876)) {
            return borrowInterval;
        } else if (attributeName == lookupString(11098, -21270)) {
            return receivedTime;
        } else if (attributeName == lookupString(11032, -12089)) {
            return tenantId;
        } else if (attributeName == lookupString(11051, 23631)) {
            return overdraftUsedCount;
        } else if (attributeName == lookupString(11065, 20581)) {
            return meteredReusable;
        } else if (attributeName == lookupString(11026, 16713)) {
            return featureCount;
        }
        return super._persistence_get(attributeName);
    }

    // Generic write by attribute name, matched with the same identity comparison as
    // _persistence_get. Values are cast to the field types, so primitive fields unbox Long,
    // Integer or Boolean, and a null for them throws NullPointerException. No change notification
    // is sent, unlike the typed setters.
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == lookupString(11059, 14537)) {
            this.entitlementExpiration = (Date)value;
        } else if (attributeName == lookupString(11064, 27644)) {
            this.slices = (List)value;
        } else if (attributeName == lookupString(11037, -15407)) {
            this.instance = (GlsServerInstance)value;
        } else if (attributeName == lookupString(11023, 18565)) {
            this.overdraftCount = (Long)value;
        } else if (attributeName == lookupString(11116, -29136)) {
            this.used = (Long)value;
        } else if (attributeName == lookupString(11103, 15138)) {
            this.type = (FeatureType)value;
        } else if (attributeName == lookupString(11047, 5313)) {
            this.featureVersion = (String)value;
        } else if (attributeName == lookupString(11019, 7098)) {
            this.issuer = (String)value;
        } else if (attributeName == lookupString(11095, -18058)) {
            this.lineItems = (List)value;
        } else if (attributeName == lookupString(11081, -21135)) {
            this.vendor = (String)value;
        } else if (attributeName == lookupString(11069, 32124)) {
            this.versionFormat = (SharedConstants.LicenseVersionFormat)value;
        } else if (attributeName == lookupString(11012, -22908)) {
            this.expiry = (Date)value;
        } else if (attributeName == lookupString(11031, 16880)) {
            this.issued = (Date)value;
        } else if (attributeName == lookupString(11082, 19722)) {
            this.starts = (Date)value;
        } else if (attributeName == lookupString(11117, -23601)) {
            this.featureId = (String)value;
        } else if (attributeName == lookupString(11061, 7663)) {
            this.notice = (String)value;
        } else if (attributeName == lookupString(11043, 10103)) {
            this.numericVersion = (Long)value;
        } else if (attributeName == lookupString(11093, 10299)) {
            this.signedFeature = (byte[])value;
        } else if (attributeName == lookupString(11076, -5736)) {
            this.serialNumber = (String)value;
        } else if (attributeName == lookupString(11094, -31210)) {
            this.sharedUsed = (Long)value;
        } else if (attributeName == lookupString(11074, 27898)) {
            this.featureName = (String)value;
        } else if (attributeName == lookupString(11077, 22190)) {
            this.unassignedReserved = (Long)value;
        } else if (attributeName == lookupString(11021, -20712)) {
            this.renewInterval = (Integer)value;
        } else if (attributeName == lookupString(11013, 3268)) {
            this.featureKind = (FeatureKind)value;
        } else if (attributeName == lookupString(11048, -21376)) {
            this.meteredUndoInterval = (Integer)value;
        } else if (attributeName == lookupString(11092, 21623)) {
            this.selectorsDictionary = (byte[])value;
        } else if (attributeName == lookupString(11079, 8878)) {
            this.vendorString = (String)value;
        } else if (attributeName == lookupString(11014, -14914)) {
            this.serverHostIds = (String)value;
        } else if (attributeName == lookupString(11022, -30533)) {
            this.assignedReserved = (Long)value;
        } else if (attributeName == lookupString(11039, 4384)) {
            this.borrowInterval = (Integer)value;
        } else if (attributeName == lookupString(11084, -7083)) {
            this.receivedTime = (Long)value;
        } else if (attributeName == lookupString(11008, 28210)) {
            this.tenantId = (String)value;
        } else if (attributeName == lookupString(11070, -21993)) {
            this.overdraftUsedCount = (Long)value;
        } else if (attributeName == lookupString(11056, 30683)) {
            this.meteredReusable = (Boolean)value;
        } else if (attributeName == lookupString(11100, -18068)) {
            this.featureCount = (Long)value;
        } else {
            super._persistence_set(attributeName, value);
        }
    }

    // Pattern shared by every typed getter: _persistence_checkFetched runs first so that an
    // attribute outside the loaded fetch group is loaded before the field is read.
    public Date _persistence_get_entitlementExpiration() {
        _persistence_checkFetched(lookupString(11071, -9496));
        return entitlementExpiration;
    }

    // Pattern shared by every typed setter: check that the attribute may be written, report old
    // and new values to the change listener, then assign. The report must come before the
    // assignment, or the listener would see the new value as the old one.
    public void _persistence_set_entitlementExpiration(Date entitlementExpiration) {
        _persistence_checkFetchedForSet(lookupString(11071, -9496));
        _persistence_propertyChange(lookupString(11071, -9496), this.entitlementExpiration, entitlementExpiration);
        this.entitlementExpiration = entitlementExpiration;
    }

    public List _persistence_get_slices() {
        _persistence_checkFetched(lookupString(11010, 1899));
        return slices;
    }

    public void _persistence_set_slices(List slices) {
        _persistence_checkFetchedForSet(lookupString(11010, 1899));
        _persistence_propertyChange(lookupString(11010, 1899), this.slices, slices);
        this.slices = slices;
    }

    // Creates the holder on first need, seeded with whatever the field holds, and marks it newly
    // created so the holder getter knows to sync it with the field.
    protected void ensureInstanceValueHolder() {
        if (this._persistence_instance_vh == null) {
            this._persistence_instance_vh = new ValueHolder(this.instance);
            this._persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    // When the holder is coordinated with the property or newly created, the current instance is
    // pushed into it through the tracked setter if they differ, so the caller receives a holder
    // that matches the field.
    public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
        ensureInstanceValueHolder();
        if (this._persistence_instance_vh.isCoordinatedWithProperty() || this._persistence_instance_vh.isNewlyWeavedValueHolder()) {
            GlsServerInstance _persistence_new_instance = _persistence_get_instance();
            if (_persistence_new_instance != this._persistence_instance_vh.getValue()) {
                _persistence_set_instance(_persistence_new_instance);
            }
        }
        return _persistence_instance_vh;
    }

    // Installs a holder supplied by the persistence layer. If it already holds a value, the field
    // is synced to it through the tracked setter.
    public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
        BaseEntity[] contextEntities = GlsFeatureSliceEntity.getContextEntities();
        this._persistence_instance_vh = instance_vh;
        if (this._persistence_instance_vh.isInstantiated()) {
            GlsServerInstance _persistence_new_instance = _persistence_get_instance();
            Object _persistence_new_instance_vh = this._persistence_instance_vh.getValue();
            if (_persistence_new_instance != _persistence_new_instance_vh) {
                _persistence_set_instance(((GlsServerInstance)_persistence_new_instance_vh));
            }
            if (contextEntities == null) return;
        } else {
            // An uninstantiated holder means the instance will load lazily. The field is cleared
            // so the next _persistence_get_instance pulls the value from the holder.
            this.instance = null;
        }
    }

    // Always reads through the holder, which loads the instance on first use, and copies the
    // result back into the field so the two stay in step.
    public GlsServerInstance _persistence_get_instance() {
        _persistence_checkFetched(lookupString(11050, 31566));
        ensureInstanceValueHolder();
        GlsServerInstance _persistence_new_instance_vh = (GlsServerInstance)this._persistence_instance_vh.getValue();
        this.instance = _persistence_new_instance_vh;
        return _persistence_new_instance_vh;
    }

    // Refreshes the field from the holder first so the listener receives the real previous
    // instance. It then updates both the field and the holder, keeping them equal.
    public void _persistence_set_instance(GlsServerInstance instance) {
        _persistence_checkFetchedForSet(lookupString(11050, 31566));
        ensureInstanceValueHolder();
        this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
        _persistence_propertyChange(lookupString(11050, 31566), this.instance, instance);
        this.instance = instance;
        this._persistence_instance_vh.setValue((instance));
    }

    public long _persistence_get_overdraftCount() {
        _persistence_checkFetched(lookupString(11040, -221));
        return overdraftCount;
    }

    public void _persistence_set_overdraftCount(long overdraftCount) {
        _persistence_checkFetchedForSet(lookupString(11040, -221));
        // Primitive old and new values are boxed because the change listener takes objects; the
        // same holds for the other long, int and boolean setters.
        _persistence_propertyChange(lookupString(11040, -221), new Long(this.overdraftCount), new Long(overdraftCount));
        this.overdraftCount = overdraftCount;
    }

    public long _persistence_get_used() {
        _persistence_checkFetched(lookupString(11066, -28720));
        return used;
    }

    public void _persistence_set_used(long used) {
        _persistence_checkFetchedForSet(lookupString(11066, -28720));
        _persistence_propertyChange(lookupString(11066, -28720), new Long(this.used), new Long(used));
        this.used = used;
    }

    public FeatureType _persistence_get_type() {
        _persistence_checkFetched(lookupString(11038, 8066));
        return type;
    }

    public void _persistence_set_type(FeatureType type) {
        _persistence_checkFetchedForSet(lookupString(11038, 8066));
        _persistence_propertyChange(lookupString(11038, 8066), this.type, type);
        this.type = type;
    }

    public String _persistence_get_featureVersion() {
        _persistence_checkFetched(lookupString(11020, 16748));
        return featureVersion;
    }

    public void _persistence_set_featureVersion(String featureVersion) {
        _persistence_checkFetchedForSet(lookupString(11020, 16748));
        _persistence_propertyChange(lookupString(11020, 16748), this.featureVersion, featureVersion);
        this.featureVersion = featureVersion;
    }

    public String _persistence_get_issuer() {
        _persistence_checkFetched(lookupString(11045, 27315));
        return issuer;
    }

    public void _persistence_set_issuer(String issuer) {
        _persistence_checkFetchedForSet(lookupString(11045, 27315));
        _persistence_propertyChange(lookupString(11045, 27315), this.issuer, issuer);
        this.issuer = issuer;
    }

    public List _persistence_get_lineItems() {
        _persistence_checkFetched(lookupString(11087, -30111));
        return lineItems;
    }

    public void _persistence_set_lineItems(List lineItems) {
        _persistence_checkFetchedForSet(lookupString(11087, -30111));
        _persistence_propertyChange(lookupString(11087, -30111), this.lineItems, lineItems);
        this.lineItems = lineItems;
    }

    public String _persistence_get_vendor() {
        _persistence_checkFetched(lookupString(11080, -23318));
        return vendor;
    }

    public void _persistence_set_vendor(String vendor) {
        _persistence_checkFetchedForSet(lookupString(11080, -23318));
        _persistence_propertyChange(lookupString(11080, -23318), this.vendor, vendor);
        this.vendor = vendor;
    }

    public SharedConstants.LicenseVersionFormat _persistence_get_versionFormat() {
        _persistence_checkFetched(lookupString(11035, 20365));
        return versionFormat;
    }

    public void _persistence_set_versionFormat(SharedConstants.LicenseVersionFormat versionFormat) {
        _persistence_checkFetchedForSet(lookupString(11035, 20365));
        _persistence_propertyChange(lookupString(11035, 20365), this.versionFormat, versionFormat);
        this.versionFormat = versionFormat;
    }

    public Date _persistence_get_expiry() {
        _persistence_checkFetched(lookupString(11063, -27758));
        return expiry;
    }

    public void _persistence_set_expiry(Date expiry) {
        _persistence_checkFetchedForSet(lookupString(11063, -27758));
        _persistence_propertyChange(lookupString(11063, -27758), this.expiry, expiry);
        this.expiry = expiry;
    }

    public Date _persistence_get_issued() {
        _persistence_checkFetched(lookupString(11057, 19919));
        return issued;
    }

    public void _persistence_set_issued(Date issued) {
        _persistence_checkFetchedForSet(lookupString(11057, 19919));
        _persistence_propertyChange(lookupString(11057, 19919), this.issued, issued);
        this.issued = issued;
    }

    public Date _persistence_get_starts() {
        _persistence_checkFetched(lookupString(11067, 4837));
        return starts;
    }

    public void _persistence_set_starts(Date starts) {
        _persistence_checkFetchedForSet(lookupString(11067, 4837));
        _persistence_propertyChange(lookupString(11067, 4837), this.starts, starts);
        this.starts = starts;
    }

    public String _persistence_get_featureId() {
        _persistence_checkFetched(lookupString(11060, 25578));
        return featureId;
    }

    public void _persistence_set_featureId(String featureId) {
        _persistence_checkFetchedForSet(lookupString(11060, 25578));
        _persistence_propertyChange(lookupString(11060, 25578), this.featureId, featureId);
        this.featureId = featureId;
    }

    public String _persistence_get_notice() {
        _persistence_checkFetched(lookupString(11015, 27863));
        return notice;
    }

    public void _persistence_set_notice(String notice) {
        _persistence_checkFetchedForSet(lookupString(11015, 27863));
        _persistence_propertyChange(lookupString(11015, 27863), this.notice, notice);
        this.notice = notice;
    }

    public Long _persistence_get_numericVersion() {
        _persistence_checkFetched(lookupString(11101, -32475));
        return numericVersion;
    }

    public void _persistence_set_numericVersion(Long numericVersion) {
        _persistence_checkFetchedForSet(lookupString(11101, -32475));
        _persistence_propertyChange(lookupString(11101, -32475), this.numericVersion, numericVersion);
        this.numericVersion = numericVersion;
    }

    public byte[] _persistence_get_signedFeature() {
        _persistence_checkFetched(lookupString(11041, 17784));
        return signedFeature;
    }

    public void _persistence_set_signedFeature(byte[] signedFeature) {
        _persistence_checkFetchedForSet(lookupString(11041, 17784));
        _persistence_propertyChange(lookupString(11041, 17784), this.signedFeature, signedFeature);
        this.signedFeature = signedFeature;
    }

    public String _persistence_get_serialNumber() {
        _persistence_checkFetched(lookupString(11017, -26125));
        return serialNumber;
    }

    public void _persistence_set_serialNumber(String serialNumber) {
        _persistence_checkFetchedForSet(lookupString(11017, -26125));
        _persistence_propertyChange(lookupString(11017, -26125), this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
    }

    public long _persistence_get_sharedUsed() {
        _persistence_checkFetched(lookupString(11055, 425));
        return sharedUsed;
    }

    public void _persistence_set_sharedUsed(long sharedUsed) {
        _persistence_checkFetchedForSet(lookupString(11055, 425));
        _persistence_propertyChange(lookupString(11055, 425), new Long(this.sharedUsed), new Long(sharedUsed));
        this.sharedUsed = sharedUsed;
    }

    public String _persistence_get_featureName() {
        _persistence_checkFetched(lookupString(11058, -25233));
        return featureName;
    }

    public void _persistence_set_featureName(String featureName) {
        _persistence_checkFetchedForSet(lookupString(11058, -25233));
        _persistence_propertyChange(lookupString(11058, -25233), this.featureName, featureName);
        this.featureName = featureName;
    }

    public long _persistence_get_unassignedReserved() {
        _persistence_checkFetched(lookupString(11118, -12601));
        return unassignedReserved;
    }

    public void _persistence_set_unassignedReserved(long unassignedReserved) {
        _persistence_checkFetchedForSet(lookupString(11077, 22190));
        _persistence_propertyChange(lookupString(11077, 22190), new Long(this.unassignedReserved), new Long(unassignedReserved));
        this.unassignedReserved = unassignedReserved;
    }

    public Integer _persistence_get_renewInterval() {
        _persistence_checkFetched(lookupString(11062, 2426));
        return renewInterval;
    }

    public void _persistence_set_renewInterval(Integer renewInterval) {
        _persistence_checkFetchedForSet(lookupString(11062, 2426));
        _persistence_propertyChange(lookupString(11062, 2426), this.renewInterval, renewInterval);
        this.renewInterval = renewInterval;
    }

    public FeatureKind _persistence_get_featureKind() {
        _persistence_checkFetched(lookupString(11030, -8431));
        return featureKind;
    }

    public void _persistence_set_featureKind(FeatureKind featureKind) {
        _persistence_checkFetchedForSet(lookupString(11030, -8431));
        _persistence_propertyChange(lookupString(11030, -8431), this.featureKind, featureKind);
        this.featureKind = featureKind;
    }

    public int _persistence_get_meteredUndoInterval() {
        _persistence_checkFetched(lookupString(11034, -28952));
        return meteredUndoInterval;
    }

    public void _persistence_set_meteredUndoInterval(int meteredUndoInterval) {
        _persistence_checkFetchedForSet(lookupString(11034, -28952));
        _persistence_propertyChange(lookupString(11034, -28952), new Integer(this.meteredUndoInterval), new Integer(meteredUndoInterval));
        this.meteredUndoInterval = meteredUndoInterval;
    }

    public byte[] _persistence_get_selectorsDictionary() {
        _persistence_checkFetched(lookupString(11090, -23860));
        return selectorsDictionary;
    }

    public void _persistence_set_selectorsDictionary(byte[] selectorsDictionary) {
        _persistence_checkFetchedForSet(lookupString(11090, -23860));
        _persistence_propertyChange(lookupString(11090, -23860), this.selectorsDictionary, selectorsDictionary);
        this.selectorsDictionary = selectorsDictionary;
    }

    public String _persistence_get_vendorString() {
        _persistence_checkFetched(lookupString(11025, 3636));
        return vendorString;
    }

    public void _persistence_set_vendorString(String vendorString) {
        _persistence_checkFetchedForSet(lookupString(11025, 3636));
        _persistence_propertyChange(lookupString(11025, 3636), this.vendorString, vendorString);
        this.vendorString = vendorString;
    }

    public String _persistence_get_serverHostIds() {
        _persistence_checkFetched(lookupString(11099, 28566));
        return serverHostIds;
    }

    public void _persistence_set_serverHostIds(String serverHostIds) {
        _persistence_checkFetchedForSet(lookupString(11099, 28566));
        _persistence_propertyChange(lookupString(11099, 28566), this.serverHostIds, serverHostIds);
        this.serverHostIds = serverHostIds;
    }

    public long _persistence_get_assignedReserved() {
        _persistence_checkFetched(lookupString(11011, 10926));
        return assignedReserved;
    }

    public void _persistence_set_assignedReserved(long assignedReserved) {
        _persistence_checkFetchedForSet(lookupString(11022, -30533));
        _persistence_propertyChange(lookupString(11022, -30533), new Long(this.assignedReserved), new Long(assignedReserved));
        this.assignedReserved = assignedReserved;
    }

    public Integer _persistence_get_borrowInterval() {
        _persistence_checkFetched(lookupString(11088, 31876));
        return borrowInterval;
    }

    public void _persistence_set_borrowInterval(Integer borrowInterval) {
        _persistence_checkFetchedForSet(lookupString(11088, 31876));
        _persistence_propertyChange(lookupString(11088, 31876), this.borrowInterval, borrowInterval);
        this.borrowInterval = borrowInterval;
    }

    public long _persistence_get_receivedTime() {
        _persistence_checkFetched(lookupString(11098, -21270));
        return receivedTime;
    }

    public void _persistence_set_receivedTime(long receivedTime) {
        _persistence_checkFetchedForSet(lookupString(11098, -21270));
        _persistence_propertyChange(lookupString(11098, -21270), new Long(this.receivedTime), new Long(receivedTime));
        this.receivedTime = receivedTime;
    }

    public String _persistence_get_tenantId() {
        _persistence_checkFetched(lookupString(11032, -12089));
        return tenantId;
    }

    public void _persistence_set_tenantId(String tenantId) {
        _persistence_checkFetchedForSet(lookupString(11032, -12089));
        _persistence_propertyChange(lookupString(11032, -12089), this.tenantId, tenantId);
        this.tenantId = tenantId;
    }

    public long _persistence_get_overdraftUsedCount() {
        _persistence_checkFetched(lookupString(11051, 23631));
        return overdraftUsedCount;
    }

    public void _persistence_set_overdraftUsedCount(long overdraftUsedCount) {
        _persistence_checkFetchedForSet(lookupString(11051, 23631));
        _persistence_propertyChange(lookupString(11051, 23631), new Long(this.overdraftUsedCount), new Long(overdraftUsedCount));
        this.overdraftUsedCount = overdraftUsedCount;
    }

    public boolean _persistence_get_meteredReusable() {
        _persistence_checkFetched(lookupString(11065, 20581));
        return meteredReusable;
    }

    public void _persistence_set_meteredReusable(boolean meteredReusable) {
        _persistence_checkFetchedForSet(lookupString(11065, 20581));
        _persistence_propertyChange(lookupString(11065, 20581), new Boolean(this.meteredReusable), new Boolean(meteredReusable));
        this.meteredReusable = meteredReusable;
    }

    public long _persistence_get_featureCount() {
        _persistence_checkFetched(lookupString(11026, 16713));
        return featureCount;
    }

    public void _persistence_set_featureCount(long featureCount) {
        _persistence_checkFetchedForSet(lookupString(11026, 16713));
        _persistence_propertyChange(lookupString(11026, 16713), new Long(this.featureCount), new Long(featureCount));
        this.featureCount = featureCount;
    }

    // Replaces the static table shared by all instances. The static initializer installs a
    // two-slot array of nulls here before unpacking.
    public static void setStringTable(String[] table) {
        stringTable = table;
    }

    public static String[] getStringTable() {
        return stringTable;
    }

    // Static and mutable, so every thread and instance sees the last array passed to
    // setStringTable.
    private static String[] stringTable;

    // Raw masked entries unpacked by the static block, indexed by lookupString, with 101 slots.
    private static final String[] strings;

    // Decoded, interned entries that lookupString fills the first time each slot is asked for; it
    // has the same 101 slots as strings.
    private static final String[] decodedCache;

    // Unpacks the masked string table; each segment is prefixed by its length.
    static {
        // Room for 101 unpacked entries; count is the next free slot.
        String[] decoded = new String[101];
        int count = 0;
        GlsFeatureEntity.setStringTable(new String[2]);
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first segment in the first block. Every later length is read from the
        // character that sits just before its segment.
        int segmentLength = 13;
        int position = -1;
        // Key for the first block; it is combined with the cycling mask for each character.
        int blockKey = 37;
        boolean lastBlock = false;
        // position starts at -1 and is incremented before each read, which steps over the length
        // character read at the end of the previous pass. With a first segment of 13, the next
        // length is at index 13 and the next segment starts at 14.
        while (packedLength > 0) {
            position++;
            char[] segment = packed.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < segment.length; j++) {
                int mask;
                // The mask repeats every seven characters, and each character is XORed with
                // blockKey XOR mask. Position 8 uses mask 111 (8 % 7 = 1), giving 37 ^ 111 = 74 in
                // the first block.
                switch (j % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 41;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 102;
                        break;
                }
                segment[j] = (char) (segment[j] ^ (blockKey ^ mask));
            }
            // Interning gives each unpacked entry a single shared instance.
            decoded[count++] = new String(segment).intern();
            position += segmentLength;
            // Characters remain in this block: take the next segment's length and keep going with
            // the same key.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // The end of the second block ends the unpacking.
            if (lastBlock) {
                break;
            }
            // Switches to the second block, which has its own data, a first segment of 18
            // characters and key 94.
            packed = "";
            packedLength = ""
                    .length();
            segmentLength = 18;
            position = -1;
            blockKey = 94;
            lastBlock = true;
        }
        // Publishes the unpacked entries and an empty decode cache of the same size.
        strings = decoded;
        decodedCache = new String[101];
    }

    // Decodes the table entry for the given index once and caches the interned result.
    private static String lookupString(int nameCode, int typeCode) {
        // Maps a name code to a slot by XOR with 0x2b0d and keeping the low 16 bits: 11009
        // (0x2B01) gives slot 12. Codes must land in 0 to 100, or the array access throws.
        // typeCode supplies the two seed bytes below.
        int tableIdx = (nameCode ^ 0x2b0d) & 0xffff;
        // Decodes only on the first lookup of a slot that has a raw entry. A slot without a raw
        // entry keeps returning null.
        if (GlsFeatureEntity.decodedCache[tableIdx] == null && GlsFeatureEntity.strings[tableIdx] != null) {
            char[] chars = GlsFeatureEntity.strings[tableIdx].toCharArray();
            int firstCharCode;
            // The low byte of the first character picks a substitute value from this fixed table,
            // with 255 falling through to the default of 102. That value becomes the offset
            // subtracted from both seeds.
            switch (chars[0] & 0xff) {
                case (0):
                    firstCharCode = 229;
                    break;
                case (1):
                    firstCharCode = 111;
                    break;
                case (2):
                    firstCharCode = 81;
                    break;
                case (3):
                    firstCharCode = 40;
                    break;
                case (4):
                    firstCharCode = 60;
                    break;
                case (5):
                    firstCharCode = 173;
                    break;
                case (6):
                    firstCharCode = 119;
                    break;
                case (7):
                    firstCharCode = 191;
                    break;
                case (8):
                    firstCharCode = 92;
                    break;
                case (9):
                    firstCharCode = 152;
                    break;
                case (10):
                    firstCharCode = 78;
                    break;
                case (11):
                    firstCharCode = 186;
                    break;
                case (12):
                    firstCharCode = 183;
                    break;
                case (13):
                    firstCharCode = 107;
                    break;
                case (14):
                    firstCharCode = 188;
                    break;
                case (15):
                    firstCharCode = 248;
                    break;
                case (16):
                    firstCharCode = 132;
                    break;
                case (17):
                    firstCharCode = 123;
                    break;
                case (18):
                    firstCharCode = 175;
                    break;
                case (19):
                    firstCharCode = 146;
                    break;
                case (20):
                    firstCharCode = 10;
                    break;
                case (21):
                    firstCharCode = 204;
                    break;
                case (22):
                    firstCharCode = 53;
                    break;
                case (23):
                    firstCharCode = 100;
                    break;
                case (24):
                    firstCharCode = 32;
                    break;
                case (25):
                    firstCharCode = 2;
                    break;
                case (26):
                    firstCharCode = 5;
                    break;
                case (27):
                    firstCharCode = 148;
                    break;
                case (28):
                    firstCharCode = 48;
                    break;
                case (29):
                    firstCharCode = 156;
                    break;
                case (30):
                    firstCharCode = 4;
                    break;
                case (31):
                    firstCharCode = 36;
                    break;
                case (32):
                    firstCharCode = 141;
                    break;
                case (33):
                    firstCharCode = 17;
                    break;
                case (34):
                    firstCharCode = 38;
                    break;
                case (35):
                    firstCharCode = 253;
                    break;
                case (36):
                    firstCharCode = 161;
                    break;
                case (37):
                    firstCharCode = 217;
                    break;
                case (38):
                    firstCharCode = 218;
                    break;
                case (39):
                    firstCharCode = 195;
                    break;
                case (40):
                    firstCharCode = 61;
                    break;
                case (41):
                    firstCharCode = 29;
                    break;
                case (42):
                    firstCharCode = 6;
                    break;
                case (43):
                    firstCharCode = 104;
                    break;
                case (44):
                    firstCharCode = 110;
                    break;
                case (45):
                    firstCharCode = 22;
                    break;
                case (46):
                    firstCharCode = 126;
                    break;
                case (47):
                    firstCharCode = 87;
                    break;
                case (48):
                    firstCharCode = 125;
                    break;
                case (49):
                    firstCharCode = 96;
                    break;
                case (50):
                    firstCharCode = 24;
                    break;
                case (51):
                    firstCharCode = 127;
                    break;
                case (52):
                    firstCharCode = 79;
                    break;
                case (53):
                    firstCharCode = 128;
                    break;
                case (54):
                    firstCharCode = 15;
                    break;
                case (55):
                    firstCharCode = 115;
                    break;
                case (56):
                    firstCharCode = 76;
                    break;
                case (57):
                    firstCharCode = 62;
                    break;
                case (58):
                    firstCharCode = 116;
                    break;
                case (59):
                    firstCharCode = 252;
                    break;
                case (60):
                    firstCharCode = 124;
                    break;
                case (61):
                    firstCharCode = 54;
                    break;
                case (62):
                    firstCharCode = 198;
                    break;
                case (63):
                    firstCharCode = 84;
                    break;
                case (64):
                    firstCharCode = 85;
                    break;
                case (65):
                    firstCharCode = 106;
                    break;
                case (66):
                    firstCharCode = 236;
                    break;
                case (67):
                    firstCharCode = 129;
                    break;
                case (68):
                    firstCharCode = 206;
                    break;
                case (69):
                    firstCharCode = 182;
                    break;
                case (70):
                    firstCharCode = 112;
                    break;
                case (71):
                    firstCharCode = 149;
                    break;
                case (72):
                    firstCharCode = 143;
                    break;
                case (73):
                    firstCharCode = 37;
                    break;
                case (74):
                    firstCharCode = 68;
                    break;
                case (75):
                    firstCharCode = 189;
                    break;
                case (76):
                    firstCharCode = 199;
                    break;
                case (77):
                    firstCharCode = 42;
                    break;
                case (78):
                    firstCharCode = 224;
                    break;
                case (79):
                    firstCharCode = 255;
                    break;
                case (80):
                    firstCharCode = 69;
                    break;
                case (81):
                    firstCharCode = 122;
                    break;
                case (82):
                    firstCharCode = 19;
                    break;
                case (83):
                    firstCharCode = 39;
                    break;
                case (84):
                    firstCharCode = 154;
                    break;
                case (85):
                    firstCharCode = 205;
                    break;
                case (86):
                    firstCharCode = 237;
                    break;
                case (87):
                    firstCharCode = 249;
                    break;
                case (88):
                    firstCharCode = 185;
                    break;
                case (89):
                    firstCharCode = 241;
                    break;
                case (90):
                    firstCharCode = 65;
                    break;
                case (91):
                    firstCharCode = 74;
                    break;
                case (92):
                    firstCharCode = 91;
                    break;
                case (93):
                    firstCharCode = 165;
                    break;
                case (94):
                    firstCharCode = 89;
                    break;
                case (95):
                    firstCharCode = 135;
                    break;
                case (96):
                    firstCharCode = 33;
                    break;
                case (97):
                    firstCharCode = 142;
                    break;
                case (98):
                    firstCharCode = 247;
                    break;
                case (99):
                    firstCharCode = 181;
                    break;
                case (100):
                    firstCharCode = 134;
                    break;
                case (101):
                    firstCharCode = 27;
                    break;
                case (102):
                    firstCharCode = 138;
                    break;
                case (103):
                    firstCharCode = 242;
                    break;
                case (104):
                    firstCharCode = 216;
                    break;
                case (105):
                    firstCharCode = 232;
                    break;
                case (106):
                    firstCharCode = 221;
                    break;
                case (107):
                    firstCharCode = 187;
                    break;
                case (108):
                    firstCharCode = 118;
                    break;
                case (109):
                    firstCharCode = 30;
                    break;
                case (110):
                    firstCharCode = 158;
                    break;
                case (111):
                    firstCharCode = 47;
                    break;
                case (112):
                    firstCharCode = 197;
                    break;
                case (113):
                    firstCharCode = 94;
                    break;
                case (114):
                    firstCharCode = 230;
                    break;
                case (115):
                    firstCharCode = 8;
                    break;
                case (116):
                    firstCharCode = 211;
                    break;
                case (117):
                    firstCharCode = 12;
                    break;
                case (118):
                    firstCharCode = 95;
                    break;
                case (119):
                    firstCharCode = 200;
                    break;
                case (120):
                    firstCharCode = 46;
                    break;
                case (121):
                    firstCharCode = 57;
                    break;
                case (122):
                    firstCharCode = 41;
                    break;
                case (123):
                    firstCharCode = 147;
                    break;
                case (124):
                    firstCharCode = 71;
                    break;
                case (125):
                    firstCharCode = 192;
                    break;
                case (126):
                    firstCharCode = 105;
                    break;
                case (127):
                    firstCharCode = 162;
                    break;
                case (128):
                    firstCharCode = 240;
                    break;
                case (129):
                    firstCharCode = 44;
                    break;
                case (130):
                    firstCharCode = 239;
                    break;
                case (131):
                    firstCharCode = 244;
                    break;
                case (132):
                    firstCharCode = 7;
                    break;
                case (133):
                    firstCharCode = 178;
                    break;
                case (134):
                    firstCharCode = 49;
                    break;
                case (135):
                    firstCharCode = 193;
                    break;
                case (136):
                    firstCharCode = 28;
                    break;
                case (137):
                    firstCharCode = 177;
                    break;
                case (138):
                    firstCharCode = 16;
                    break;
                case (139):
                    firstCharCode = 58;
                    break;
                case (140):
                    firstCharCode = 31;
                    break;
                case (141):
                    firstCharCode = 209;
                    break;
                case (142):
                    firstCharCode = 220;
                    break;
                case (143):
                    firstCharCode = 130;
                    break;
                case (144):
                    firstCharCode = 233;
                    break;
                case (145):
                    firstCharCode = 120;
                    break;
                case (146):
                    firstCharCode = 212;
                    break;
                case (147):
                    firstCharCode = 184;
                    break;
                case (148):
                    firstCharCode = 34;
                    break;
                case (149):
                    firstCharCode = 113;
                    break;
                case (150):
                    firstCharCode = 201;
                    break;
                case (151):
                    firstCharCode = 139;
                    break;
                case (152):
                    firstCharCode = 101;
                    break;
                case (153):
                    firstCharCode = 103;
                    break;
                case (154):
                    firstCharCode = 238;
                    break;
                case (155):
                    firstCharCode = 59;
                    break;
                case (156):
                    firstCharCode = 86;
                    break;
                case (157):
                    firstCharCode = 13;
                    break;
                case (158):
                    firstCharCode = 83;
                    break;
                case (159):
                    firstCharCode = 210;
                    break;
                case (160):
                    firstCharCode = 9;
                    break;
                case (161):
                    firstCharCode = 223;
                    break;
                case (162):
                    firstCharCode = 194;
                    break;
                case (163):
                    firstCharCode = 3;
                    break;
                case (164):
                    firstCharCode = 170;
                    break;
                case (165):
                    firstCharCode = 231;
                    break;
                case (166):
                    firstCharCode = 108;
                    break;
                case (167):
                    firstCharCode = 151;
                    break;
                case (168):
                    firstCharCode = 23;
                    break;
                case (169):
                    firstCharCode = 0;
                    break;
                case (170):
                    firstCharCode = 235;
                    break;
                case (171):
                    firstCharCode = 18;
                    break;
                case (172):
                    firstCharCode = 131;
                    break;
                case (173):
                    firstCharCode = 114;
                    break;
                case (174):
                    firstCharCode = 168;
                    break;
                case (175):
                    firstCharCode = 176;
                    break;
                case (176):
                    firstCharCode = 157;
                    break;
                case (177):
                    firstCharCode = 109;
                    break;
                case (178):
                    firstCharCode = 121;
                    break;
                case (179):
                    firstCharCode = 93;
                    break;
                case (180):
                    firstCharCode = 77;
                    break;
                case (181):
                    firstCharCode = 227;
                    break;
                case (182):
                    firstCharCode = 215;
                    break;
                case (183):
                    firstCharCode = 190;
                    break;
                case (184):
                    firstCharCode = 25;
                    break;
                case (185):
                    firstCharCode = 226;
                    break;
                case (186):
                    firstCharCode = 243;
                    break;
                case (187):
                    firstCharCode = 225;
                    break;
                case (188):
                    firstCharCode = 228;
                    break;
                case (189):
                    firstCharCode = 45;
                    break;
                case (190):
                    firstCharCode = 164;
                    break;
                case (191):
                    firstCharCode = 254;
                    break;
                case (192):
                    firstCharCode = 26;
                    break;
                case (193):
                    firstCharCode = 179;
                    break;
                case (194):
                    firstCharCode = 11;
                    break;
                case (195):
                    firstCharCode = 155;
                    break;
                case (196):
                    firstCharCode = 163;
                    break;
                case (197):
                    firstCharCode = 207;
                    break;
                case (198):
                    firstCharCode = 82;
                    break;
                case (199):
                    firstCharCode = 98;
                    break;
                case (200):
                    firstCharCode = 20;
                    break;
                case (201):
                    firstCharCode = 66;
                    break;
                case (202):
                    firstCharCode = 166;
                    break;
                case (203):
                    firstCharCode = 167;
                    break;
                case (204):
                    firstCharCode = 144;
                    break;
                case (205):
                    firstCharCode = 174;
                    break;
                case (206):
                    firstCharCode = 245;
                    break;
                case (207):
                    firstCharCode = 180;
                    break;
                case (208):
                    firstCharCode = 67;
                    break;
                case (209):
                    firstCharCode = 50;
                    break;
                case (210):
                    firstCharCode = 88;
                    break;
                case (211):
                    firstCharCode = 202;
                    break;
                case (212):
                    firstCharCode = 145;
                    break;
                case (213):
                    firstCharCode = 150;
                    break;
                case (214):
                    firstCharCode = 56;
                    break;
                case (215):
                    firstCharCode = 213;
                    break;
                case (216):
                    firstCharCode = 55;
                    break;
                case (217):
                    firstCharCode = 246;
                    break;
                case (218):
                    firstCharCode = 172;
                    break;
                case (219):
                    firstCharCode = 171;
                    break;
                case (220):
                    firstCharCode = 64;
                    break;
                case (221):
                    firstCharCode = 63;
                    break;
                case (222):
                    firstCharCode = 160;
                    break;
                case (223):
                    firstCharCode = 80;
                    break;
                case (224):
                    firstCharCode = 90;
                    break;
                case (225):
                    firstCharCode = 21;
                    break;
                case (226):
                    firstCharCode = 73;
                    break;
                case (227):
                    firstCharCode = 75;
                    break;
                case (228):
                    firstCharCode = 52;
                    break;
                case (229):
                    firstCharCode = 97;
                    break;
                case (230):
                    firstCharCode = 136;
                    break;
                case (231):
                    firstCharCode = 1;
                    break;
                case (232):
                    firstCharCode = 51;
                    break;
                case (233):
                    firstCharCode = 222;
                    break;
                case (234):
                    firstCharCode = 214;
                    break;
                case (235):
                    firstCharCode = 234;
                    break;
                case (236):
                    firstCharCode = 70;
                    break;
                case (237):
                    firstCharCode = 99;
                    break;
                case (238):
                    firstCharCode = 72;
                    break;
                case (239):
                    firstCharCode = 251;
                    break;
                case (240):
                    firstCharCode = 250;
                    break;
                case (241):
                    firstCharCode = 140;
                    break;
                case (242):
                    firstCharCode = 219;
                    break;
                case (243):
                    firstCharCode = 196;
                    break;
                case (244):
                    firstCharCode = 203;
                    break;
                case (245):
                    firstCharCode = 159;
                    break;
                case (246):
                    firstCharCode = 137;
                    break;
                case (247):
                    firstCharCode = 153;
                    break;
                case (248):
                    firstCharCode = 117;
                    break;
                case (249):
                    firstCharCode = 169;
                    break;
                case (250):
                    firstCharCode = 43;
                    break;
                case (251):
                    firstCharCode = 14;
                    break;
                case (252):
                    firstCharCode = 133;
                    break;
                case (253):
                    firstCharCode = 208;
                    break;
                case (254):
                    firstCharCode = 35;
                    break;
                default:
                    firstCharCode = 102;
                    break;
            }
            int index0 = firstCharCode;
            // seedA is the low byte of typeCode minus the offset, wrapped into 0 to 255. typeCode
            // 0x1234 with offset 0x10 gives 0x24.
            int seedA = (typeCode & 0xff) - index0;
            if (seedA < 0) {
                seedA = seedA + 256;
            }
            // seedB takes the second byte of typeCode the same way: 0x1234 with offset 0x10 gives
            // 0x02. Negative type codes work because only the low 16 bits are used.
            int seedB = ((typeCode & 0xffff) >>> 8) - index0;
            if (seedB < 0) {
                seedB = seedB + 256;
            }
            // Even positions are XORed with seedA and odd ones with seedB. After each character,
            // its seed is rotated right three bits within a byte and mixed with the character just
            // produced, so each output depends on the earlier ones of the same parity. For
            // example, seed 0x24 rotates to 0x84 before the mix.
            for (int i = 0; i < chars.length; ++i) {
                int modulo = i % 2;
                int i2 = i;
                char c = chars[i2];
                if (modulo == 0) {
                    chars[i2] = ((char)(c ^ seedA));
                    seedA = ((seedA >>> 3 | seedA << 8 - 3) ^ chars[i]) & 0xff;
                } else {
                    chars[i2] = ((char)(c ^ seedB));
                    seedB = ((seedB >>> 3 | seedB << 8 - 3) ^ chars[i]) & 0xff;
                }
            }
            // Interned so that callers comparing with == against string literals, as
            // _persistence_get does, can match.
            GlsFeatureEntity.decodedCache[tableIdx] = new String(chars).intern();
        }
        // Null when the slot never had a raw entry.
        return GlsFeatureEntity.decodedCache[tableIdx];
    }
}
