/*
 * Keeps the count slices that partitions hold for each feature in line with the feature counts
 * when features arrive, change or become orphaned. The public methods change slices inside the
 * partition lists they are given and inside the root partition fetched from the FeatureSliceStore,
 * saving slices through that store and features through DbService, and tell registered partition
 * listeners about added, orphaned and deleted features. Counts move as a running difference:
 * assignCountsToSlice absorbs what one slice can take and returns what is left in a map, and in
 * allocateDifference and addNewFeatures whatever no existing slice absorbs ends up in the root
 * partition through adjustFeatureSlice. Uncounted features are carried with Long.MAX_VALUE as both
 * slice and requested count. Map keys and log messages come from decryptString, which decodes
 * entries of a string table built in the static initializer and caches them.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.DbService;
import com.tellenix.glservice.interfaces.FeatureSliceStore;
import com.tellenix.glservice.interfaces.PartitionListenerRegistry;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.Assert;

/**
 * Bound to one server instance and its collaborators for its lifetime; besides the cached strings,
 * its only changing state is the createdSlicesToLog list, which grows across calls.
 */
public class PartitionRearranger {
    /**
     * Assigned at the end of the static initializer, after the string tables are ready, because it
     * has no initializer of its own.
     */
    private static final FormatLogger log;

    /**
     * The server instance whose root partition is requested from pService and which is reported in
     * featureDeleted notifications.
     */
    private final GlsServerInstance instance;
    private final DbService dbService;
    private final FeatureSliceStore pService;
    private final PartitionListenerRegistry pListener;
    /**
     * Receives each slice that addOrRestoreSlice creates with addSlice; restored orphaned slices
     * are not added here.
     */
    private final ArrayList<GlsFeatureSlice> createdSlicesToLog;
    private final String COMPUTED_DIFFERENCE = decryptString(26974, -6980);
    /**
     * Map key under which assignCountsToSlice and computeSliceCounts report how much of the
     * difference is still unassigned; decoded once per object when the field is initialized.
     */
    private final String SLICE_DIFFERENCE = decryptString(26970, 1729);
    /**
     * Raw table filled by the static initializer; decryptString decodes an entry on first use.
     */
    private static final String[] encryptedStrings;
    /**
     * Cache of decoded entries, indexed like encryptedStrings; a null slot means the entry has not
     * been decoded yet.
     */
    private static final String[] decryptedStrings;

