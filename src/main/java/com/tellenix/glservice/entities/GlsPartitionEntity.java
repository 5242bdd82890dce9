/*
 * Maps one licence partition of a server instance to the gls_partition table, together with its
 * owned list of feature slices. Callers build a partition against an instance, add, merge or
 * remove slices, and compare it with a PartitionSpec to tell whether its allocations have changed.
 * Slice queries filter the live slice list by orphaned and expired flags into new lists.
 * Persistence callbacks stamp the modification time, and isDeleteCandidate decides from the slices
 * whether the partition may be dropped.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.LazyIterable;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.types.PartitionSpec;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.glservice.types.FeatureSpec;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Slices are mapped LAZY, so this graph lets a query that names it load the slices in the same
 * fetch as the partition.
 */
@NamedEntityGraph(name = "partition.slice.graph", attributeNodes = @NamedAttributeNode("slices"))
@Entity
@Table(name = "gls_partition")
public class GlsPartitionEntity extends BaseEntity implements GlsPartition {
    private static final FormatLogger log = FormatLogger.getLogger(GlsPartitionEntity.class);

    /**
     * Every partition must belong to an instance, since the join column is not nullable.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = GlsServerInstanceEntity.class)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "mod_time", nullable = false)
    private Date lastModified;

    /**
     * The partition owns its slices: persist, merge and remove cascade to them, and with
     * orphanRemoval a slice taken out of this list is also deleted. When loaded they come back in
     * ascending id order.
     */
    @OneToMany(targetEntity = GlsFeatureSliceEntity.class, mappedBy = "partition", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
    @OrderBy(value = "id ASC")
    private List<GlsFeatureSlice> slices = new ArrayList<>();

    @Column(name = "orphaned", nullable = false)
    private boolean orphaned;

    /**
     * Copied from the instance in setInstance, so it follows whichever instance the partition was
     * last attached to.
     */
    @Column(name = "tenant_id", nullable = true)
    private String tenantId;

    /**
     * Not stored, so every loaded or newly built partition starts in NONE until setMergeState is
     * called.
     */
    @Transient
    private MergeState mergeState = MergeState.NONE;

    /**
     * Holds its own GlsHostIdImplementation built in setHostid, not the HostId object the caller
     * passed in.
     */
    private GlsHostIdImplementation hostid;

    /**
     * Table of 24 text entries filled once by the static initializer below; isDefault, toString
     * and the trace log pick entries from it by index.
     */
    private static final String[] STRINGS;

    // decodes the encoded string table used by this class
    static {
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\b';
        int pos = -1;
        outer:
        while (dataLength > 0) {
            int key = 49;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 77;
                            break;
                        case 1:
                            mask = 1;
                            break;
                        case 2:
                            mask = 72;
                            break;
                        case 3:
                            mask = 17;
                            break;
                        case 4:
                            mask = 40;
                            break;
                        case 5:
                            mask = 85;
                            break;
                        default:
                            mask = 68;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        partLength = '\b';
                        pos = -1;
                        break;
                }
                key = 85;
                pos++;
                part = data.substring(pos, pos + partLength);
                stage = 0;
            }
        }
        STRINGS = decoded;
    }

    public GlsPartitionEntity() {
    }

    /**
     * The name is set before instance.join, so it is already in place when the instance receives
     * the partition.
     */
    public GlsPartitionEntity(GlsServerInstance instance, String name) {
        this.setName(name);
        instance.join(this);
    }

    /**
     * Name and host id both come from the spec and are set before the partition is joined to the
     * instance; the spec's feature allocations are not copied here.
     */
    public GlsPartitionEntity(GlsServerInstance instance, PartitionSpec spec) {
        this.setName(spec.getName());
        this.setHostid(spec.getHostId());
        instance.join(this);
    }

    @Override
    public GlsServerInstance getInstance() {
        return instance;
    }
    
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setInstance(GlsServerInstance instance) {
        // The tenant id is read from the instance at this point, so the instance passed in must be
        // non-null.
        this.instance = instance;
        this.tenantId = instance.getTenantId();
    }

    @Override
    public boolean isOrphaned() {
        return orphaned;
    }

    @Override
    public void setOrphaned(boolean orphan) {
        this.orphaned = orphan;
    }

    @Override
    public List<GlsFeatureSlice> getFeatureSlices() {
        // Returns the managed list itself, so adding to or removing from it changes what gets
        // persisted.
        return slices;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public List<GlsFeatureSlice> getActiveFeatureSlices() {
        // Builds a new list on each call; changing it does not touch the stored slices.
        return slices.stream()
                .filter(slice -> !slice.isOrphaned())
                .collect(Collectors.toList());
    }

    /**
     * Keeps a slice only if it is neither orphaned nor expired at the given time, so the same
     * partition can give different results for different times.
     */
    public List<GlsFeatureSlice> getActiveUnexpiredFeatureSlices(Date currentTime) {
        return slices.stream()
                .filter(e -> !e.isOrphaned() && !e.hasExpired(currentTime))
                .collect(Collectors.toList());
    }

    public GlsHostid getHostid() {
        return hostid;
    }

    public void setHostid(HostId id) {
        // A null id clears the host id; otherwise a new value is made from the id's value and
        // type.
        this.hostid = (id == null) ? null : new GlsHostIdImplementation(id.getValue(), id.getType());
    }

    @Override
    public List<GlsFeatureSlice> getOrphanedFeatureSlices() {
        return slices.stream()
                .filter(e -> e.isOrphaned())
                .collect(Collectors.toList());
    }

    @Override
    public GlsFeatureSlice addSlice(GlsFeatureSlice slice) {
        slices.add(slice);
        return slice;
    }

    @Override
    public GlsFeatureSlice addSlice(GlsFeature feature, long amount, long requested) {
        // Same as the four-argument form with a used count of 0.
        return addSlice(feature, amount, requested, 0);
    }

    public GlsFeatureSlice addSlice(GlsFeature feature, long amount, long requested, long used) {
        // The builder is given this partition and the feature, so the new slice is linked to this
        // partition before it is appended to the list.
        FeatureSliceBuilder builder = FeatureSliceBuilder.of(this, feature);

        GlsFeatureSlice slice = builder
                .setSlice(amount)
                .setRequested(requested)
                .setUsed(used)
                .build();
        
        return addSlice(slice);
    }

    @Override
    public void removeSlice(GlsFeatureSlice slice) {
        // Because of orphanRemoval, a slice removed here is deleted when the change is flushed,
        // not just unlinked.
        slices.remove(slice);
    }

    public void removeSlices() {
        // Clears every slice, which orphanRemoval turns into deletes of all their rows.
        slices.clear();
    }

    public Date getLastModified() {
        return lastModified;
    }

    @PrePersist
    @PreUpdate
    public void updateLastModified() {
        // Runs before both insert and update, so mod_time is never null on save and always shows
        // the last write.
        this.lastModified = new Date();
    }

    @Override
    public boolean isDefault() {
        // A partition is the default one when its name equals a fixed entry of the string table;
        // the name must not be null here.
        return name.equals(STRINGS[20]);
    }

    @Override
    public MergeState getMergeState() {
        return this.mergeState;
    }

    @Override
    @Transient
    public void setMergeState(MergeState mergeState) {
        this.mergeState = mergeState;
    }

    public void mergeSlice(GlsFeatureSlice merge) {

        for (GlsFeatureSlice slice : slices) {
            // Only the first slice for the same feature is changed. If merge has an unallocated
            // count of 5, both that slice's capacity and its requested amount are adjusted by 5,
            // and the merged slice itself is not added.
            if (slice.matches(merge.getFeature())) {
                // adjust the capacities
                slice.adjustSlice(merge.unAllocatedCount());
                // adjust the requested by the same amount
                slice.adjustRequested(merge.unAllocatedCount());
                return;
            }
        }

        // No slice has this feature, so a copy of the merged slice is appended. The cast means
        // merge must be a GlsFeatureSliceEntity.
        addSlice(new GlsFeatureSliceEntity((GlsFeatureSliceEntity) merge));
    }

    // copies every slice of the other partition into this one
    public void merge(GlsPartition other) {

        // Slices are copied with no feature matching, unlike mergeSlice, so a feature present in
        // both partitions ends up with two slices here; other keeps its own slices.
        GlsPartitionEntity o = (GlsPartitionEntity) other;

        for (GlsFeatureSlice slice : o.slices) {
            addSlice(new GlsFeatureSliceEntity((GlsFeatureSliceEntity) slice));
        }
    }

    /**
     * Each spec entry claims the first active slice, not yet claimed, whose allocation matches.
     * For example, with spec entries A, A and slices A, B, the first A claims slice A, the second
     * A finds it taken and B not matching, so 1 claimed is not 2 and the result is false.
     */
    @Override
    public boolean hasSameAllocations(PartitionSpec spec) {
        // make sure the number of slices is the same
        if (getActiveFeatureSlices().size() != spec.getFeatureSpecs().size()) {
            return false;
        }

        // ids of the slices already matched
        Set<Long> processed = new HashSet<>();
        for (FeatureSpec target : spec.getFeatureSpecs()) {

            // compare the amounts
            for (GlsFeatureSlice slice : getActiveFeatureSlices()) {
                // if this slice was already match then skip
                if (processed.contains(((GlsFeatureSliceEntity) slice).getId())) {
                    continue;
                }
                if (((GlsFeatureSliceEntity) slice).hasSameAllocation(target)) {
                    processed.add(((GlsFeatureSliceEntity) slice).getId());
                    // continue processing the spec entries
                    break;
                }
            }
        }

        // make sure all existing slices were matched
        return processed.size() == getActiveFeatureSlices().size();
    }

    public void removeFeatureSlicesForFeature(GlsFeature feature) {
        Iterator<GlsFeatureSlice> iter = this.slices.iterator();
        // The explicit iterator lets slices be removed while the list is walked, which a for-each
        // loop with list.remove would not allow.
        while (iter.hasNext()) {
            GlsFeatureSliceEntity slice = (GlsFeatureSliceEntity) iter.next();
            if (slice.matches(feature)) {
                // remove the slice and iterate
                log.fmtTrace(STRINGS[10], slice.getId());
                // Removal goes through the managed list, so orphanRemoval deletes the slice's row
                // when changes are flushed.
                iter.remove();
            }
        }
    }

    @Override
    public String toString() {
        // The slice list is printed only when LazyIterable.isListLoaded reports it loaded;
        // otherwise a fixed table entry is printed in its place.
        return STRINGS[8] + this.getId()
                + STRINGS[15] + this.name + '\''
                + STRINGS[21] + this.getVersion()
                + STRINGS[9] + LogFormatter.format(this.getInstance())
                + STRINGS[1] + (LazyIterable.isListLoaded(this.slices) ? slices : STRINGS[5])
                + STRINGS[14] + this.lastModified
                + STRINGS[18] + this.orphaned
                + ']';
    }

    public void save(PartitionService pService) {
        // Delegates to the given service, passing this partition.
        pService.save(this);
    }

    public void setSlices(List<GlsFeatureSlice> slices) {
        slices = new ArrayList<>(slices); // the given list may be this one
        // Clearing and refilling keeps the same list object as the slices field instead of
        // replacing it, so the mapped collection stays the one the persistence provider manages.
        this.slices.clear();
        this.slices.addAll(slices);
    }

    @Override
    public boolean isDeleteCandidate() {
        // The default partition is never a delete candidate, whatever its slices hold.
        if (this.isDefault()) {
            return false;
        }

        if (this.getFeatureSlices().isEmpty()) {
            // A non-default partition with no slices at all can be deleted.
            return true;
        }

        for (GlsFeatureSlice slice : this.getFeatureSlices()) {
            // One active slice, or any slice with requested or used above 0, blocks deletion; for
            // example, an orphaned slice with used 3 returns false.
            if (!slice.isOrphaned() || slice.getRequested() > 0 || slice.getUsed() > 0) {
                return false;
            }
        }

        return true;
    }

}