    // decodes the string table used by decryptString
    static {
        // Holds up to 15 chunks, the same size as the decoded cache created below.
        String[] decoded = new String[15];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        // Length of the first chunk; every later chunk length is read from the character that
        // precedes that chunk in the blob.
        char chunkLength = '\u0012';
        int pos = -1;
        boolean lastBlob = false;
        while (true) {
            // Starting at -1 and incrementing here steps over the length character read at the end
            // of the previous round, so each substring starts just after it.
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The XOR key depends on the character's position within its chunk, cycling
                // through seven values; for position 8, 8 % 7 is 1, key is 103, and the character
                // is XORed with 5 ^ 103 = 98.
                switch (j % 7) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 103;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 77;
                        break;
                    case 4:
                        key = 57;
                        break;
                    case 5:
                        key = 4;
                        break;
                    default:
                        key = 2;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (5 ^ key));
            }
            // Interned so the stored chunks are canonical String instances.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk just decoded; if characters remain, the next one is the length
            // of the following chunk.
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            // The loop handles two blobs: when the first is used up it is replaced by the second
            // with a first chunk length of 38 ('&'), and when the second is used up the loop ends.
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = blob.length();
            chunkLength = '&';
            pos = -1;
            lastBlob = true;
        }
        // The chunk table becomes the source for decryptString, and the cache starts empty with
        // the same 15 slots.
        encryptedStrings = decoded;
        decryptedStrings = new String[15];
        log = FormatLogger.getLogger(PartitionRearranger.class);
    }

    /**
     * Stores the collaborators without checks; the created-slice list starts empty.
     */
    public PartitionRearranger(GlsServerInstance instance, DbService dbService, FeatureSliceStore pService, PartitionListenerRegistry pListener) {
        this.instance = instance;
        this.dbService = dbService;
        this.pService = pService;
        this.pListener = pListener;
        createdSlicesToLog = new ArrayList<>();
    }

    /**
     * Returns the live list, so slices added by later calls show up in a list obtained earlier and
     * changes the caller makes affect this object.
     */
    public ArrayList<GlsFeatureSlice> getCreatedSlicesToLog() {
        return createdSlicesToLog;
    }

    @VisibleForTesting
    Map<String, Long> assignCountsToSlice(GlsPartition partition, GlsFeatureSlice slice, long difference) {
        Map<String,Long> counts = new HashMap<>();
        // orphaned slices must be treated a bit differently
        if (slice.isOrphaned() ) {
            // shrink the slice down to the difference
            if ( slice.getRequested() > difference ) {
                // Both values are set, so an orphaned slice never keeps more than the difference
                // offered; for example requested 15 and difference 10 leave requested and slice at
                // 10.
                slice.setRequested(difference);
                slice.setSlice(difference);
            }
            // cap the slice at the feature's count
            long origSlice = slice.getFeature().getFeatureCount();
            // Uses the count of the feature the slice points to; continuing the example with a
            // feature count of 8, the slice drops from 10 to 8 while requested stays at 10.
            if ( slice.getSlice( ) > origSlice) {
                slice.setSlice(origSlice);
            }
            // For that example this is max(0, 10 - max(8, 10)) = 0; with requested 4, slice 3 and
            // difference 10 nothing is shrunk and 10 - 4 = 6 is left.
            long remaining = Long.max(0, difference - Long.max(slice.getSlice(), slice.getRequested()));
            counts.put( SLICE_DIFFERENCE, remaining);
            // Since requested was cut down to the difference above whenever it was larger, this
            // value is not negative for a non-negative difference; in the second example it is 10
            // - 4 = 6.
            counts.put( decryptString(26969, 3822), difference - Long.max(0, slice.getRequested()));
        } else {
            // A slice in the default partition may take the whole difference; any other slice only
            // takes the gap between what it requested and what it holds, so a slice already at or
            // above its request takes nothing.
            long maxDiff = partition.isDefault() ? difference : slice.getRequested() - slice.getSlice();
            if ( maxDiff > 0 ) {
                // Example in a non-default partition: requested 10, slice 6 and difference 7 give
                // maxDiff 4 and adjust 4, so the slice becomes 10 and 3 is returned.
                long adjust = Math.min(maxDiff, difference);
                slice.adjustSlice(adjust);
                // Only slices that report being in the default partition have requested raised
                // along with slice; elsewhere requested is the target the slice grows toward.
                if (slice.isInDefaultPartition()) {
                    slice.adjustRequested(adjust);
                }
                // an unlimited difference stays unlimited
                if (difference != Long.MAX_VALUE) {
                    difference -= adjust;
                }
            }
            // Both keys carry the same remainder here, so callers reading either key see the same
            // value.
            counts.put( SLICE_DIFFERENCE, difference);
            counts.put( decryptString(26969, 3822), difference);
        }
        return counts;
    }

    /**
     * Brings the slice count to its requested count by adding the gap; for requested 12 and slice
     * 5 the slice grows by 7, and a slice above its request is shrunk by a negative delta.
     */
    private void alignSlice(GlsFeatureSlice slice) {
        long delta = slice.getRequested() - slice.getSlice();
        slice.adjustSlice( delta );
    }

    /**
     * For each partition, matching active slices are aligned to their requested counts; only a
     * partition with no active match gets one of its orphaned slices for the feature reactivated,
     * the first found. Only the reactivated slice is passed to saveSlice here.
     */
    private void restoreOrphanedSlices(List<GlsPartition> currentPartitions, GlsFeature feature) {
        for (GlsPartition partition : currentPartitions) {
            boolean alreadyHasFeature = false;
            // align the active slices of the feature
            for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                // Matching is by feature id, and every matching active slice in the partition is
                // aligned, not just the first.
                if (slice.matchesFeatureId(feature.getFeatureId())) {
                    alreadyHasFeature = true;
                    alignSlice(slice);
                }
            }
            if (!alreadyHasFeature) {
                // restore the first matching orphaned feature slice
                for (GlsFeatureSlice slice : partition.getOrphanedFeatureSlices()) {
                    if (slice.matchesFeatureId(feature.getFeatureId())) {
                        // Clearing the orphaned flag is what makes the slice active again in this
                        // method's terms.
                        slice.setOrphaned(false);
                        if (partition.isDefault()) {
                            // route everything to the default partition
                            slice.setRequested(Long.MAX_VALUE);
                        }
                        // The break stops after one slice, so at most one orphaned slice per
                        // partition is reactivated.
                        pService.saveSlice(slice);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Offers the running difference to each active slice that matches the feature's name and
     * version, in partition order, and returns what none of them absorbed.
     */
    private long assignCountsToPartitions(List<GlsPartition> currentPartitions, GlsFeature feature, long difference) {
        for (GlsPartition partition : currentPartitions) {
            for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                // Unlike the other loops this matches on name and version rather than feature id.
                if (slice.matches(feature.getFeatureName(), feature.getFeatureVersion())) {
                    Map<String, Long> sliceChanges = assignCountsToSlice(partition, slice, difference);
                    // Reads the remainder for the next slice from the map returned by
                    // assignCountsToSlice.
                    long next = sliceChanges.get(decryptString(26975, -29181));
                    if (next != difference) {
                        // Logged only when this slice took part of the difference; the logged
                        // amount is how much it took.
                        log.fmtInfo(decryptString(26963, 8928),
                                difference - next, feature.getFeatureName(), feature.getFeatureVersion(), partition.getName());
                    }
                    // The next matching slice sees only what is left after this one.
                    difference = next;
                }
            }
        }

        return difference;
    }

    /**
     * Offers the difference to matching slices outside the default partition and returns the map
     * from the last slice that took part, or the seeded map when none did. Slices touched here are
     * marked not orphaned, and so is their partition.
     */
    private Map<String, Long> computeSliceCounts(List<GlsPartition> currentPartitions, GlsFeature feature, long difference) {
        Map<String, Long> partitionChanges = new HashMap<>();
        // Seeding both keys with the full difference means a feature with no eligible slice
        // reports everything as unassigned.
        partitionChanges.put( decryptString(26969, 3822), difference );
        partitionChanges.put( SLICE_DIFFERENCE, difference );
        // allocate space to feature slices
        outer: for (GlsPartition partition : currentPartitions) {
            // skip the default (catch-all for the remainder slices)
            if (partition.isDefault()) {
                continue;
            }
            // Iterates getFeatureSlices rather than getActiveFeatureSlices, so this loop is not
            // limited to the slices the other methods walk.
            for (GlsFeatureSlice slice : partition.getFeatureSlices()) {
                // Only slices that have a positive requested or used count take part.
                if (!(slice.getRequested() > 0 || slice.getUsed() > 0)) {
                    continue;
                }
                if (!slice.matchesFeatureId(feature)) {
                    continue;
                }

                // The map is replaced by the slice's result, so SLICE_DIFFERENCE always holds the
                // remainder after the latest matching slice and feeds the next one.
                partitionChanges = assignCountsToSlice(partition, slice, partitionChanges.get( SLICE_DIFFERENCE ));
                // Taking part in the allocation reactivates the slice; its partition is
                // reactivated too when it was orphaned.
                slice.setOrphaned(false);
                if (partition.isOrphaned()) {
                    partition.setOrphaned(false);
                }
                // The log compares the latest value under the second key with the difference
                // originally passed in, so the logged amount is the running total taken so far.
                long next = partitionChanges.get(decryptString(26969, 3822));
                if (next != difference) {
                    log.fmtInfo(decryptString(26965, 29979),
                            difference - next, feature.getFeatureName(), feature.getFeatureVersion(), partition.getName());
                }

                // This tests the difference passed in, which the loop does not change, so it moves
                // to the next partition only when the method was called with zero.
                if (difference == 0) {
                    continue outer;
                }
            }
        }

        return partitionChanges;
    }

    /**
     * Spreads an increase in a feature's count over its existing slices: first over active slices
     * matched by feature id, then over active slices matched by name and version, and finally puts
     * any remainder into the root partition. It returns as soon as the difference reaches zero in
     * the first pass.
     */
    public void allocateDifference(List<GlsPartition> currentPartitions, GlsFeature f, long difference) {
        for (GlsPartition partition : currentPartitions) {
            for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                if (slice.matchesFeatureId(f)) {
                    Map<String, Long> partitionChanges = assignCountsToSlice(partition, slice, difference);
                    // The remainder from each slice becomes the amount offered to the next.
                    difference = partitionChanges.get(SLICE_DIFFERENCE);
                    if (difference == 0) {
                        return;
                    }
                }
            }
        }
        // The second pass sees only what the first pass left.
        difference = assignCountsToPartitions(currentPartitions, f, difference);
        if (difference != 0) {
            // The remainder raises both slice and requested counts of the root slice, or creates
            // one holding it.
            adjustFeatureSlice(f, difference, difference);
        }
    }

    /**
     * Applies changes to the feature's slice in the root partition. When either delta is positive,
     * the first matching active root slice is adjusted by both deltas and saved, or a slice is
     * created or restored with them; otherwise nothing is adjusted and a zero slice is only added
     * when the root has no active slice for the feature.
     */
    private void adjustFeatureSlice(GlsFeature feature, long difference, long deltaRequested) {
        GlsPartition rootPartition = pService.getRootPartition(instance);
        // Zero or negative deltas never reach adjustSlice here, so this method does not shrink
        // slices.
        if ( difference > 0 || deltaRequested > 0) {
            for (GlsFeatureSlice slice : rootPartition.getActiveFeatureSlices()) {
                if (slice.matchesFeatureId(feature)) {
                    // Relative change: a slice at 5 with difference 3 becomes 8; requested changes
                    // by deltaRequested independently.
                    slice.adjustSlice(difference);
                    slice.adjustRequested(deltaRequested);
                    log.fmtDebug(decryptString(26961, -15668), slice, feature);
                    pService.saveSlice(slice);
                    return;
                }
            }
            // Reached only when no active root slice matches the feature.
            addOrRestoreSlice(feature, difference, deltaRequested, rootPartition);
        } else {
            // Even without counts to add, the root keeps a slice for the feature so the feature
            // stays represented there.
            boolean foundSlice = false;
            for (GlsFeatureSlice slice : rootPartition.getActiveFeatureSlices()) {
                if (slice.matchesFeatureId(feature)) {
                    foundSlice = true;
                    break;
                }
            }
            if (!foundSlice) {
                // no slice left for the feature: add a placeholder with zero counts
                addOrRestoreSlice(feature, 0, 0, rootPartition);
            }
        }
    }

    /**
     * Gives the root partition a slice for the feature, preferring to reactivate an orphaned one
     * before creating a new one; it does nothing when the root partition is not the default
     * partition.
     */
    private void addOrRestoreSlice(GlsFeature feature, long difference, long deltaRequested, GlsPartition rootPartition) {
        if (rootPartition.isDefault()) {
            Optional<GlsFeatureSlice> existingSlice =
                    rootPartition.getOrphanedFeatureSlices().stream().filter(s -> s.matchesFeatureId(feature)).findFirst();
            if ( existingSlice.isPresent() ) {
                GlsFeatureSlice slice = existingSlice.get();
                slice.setOrphaned( false );
                // Absolute values replace whatever the orphaned slice held, unlike the relative
                // adjustments in adjustFeatureSlice.
                slice.setSlice( difference );
                slice.setRequested( deltaRequested);
                log.fmtDebug( decryptString(26960, 17055), slice, feature);
                pService.saveSlice(slice);
            } else {
                // A brand-new slice is saved and also recorded in createdSlicesToLog.
                GlsFeatureSlice newSlice = rootPartition.addSlice(feature, difference, deltaRequested);
                log.fmtDebug( decryptString(26967, -2291), newSlice, feature);
                pService.saveSlice(newSlice);
                createdSlicesToLog.add(newSlice);
            }
        }
    }

    /**
     * Caps the feature's active slices so that together they hold at most its count, filling in
     * partition and slice order; returns the count left unused. Example: count 10 and slices of 6
     * then 7 leave the first at 6 and cut the second to 4, returning 0.
     */
    private long reduceSliceCounts(List<GlsPartition> currentPartitions, GlsFeature feature) {
        long remaining = feature.getFeatureCount();
        // cap the slices at the feature's count
        for (GlsPartition partition : currentPartitions) {
            for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                if (slice.matchesFeatureId(feature)) {
                    // Each slice keeps what it has up to what is left of the count, and the next
                    // slice only gets the rest.
                    long target = Math.min(remaining, slice.getSlice());
                    remaining -= target;
                    if (target != slice.getSlice()) {
                        slice.setSlice(target);
                        // A changed slice in the default partition gets its requested count set to
                        // the new slice count as well; other partitions keep their requests.
                        if (partition.isDefault()) {
                            slice.setRequested(target);
                        }
                    }
                }
            }
        }

        return remaining;
    }

    /**
     * Takes up to release counts back from the feature's active slices, from the default partition
     * first and then from the other partitions in list order; both slice and requested counts drop
     * by the same amount. Returns what could not be released. Example: release 9, default slice 5
     * and another slice 6 leave the default slice at 0, the other at 2, and return 0.
     */
    private long releaseSlices(List<GlsPartition> currentPartitions, GlsFeature feature, long release) {
        int matchingSlices = 0;
        GlsPartition defaultPartition = null;
        for (GlsPartition partition : currentPartitions) {
            if (partition.isDefault()) {
                // If several partitions report being default, the last one in the list is used.
                defaultPartition = partition;
            }
            for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                if (slice.matchesFeatureId(feature)) {
                    matchingSlices++;
                }
            }
        }
        // With no active slice for the feature nothing is changed and the full amount is returned.
        if (matchingSlices == 0) {
            log.error(decryptString(26972, -18879));
            return release;
        }
        // Releasing needs a default partition to start with; without one nothing is changed.
        if (defaultPartition == null) {
            log.error(decryptString(26968, -22701));
            return release;
        }
        int releasedSlices = 0;
        // release from the default partition first
        for (GlsFeatureSlice slice : defaultPartition.getActiveFeatureSlices()) {
            if (slice.matchesFeatureId(feature)) {
                matchingSlices--;
                // A slice never goes below zero: it gives up at most what it holds.
                long adjust = Math.min(slice.getSlice(), release);
                slice.adjustSlice(-adjust);
                slice.adjustRequested(-adjust);
                release -= adjust;
            }
        }
        // matchingSlices has been reduced by each default-partition match, so zero here means all
        // matches were in the default partition.
        if (matchingSlices == 0) {
            // no slices outside the default partition
            return release;
        }
        if (release == 0) {
            return 0;
        }
        // release the rest from the non-default partitions
        for (GlsPartition partition : currentPartitions) {
            // The checks are per partition, so the loop stops taking once release reaches zero
            // even though it keeps iterating.
            if (!partition.isDefault() && matchingSlices > 0 && release > 0) {
                for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                    if (slice.matchesFeatureId(feature)) {
                        releasedSlices++;
                        // Same cap as for the default partition: at most the slice's current
                        // count.
                        long adjust = Math.min(slice.getSlice(), release);
                        release -= adjust;
                        slice.adjustSlice(-adjust);
                        slice.adjustRequested(-adjust);
                    }
                }
            }
        }
        return release;
    }

    /**
     * For each feature present in both the current and the new list, changes the slices to fit the
     * new count or countedness, then merges properties, received time and line items into the
     * current feature and refreshes and saves its root slice. Returns at once when there are no
     * common ids.
     */
    public void mergeReplacedFeatures(List<GlsPartition> currentPartitions, Set<String> commonFeatureIds,
                                      List<GlsFeature> currentFeatures, List<GlsFeature> newFeatures, Timestamp lastUpdateTime) {
        // For common features update the properties and line items, and adjust the slices to the new counts.
        if (commonFeatureIds.isEmpty()) {
            return;
        }

        List<GlsFeature> commonCurrentFeatures = currentFeatures.stream().filter(f -> commonFeatureIds.contains(f.getFeatureId())).collect(Collectors.toList());
        List<GlsFeature> commonNewFriendlyFeatures = newFeatures.stream().filter(f -> commonFeatureIds.contains(f.getFeatureId())).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if newFeatures holds two features with the
        // same id among the common ones.
        Map<String, GlsFeature> commonNewFeatures = commonNewFriendlyFeatures.stream().collect(Collectors.toMap(GlsFeature::getFeatureId, f -> f));
        // The root partition is fetched once and reused for every feature in this call.
        GlsPartition rootPartition = pService.getRootPartition(instance);
        for (GlsFeature currentCommonFeature : commonCurrentFeatures) {
            // The root slice is looked up before any count change, so a slice created later in
            // this iteration is not the one refreshed at the end.
            Optional<GlsFeatureSlice> featureSlice = findMatchingSlice(rootPartition, currentCommonFeature);
            GlsFeature newFeature = commonNewFeatures.get(currentCommonFeature.getFeatureId());
            // A common id missing from the new features is logged with all inputs and ends the
            // whole merge with an exception, leaving features handled earlier already changed.
            if (newFeature == null) {
                log.fmtError(decryptString(26973, -1361),
                        commonNewFeatures, currentCommonFeature.getFeatureId(), commonCurrentFeatures, commonNewFriendlyFeatures , currentFeatures, newFeatures);
                throw new IllegalStateException(decryptString(26971, 11289));
            }
            // A feature that is uncounted in both versions needs no count change.
            if (currentCommonFeature.isUncounted()) {
                // if the new feature is no longer uncounted, cap the slices at its count
                if (!newFeature.isUncounted()) {
                    reduceSliceCounts(currentPartitions, newFeature);
                }
            } else {
                // if the new feature is uncounted, make sure there is a slice which can carry it
                if (newFeature.isUncounted()) {
                    if (featureSlice.isPresent()) {
                        GlsFeatureSlice slice = featureSlice.get();
                        // Both counts set to Long.MAX_VALUE mark the root slice as unlimited.
                        slice.setSlice(Long.MAX_VALUE);
                        slice.setRequested(Long.MAX_VALUE);
                        pService.saveSlice(slice);
                    } else {
                        // A new root slice gets Long.MAX_VALUE as slice with requested 0, and it
                        // is saved but not recorded in createdSlicesToLog.
                        pService.saveSlice(rootPartition.addSlice(currentCommonFeature, Long.MAX_VALUE, 0));
                    }
                } else {
                    // update slice counts
                    long newCounts = newFeature.getFeatureCount();
                    long oldCounts = currentCommonFeature.getFeatureCount();
                    // Example: an old count of 20 and a new count of 15 give -5, releasing 5; a
                    // new count of 26 gives 6 to allocate.
                    long difference = newCounts - oldCounts;
                    if (difference < 0) {
                        // shrink the slices
                        releaseSlices(currentPartitions, currentCommonFeature, -difference);
                    } else if (difference > 0) {
                        // allocate new slices, or grow existing ones
                        allocateDifference(currentPartitions, currentCommonFeature, difference);
                    } // else do nothing
                }
            }

            // merge the new properties
            currentCommonFeature.mergeProperties(newFeature);
            // Only the seconds part of the timestamp is stored.
            currentCommonFeature.setReceivedTime(lastUpdateTime.getSeconds());
            // update line items
            mergeLineItems(currentCommonFeature, newFeature);
            // The root slice copies the merged feature fields so it reflects the new properties.
            if (featureSlice.isPresent()) {
                GlsFeatureSlice slice = featureSlice.get();
                slice.updateFeatureFields(currentCommonFeature);
                pService.saveSlice(slice);
            }
        }
    }

    /**
     * Returns the first active root slice for the feature's id, or empty when there is none.
     */
    private static Optional<GlsFeatureSlice> findMatchingSlice(GlsPartition rootPartition, GlsFeature currentCommonFeature) {
        for (GlsFeatureSlice slice : rootPartition.getActiveFeatureSlices()) {
            if (slice.matchesFeatureId(currentCommonFeature)) {
                return Optional.of(slice);
            }
        }
        return Optional.empty();
    }

    /**
     * Handles features that are no longer supplied: a feature not in use is announced as deleted
     * and removed, while one still in use has all its active slices orphaned, is announced as
     * orphaned and is saved with the orphaned kind. Does nothing for an empty id set.
     */
    public void handleOrphaned(List<GlsPartition> currentPartitions,
                               Set<String> orphanFeatureIds,
                               List<GlsFeature> currentFeatures) {
        if (orphanFeatureIds.isEmpty()) {
            return;
        }

        List<GlsFeature> orphanFeatures =
                currentFeatures.stream().filter(f -> orphanFeatureIds.contains(f.getFeatureId())).collect(Collectors.toList());
        for (GlsFeature f : orphanFeatures) {
            // Deletion and orphaning are decided per feature by DbService.
            if (!dbService.isFeatureInUse(f)) {
                // Listeners are told before the feature is deleted.
                pListener.notifyListeners(l -> l.featureDeleted(instance, f.getFeatureName(), f.getFeatureVersion(), f.getFeatureId()));
                dbService.deleteFeature(f);
            } else {
                // mark all slices of this feature as orphaned
                // make sure default partition comes in the end
                GlsPartition def = currentPartitions.stream().filter(GlsPartition::isDefault).findFirst().get();
                // Spring's Assert.state throws IllegalStateException unless the last partition in
                // the list is the default one.
                Assert.state(currentPartitions.get(currentPartitions.size() - 1).isDefault(), decryptString(26964, 16645));
                for (GlsPartition partition : currentPartitions) {
                    boolean found = false;
                    for (GlsFeatureSlice slice : partition.getActiveFeatureSlices()) {
                        if (slice.matchesFeatureId(f)) {
                            found = true;
                            // Every matching active slice in every partition is orphaned and saved
                            // one by one.
                            slice.setOrphaned(true);
                            pService.saveSlice(slice);
                            SliceState.SLICE_ORPHANED.log(slice);
                        }
                    }
                    // A partition is saved only if at least one of its slices was orphaned.
                    if (found) {
                        pService.savePartition(partition);
                    }
                }
                // This notification uses the feature's own instance, while the delete notification
                // above uses this object's instance.
                pListener.notifyListeners(l -> l.featureOrphaned(f.getInstance(), f.getFeatureName(), f.getFeatureVersion(), f.getFeatureId()));
                // update in DB!
                f.setFeatureKind(FeatureKind.ORPHANED_FEATURE);
                dbService.saveFeature(f);
            }
        }
    }

    /**
     * Saves the feature first, then notifies listeners of the addition.
     */
    private void saveAndNotify(GlsFeature newFeature) {
        dbService.saveFeature(newFeature);
        pListener.notifyListeners(l -> l.featureAdded(newFeature.getInstance(), newFeature.getFeatureName(), newFeature.getFeatureVersion(), newFeature.getFeatureId()));
    }

    /**
     * Adds one feature and gives the root partition its full count, or an unlimited slice when the
     * feature is uncounted; existing slices in other partitions are not considered.
     */
    public void addFeature(GlsFeature newFeature) {
        saveAndNotify(newFeature);
        if (newFeature.isUncounted()) {
            adjustFeatureSlice(newFeature, Long.MAX_VALUE, Long.MAX_VALUE);
        } else {
            adjustFeatureSlice(newFeature, newFeature.getFeatureCount(), newFeature.getFeatureCount());
        }
    }

    /**
     * Saves and announces every new feature, then places each feature's count: metered features go
     * straight to the root partition, uncounted ones reactivate orphaned slices and get an
     * unlimited root slice, and counted ones are spread over existing slices first. newFeatureIds
     * is only checked for emptiness; the whole newFeatures list is processed.
     */
    public void addNewFeatures(List<GlsPartition> currentPartitions, Set<String> newFeatureIds, List<GlsFeature> newFeatures) {
        if (newFeatureIds.isEmpty()) {
            return;
        }
        // notify about the new feature
        newFeatures.forEach(this::saveAndNotify);

        for (GlsFeature newFeature : newFeatures) {
            // Metered and metered-reusable features skip the partitions entirely.
            if (newFeature.isMetered() || newFeature.isMeteredReusable()) {
                if (newFeature.isUncounted()) {
                    adjustFeatureSlice(newFeature, Long.MAX_VALUE, Long.MAX_VALUE);
                } else {
                    adjustFeatureSlice(newFeature, newFeature.getFeatureCount(), newFeature.getFeatureCount());
                }
            } else {
                // deal with the new counts
                if (newFeature.isUncounted()) {
                    // restore orphaned slices, then give the feature an unlimited slice
                    restoreOrphanedSlices(currentPartitions, newFeature);

                    adjustFeatureSlice(newFeature, Long.MAX_VALUE, Long.MAX_VALUE);
                } else {
                    // assign capacity to partitions
                    Map<String, Long> partitionChanges = computeSliceCounts(currentPartitions, newFeature, newFeature.getFeatureCount());
                    long leftoverSlice = partitionChanges.get(SLICE_DIFFERENCE);
                    // In the orphaned-slice case this value is computed from the requested count
                    // rather than the slice count, so it can differ from the leftover.
                    long computedSlice = partitionChanges.get(decryptString(26969, 3822));
                    // an unresolved slice needs to land somewhere so lets put it in the root
                    if (leftoverSlice > 0) {
                        log.fmtInfo(decryptString(26962, -9231),
                                newFeature.getFeatureName(), newFeature.getFeatureVersion(), newFeature.getFeatureId(), leftoverSlice);
                    }

                    // put the remainder into the root partition
                    adjustFeatureSlice(newFeature, leftoverSlice, computedSlice);
                }
            }
        }
    }

    /**
     * Merges the new feature's line items into the current feature; matching is done with
     * compareLineItem, and items taken over from the new feature are re-pointed at the current
     * feature. When the current feature has items, the result is the unmatched new items followed
     * by the matched current ones, so current items that match no new item are dropped.
     */
    public void mergeLineItems(GlsFeature features, GlsFeature newFeatures) {
        if (!features.getLineItems().isEmpty()) {
            List<GlsLineItemInfo> currentLineItems = new ArrayList<>();
            List<GlsLineItemInfo> newLineItemInfoList = newFeatures.getLineItems();
            List<GlsLineItemInfo> uniqueLineItems = new ArrayList<>();
            for (GlsLineItemInfo newLineItemInfo : newFeatures.getLineItems()) {
                // Collects, for each new item, every current item that matches it, so a current
                // item matching two new items appears twice.
                currentLineItems.addAll(features.getLineItems().stream().filter(l -> l.compareLineItem(newLineItemInfo)).collect(Collectors.toList()));
            }
            // No overlap at all: every new item is taken over and the current items are all
            // dropped.
            if (currentLineItems.size() == 0) {
                newLineItemInfoList.forEach(l -> l.setFeature(features));
                uniqueLineItems.addAll(newLineItemInfoList);
            } else if (currentLineItems.size() != newLineItemInfoList.size()) {
                //some lineitems are duplicates while some are unique need to identify the unique lineitems and assign
                for (GlsLineItemInfo newLineItemInfo : newLineItemInfoList) {
                    // Example: current A and B, new A' and C with A' matching A give matches [A];
                    // 1 differs from 2, so C is added and the result is [C, A]. If every new item
                    // matched exactly one current item, the sizes are equal and only the matched
                    // current items remain.
                    if (currentLineItems.stream().noneMatch(l -> l.compareLineItem(newLineItemInfo))) {
                        newLineItemInfo.setFeature(features);
                        uniqueLineItems.add(newLineItemInfo);
                    }
                }
            }
            // Matched current items keep their existing objects and go after the new ones.
            uniqueLineItems.addAll(currentLineItems);
            features.setLineItems(uniqueLineItems);
        } else {
            // With no current items the new feature's list object itself becomes the current
            // feature's list.
            newFeatures.getLineItems().forEach(l -> l.setFeature(features));
            features.setLineItems(newFeatures.getLineItems());
        }
    }

    /**
     * Returns the decoded table entry selected by the first argument, decoding it with the second
     * on first use and caching it.
     */
    private static String decryptString(int decryptedStringIndex, int encryptionKey) {
        // The slot is the first argument XORed with 0x6959 and masked to 16 bits.
        int index = decryptedStringIndex ^ 0x6959;
        index &= 0xffff;
        // Each slot is decoded once; later calls return the cached interned string.
        if (decryptedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int offset = 0;
            // The low byte of the entry's first character picks an offset from a fixed 256-way
            // permutation.
            switch (chars[offset] & 0xff) {
                case 0:
                    offset = 193;
                    break;
                case 1:
                    offset = 126;
                    break;
                case 2:
                    offset = 191;
                    break;
                case 3:
                    offset = 79;
                    break;
                case 4:
                    offset = 82;
                    break;
                case 5:
                    offset = 52;
                    break;
                case 6:
                    offset = 35;
                    break;
                case 7:
                    offset = 180;
                    break;
                case 8:
                    offset = 172;
                    break;
                case 9:
                    offset = 164;
                    break;
                case 10:
                    offset = 1;
                    break;
                case 11:
                    offset = 89;
                    break;
                case 12:
                    offset = 59;
                    break;
                case 13:
                    offset = 162;
                    break;
                case 14:
                    offset = 155;
                    break;
                case 15:
                    offset = 145;
                    break;
                case 16:
                    offset = 120;
                    break;
                case 17:
                    offset = 46;
                    break;
                case 18:
                    offset = 201;
                    break;
                case 19:
                    offset = 137;
                    break;
                case 20:
                    offset = 217;
                    break;
                case 21:
                    offset = 17;
                    break;
                case 22:
                    offset = 227;
                    break;
                case 23:
                    offset = 9;
                    break;
                case 24:
                    offset = 101;
                    break;
                case 25:
                    offset = 85;
                    break;
                case 26:
                    offset = 2;
                    break;
                case 27:
                    offset = 22;
                    break;
                case 28:
                    offset = 167;
                    break;
                case 29:
                    offset = 83;
                    break;
                case 30:
                    offset = 163;
                    break;
                case 31:
                    offset = 220;
                    break;
                case 32:
                    offset = 13;
                    break;
                case 33:
                    offset = 177;
                    break;
                case 34:
                    offset = 133;
                    break;
                case 35:
                    offset = 221;
                    break;
                case 36:
                    offset = 113;
                    break;
                case 37:
                    offset = 175;
                    break;
                case 38:
                    offset = 4;
                    break;
                case 39:
                    offset = 62;
                    break;
                case 40:
                    offset = 20;
                    break;
                case 41:
                    offset = 26;
                    break;
                case 42:
                    offset = 71;
                    break;
                case 43:
                    offset = 95;
                    break;
                case 44:
                    offset = 106;
                    break;
                case 45:
                    offset = 24;
                    break;
                case 46:
                    offset = 246;
                    break;
                case 47:
                    offset = 47;
                    break;
                case 48:
                    offset = 66;
                    break;
                case 49:
                    offset = 86;
                    break;
                case 50:
                    offset = 121;
                    break;
                case 51:
                    offset = 231;
                    break;
                case 52:
                    offset = 103;
                    break;
                case 53:
                    offset = 124;
                    break;
                case 54:
                    offset = 234;
                    break;
                case 55:
                    offset = 107;
                    break;
                case 56:
                    offset = 154;
                    break;
                case 57:
                    offset = 143;
                    break;
                case 58:
                    offset = 31;
                    break;
                case 59:
                    offset = 65;
                    break;
                case 60:
                    offset = 241;
                    break;
                case 61:
                    offset = 10;
                    break;
                case 62:
                    offset = 76;
                    break;
                case 63:
                    offset = 100;
                    break;
                case 64:
                    offset = 170;
                    break;
                case 65:
                    offset = 135;
                    break;
                case 66:
                    offset = 7;
                    break;
                case 67:
                    offset = 192;
                    break;
                case 68:
                    offset = 203;
                    break;
                case 69:
                    offset = 179;
                    break;
                case 70:
                    offset = 90;
                    break;
                case 71:
                    offset = 204;
                    break;
                case 72:
                    offset = 202;
                    break;
                case 73:
                    offset = 150;
                    break;
                case 74:
                    offset = 168;
                    break;
                case 75:
                    offset = 84;
                    break;
                case 76:
                    offset = 141;
                    break;
                case 77:
                    offset = 235;
                    break;
                case 78:
                    offset = 36;
                    break;
                case 79:
                    offset = 187;
                    break;
                case 80:
                    offset = 186;
                    break;
                case 81:
                    offset = 224;
                    break;
                case 82:
                    offset = 248;
                    break;
                case 83:
                    offset = 198;
                    break;
                case 84:
                    offset = 207;
                    break;
                case 85:
                    offset = 152;
                    break;
                case 86:
                    offset = 67;
                    break;
                case 87:
                    offset = 222;
                    break;
                case 88:
                    offset = 131;
                    break;
                case 89:
                    offset = 146;
                    break;
                case 90:
                    offset = 29;
                    break;
                case 91:
                    offset = 8;
                    break;
                case 92:
                    offset = 74;
                    break;
                case 93:
                    offset = 91;
                    break;
                case 94:
                    offset = 151;
                    break;
                case 95:
                    offset = 69;
                    break;
                case 96:
                    offset = 56;
                    break;
                case 97:
                    offset = 109;
                    break;
                case 98:
                    offset = 139;
                    break;
                case 99:
                    offset = 251;
                    break;
                case 100:
                    offset = 230;
                    break;
                case 101:
                    offset = 242;
                    break;
                case 102:
                    offset = 219;
                    break;
                case 103:
                    offset = 50;
                    break;
                case 104:
                    offset = 200;
                    break;
                case 105:
                    offset = 30;
                    break;
                case 106:
                    offset = 54;
                    break;
                case 107:
                    offset = 211;
                    break;
                case 108:
                    offset = 114;
                    break;
                case 109:
                    offset = 173;
                    break;
                case 110:
                    offset = 149;
                    break;
                case 111:
                    offset = 37;
                    break;
                case 112:
                    offset = 49;
                    break;
                case 113:
                    offset = 254;
                    break;
                case 114:
                    offset = 58;
                    break;
                case 115:
                    offset = 243;
                    break;
                case 116:
                    offset = 233;
                    break;
                case 117:
                    offset = 128;
                    break;
                case 118:
                    offset = 78;
                    break;
                case 119:
                    offset = 32;
                    break;
                case 120:
                    offset = 182;
                    break;
                case 121:
                    offset = 63;
                    break;
                case 122:
                    offset = 140;
                    break;
                case 123:
                    offset = 147;
                    break;
                case 124:
                    offset = 21;
                    break;
                case 125:
                    offset = 196;
                    break;
                case 126:
                    offset = 44;
                    break;
                case 127:
                    offset = 178;
                    break;
                case 128:
                    offset = 184;
                    break;
                case 129:
                    offset = 111;
                    break;
                case 130:
                    offset = 161;
                    break;
                case 131:
                    offset = 15;
                    break;
                case 132:
                    offset = 228;
                    break;
                case 133:
                    offset = 194;
                    break;
                case 134:
                    offset = 210;
                    break;
                case 135:
                    offset = 108;
                    break;
                case 136:
                    offset = 68;
                    break;
                case 137:
                    offset = 33;
                    break;
                case 138:
                    offset = 61;
                    break;
                case 139:
                    offset = 134;
                    break;
                case 140:
                    offset = 255;
                    break;
                case 141:
                    offset = 43;
                    break;
                case 142:
                    offset = 28;
                    break;
                case 143:
                    offset = 215;
                    break;
                case 144:
                    offset = 165;
                    break;
                case 145:
                    offset = 148;
                    break;
                case 146:
                    offset = 45;
                    break;
                case 147:
                    offset = 110;
                    break;
                case 148:
                    offset = 25;
                    break;
                case 149:
                    offset = 70;
                    break;
                case 150:
                    offset = 213;
                    break;
                case 151:
                    offset = 81;
                    break;
                case 152:
                    offset = 96;
                    break;
                case 153:
                    offset = 97;
                    break;
                case 154:
                    offset = 169;
                    break;
                case 155:
                    offset = 212;
                    break;
                case 156:
                    offset = 209;
                    break;
                case 157:
                    offset = 174;
                    break;
                case 158:
                    offset = 197;
                    break;
                case 159:
                    offset = 253;
                    break;
                case 160:
                    offset = 249;
                    break;
                case 161:
                    offset = 93;
                    break;
                case 162:
                    offset = 5;
                    break;
                case 163:
                    offset = 166;
                    break;
                case 164:
                    offset = 218;
                    break;
                case 165:
                    offset = 118;
                    break;
                case 166:
                    offset = 55;
                    break;
                case 167:
                    offset = 88;
                    break;
                case 168:
                    offset = 189;
                    break;
                case 169:
                    offset = 129;
                    break;
                case 170:
                    offset = 240;
                    break;
                case 171:
                    offset = 208;
                    break;
                case 172:
                    offset = 157;
                    break;
                case 173:
                    offset = 73;
                    break;
                case 174:
                    offset = 125;
                    break;
                case 175:
                    offset = 153;
                    break;
                case 176:
                    offset = 42;
                    break;
                case 177:
                    offset = 92;
                    break;
                case 178:
                    offset = 23;
                    break;
                case 179:
                    offset = 16;
                    break;
                case 180:
                    offset = 185;
                    break;
                case 181:
                    offset = 64;
                    break;
                case 182:
                    offset = 18;
                    break;
                case 183:
                    offset = 239;
                    break;
                case 184:
                    offset = 77;
                    break;
                case 185:
                    offset = 112;
                    break;
                case 186:
                    offset = 102;
                    break;
                case 187:
                    offset = 14;
                    break;
                case 188:
                    offset = 94;
                    break;
                case 189:
                    offset = 6;
                    break;
                case 190:
                    offset = 115;
                    break;
                case 191:
                    offset = 34;
                    break;
                case 192:
                    offset = 41;
                    break;
                case 193:
                    offset = 158;
                    break;
                case 194:
                    offset = 127;
                    break;
                case 195:
                    offset = 39;
                    break;
                case 196:
                    offset = 236;
                    break;
                case 197:
                    offset = 87;
                    break;
                case 198:
                    offset = 195;
                    break;
                case 199:
                    offset = 130;
                    break;
                case 200:
                    offset = 181;
                    break;
                case 201:
                    offset = 229;
                    break;
                case 202:
                    offset = 245;
                    break;
                case 203:
                    offset = 99;
                    break;
                case 204:
                    offset = 252;
                    break;
                case 205:
                    offset = 116;
                    break;
                case 206:
                    offset = 142;
                    break;
                case 207:
                    offset = 53;
                    break;
                case 208:
                    offset = 188;
                    break;
                case 209:
                    offset = 40;
                    break;
                case 210:
                    offset = 38;
                    break;
                case 211:
                    offset = 247;
                    break;
                case 212:
                    offset = 12;
                    break;
                case 213:
                    offset = 136;
                    break;
                case 214:
                    offset = 57;
                    break;
                case 215:
                    offset = 232;
                    break;
                case 216:
                    offset = 183;
                    break;
                case 217:
                    offset = 223;
                    break;
                case 218:
                    offset = 122;
                    break;
                case 219:
                    offset = 214;
                    break;
                case 220:
                    offset = 225;
                    break;
                case 221:
                    offset = 206;
                    break;
                case 222:
                    offset = 98;
                    break;
                case 223:
                    offset = 156;
                    break;
                case 224:
                    offset = 238;
                    break;
                case 225:
                    offset = 0;
                    break;
                case 226:
                    offset = 60;
                    break;
                case 227:
                    offset = 159;
                    break;
                case 228:
                    offset = 138;
                    break;
                case 229:
                    offset = 3;
                    break;
                case 230:
                    offset = 104;
                    break;
                case 231:
                    offset = 190;
                    break;
                case 232:
                    offset = 72;
                    break;
                case 233:
                    offset = 51;
                    break;
                case 234:
                    offset = 48;
                    break;
                case 235:
                    offset = 123;
                    break;
                case 236:
                    offset = 216;
                    break;
                case 237:
                    offset = 171;
                    break;
                case 238:
                    offset = 160;
                    break;
                case 239:
                    offset = 75;
                    break;
                case 240:
                    offset = 226;
                    break;
                case 241:
                    offset = 19;
                    break;
                case 242:
                    offset = 244;
                    break;
                case 243:
                    offset = 27;
                    break;
                case 244:
                    offset = 176;
                    break;
                case 245:
                    offset = 117;
                    break;
                case 246:
                    offset = 205;
                    break;
                case 247:
                    offset = 237;
                    break;
                case 248:
                    offset = 132;
                    break;
                case 249:
                    offset = 105;
                    break;
                case 250:
                    offset = 144;
                    break;
                case 251:
                    offset = 119;
                    break;
                case 252:
                    offset = 250;
                    break;
                case 253:
                    offset = 11;
                    break;
                case 254:
                    offset = 199;
                    break;
                default:
                    offset = 80;
                    break;
            }
            // Low key byte minus the offset, wrapped into 0..255; a negative key works through the
            // mask, so -1 gives 255, and with a low byte of 16 and offset 20 the result is -4 +
            // 256 = 252.
            int lowKey = (encryptionKey & 0xFF) - offset;
            if (lowKey < 0) {
                lowKey += 256;
            }
            // Same for the second byte of the key: bits 8 to 15 minus the offset, wrapped into
            // 0..255.
            int highKey = ((encryptionKey & 0xFFFF) >>> 8) - offset;
            if (highKey < 0) {
                highKey += 256;
            }
            // Even positions use the low key and odd positions the high key, each key changing
            // after every character it decodes.
            for (int i = 0; i < chars.length; i++) {
                if ((i % 2) == 0) {
                    chars[i] ^= lowKey;
                    // After decoding, the key is rotated left by 5 within 8 bits and XORed with
                    // the decoded character, so each character's key depends on all earlier
                    // characters at the same parity.
                    lowKey = ((lowKey << 5 | (lowKey >>> 3)) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= highKey;
                    highKey = ((highKey << 5 | (highKey >>> 3)) ^ chars[i]) & 0xff;
                }
            }
            // Interned and stored so later calls skip the decoding.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }
}
