/*
 * Computes the license grants for the capability request held in the injected GlsRequest bean.
 * computeGrants is the entry point. It first turns earlier usages into return grants. For a
 * preview it builds per-feature capacity grants from partition slices in previewGrants2; otherwise
 * it builds grants from the requested features, the reserved entries or the model's features. It
 * then drops metered conflicts and matches the remaining grants against the earlier usages in
 * matchGrants. The services and requestBean arrive through setters and must be set before
 * computeGrants runs; results are sorted by count, largest first, and an empty result becomes
 * Optional.empty.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.HostIdUrlCodec;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.exceptions.RequestException;
import com.tellenix.glservice.interfaces.configuration.ConfigurationService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ReservationService2;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service
public class LicenseRequestProcessingServiceOldStyle {
    private static final FormatLogger LOG = FormatLogger.getLogger(LicenseRequestProcessingServiceOldStyle.class);

    /**
     * Filled once by the static initializer and read by fixed index as assertion messages,
     * reservation map keys, a log prefix, an exception message and the model-type names that the
     * grant logic compares against.
     */
    private static final String[] lookupStrings;

    /**
     * The reservation processing service.
     */
    private ReservationService2 reservationService;

    /**
     * The database service.
     */
    private DbService dbService;

    /**
     * The configuration service.
     */
    private ConfigurationService configurationService;

    /**
     * The partitioning service.
     */
    private PartitioningService partitioningService;

    /**
     * The request this bean should populate
     */
    private GlsRequest requestBean;

    /**
     * Returns an empty Optional unless the operation is PREVIEW and at least one merged slice
     * exists. It also has side effects that computeGrants depends on: it writes each feature id's
     * leftover capacity into leftoverDeposits and adds each name/version's count plus overdraft
     * into totalAllocated, which later caps the granted counts.
     */
    private Optional<List<LicenseGrant>> previewGrants2(final GlsServerInstance server, ModelResult modelResult,
                                                        Map<String, Long> leftoverDeposits,
                                                        List<GlsReservationEntry> reservations,
                                                        Map<FeatureKey, Long> totalAllocated) throws FlxException {

        CapRequestContext context = requestBean.getRequestContext();
        Assert.notNull(server, lookupStrings[9]);
        Assert.notNull(context, lookupStrings[4]);

        List<LicenseGrant> result = new ArrayList<>();
        List<GlsFeatureSlice> currentSlices = new ArrayList<>();

        if (context.getOperation() == SharedConstants.RequestOperation.PREVIEW) {
            List<GlsPartition> partitions = partitioningService.getPartitions(server, modelResult.getPartitionNames());
            Map<String, Long> featureToOverdraft = new HashMap<>();
            List<GlsFeatureSlice> finalSlices = new ArrayList<>();

            // Slices that are inactive or expired at this moment are excluded from the capacity
            // figures.
            Date currentDate = Date.from(Clock.systemDefaultZone().instant());
            for (GlsPartition partition : partitions) {
                List<GlsFeatureSlice> slices = partition.getActiveUnexpiredFeatureSlices(currentDate);

                // Only slices from default partitions supply overdraft amounts, and putIfAbsent
                // keeps the first overdraft seen per feature id. Re-walking finalSlices on each
                // default partition therefore never changes a value that is already stored.
                if (partition.isDefault()) {
                    // for a default pool, first build a complete list of slices.
                    finalSlices.addAll(slices);

                    // populate our map of actual overdraft amounts
                    for (GlsFeatureSlice slice : finalSlices)
                        featureToOverdraft.putIfAbsent(slice.getFeatureId(), slice.getOverdraftCount());
                } else {
                    // build a list of all requested slices
                    currentSlices.addAll(slices);
                }
            }
            // Default-partition slices are appended after all others, so a requested partition's
            // slice comes first for a feature id and becomes the base object that mergeSlice adds
            // into.
            currentSlices.addAll(finalSlices);

            // Combine (merge) slices, ensuring we get an
            // effective limited (or combined unlimited) capacity
            // amount for each feature requested.
            List<SliceUsage> mergedSlices = mergeSlicesWithSameFeatureId(currentSlices);

            for (SliceUsage slice : mergedSlices) {
                // The merged slice's own overdraft is replaced by the default-partition overdraft,
                // or by 0 when no default partition holds this feature.
                slice.setOverdraftCount(featureToOverdraft.getOrDefault(slice.getFeatureId(), 0L));
                // For example, a count of 10 with an overdraft of 2 adds 12 to this name/version's
                // total in totalAllocated.
                long minCountForKey = slice.getCount() + slice.getOverdraftCount();
                totalAllocated.merge(new FeatureKey(slice.getFeatureName(), slice.getFeatureVersion()), minCountForKey, Long::sum);

                long grantedShare;

                // totalLeftoverDeposit captures the total capacity, plus oversell
                long totalLeftoverDeposit;

                // The model type matching lookupStrings[6] derives the share from deposits, host
                // ids and the client's current usage. Every other model uses the available count
                // plus overdraft.
                if (modelResult.getModelType().equalsIgnoreCase(lookupStrings[6])) {
                    GlsHostid oposHostId = requestBean.getHostId();
                    GlsHostid oposHostIdRev = requestBean.getSecondaryHostId().orElse(null);

                    Map<String, Long> oposDepositAmounts = reservationService.getReservedAmounts(oposHostId, oposHostIdRev,
                            slice.getFeatureName(), slice.getFeatureVersion(), reservations);

                    // getReservedAmounts returns a map whose two entries, keyed by
                    // lookupStrings[0] and [1], hold the used deposit and the used deposit overage
                    // for this feature.
                    long oposUsedDeposit = oposDepositAmounts.get(lookupStrings[0]);
                    long oposUsedDepositOverage = oposDepositAmounts.get(lookupStrings[1]);
                    Optional<GlsClient> client = requestBean.getClient();

                    long rebalanceInUse = 0;
                    long instancesInUse = 0;
                    long overdraftAmount = 0;
                    long deposited = 0;
                    long inUse = slice.getInUseCount();

                    // don't compute unless we have a client
                    if (client.isPresent()) {
                        // Sums use counts and overdraft (secondary) use across this client's
                        // usages of the same feature name and version, compared
                        // case-insensitively. Without a client, both sums stay 0 and the deposit
                        // block below is skipped.
                        for (GlsUsage usage : dbService.findUsagesByClient(client.get())) {
                            // is the entry for this feature and this version
                            if (usage.getFeature().getFeatureName().equalsIgnoreCase(slice.getFeatureName()) && usage.getFeature().getFeatureVersion().equalsIgnoreCase(slice.getFeatureVersion())) {
                                instancesInUse += usage.getUseCount();
                                overdraftAmount += usage.getSecondaryUsed(); // the overdraft used amount
                            }
                        }
                    }

                    if (instancesInUse > 0) {
                        deposited = instancesInUse;

                        // Applies when the primary host id has less reserved than the client uses
                        // and the second collected host id differs from the request's secondary
                        // host id. Deposited then loses the overdraft used: in use 5 with
                        // overdraft 2 gives 3, while overdraft 7 gives 0.
                        if (reservationService.getReservedByHostid(requestBean.getHostId(), oposHostIdRev, slice.getFeatureName(), slice.getFeatureVersion(), reservations).getOrDefault(oposHostId, 0L) < instancesInUse) {
                            List<HostId> hostids = HostIdUrlCodec.parseHostIds(client.get().getCollectedHostIds());

                            if (!hostids.isEmpty() && hostids.size() > 1) {
                                GlsHostIdImplementation leftHostId = new GlsHostIdImplementation(hostids.get(1).getValue(), hostids.get(1).getType());

                                if (!leftHostId.equals(oposHostIdRev)) {
                                    if (overdraftAmount > instancesInUse) {
                                        deposited = 0;
                                    } else {
                                        deposited -= overdraftAmount;
                                    }
                                }
                            }
                        }

                        // Whenever in-use exceeds the used deposit, deposited ends up equal to the
                        // used deposit. For example, deposited 8 and used 5 give rebalance 3 and
                        // deposited 5; deposited 3 and used 5 give rebalance -2, and deposited
                        // again 5.
                        if (instancesInUse > oposUsedDeposit) {
                            rebalanceInUse = deposited - oposUsedDeposit;
                        }
                        deposited -= rebalanceInUse;

                        // only rebalance the total deposit if something was deposited
                        if (deposited > 0 && oposUsedDepositOverage == oposUsedDeposit) {
                            oposUsedDepositOverage -= deposited;
                            inUse += deposited;
                        }
                    }

                    // our total available, before we remove any "in use" entitlements
                    // is the total overall, minus what has been allocated
                    long capacity = slice.getCount() - slice.getAllocatedCount();

                    // our "deposit' is the capacity, minus how much has been allocated to date.
                    long deposit = Long.min(capacity, slice.getTotalCount() - inUse - slice.getReservedCount());
                    // Example: count 10 and allocated 4 give capacity 6. Total 20, in use 12 and
                    // reserved 3 leave 5, so deposit is 5. With overage 2, deposited 1 and
                    // rebalance 0, the share is 2 + 1 + (6 - 5 + 0) = 4.
                    grantedShare = oposUsedDepositOverage + deposited + (capacity - deposit + rebalanceInUse);

                    // A negative share is clamped to 0 before the overdraft is added, so overdraft
                    // is always grantable.
                    if (grantedShare < 0) {
                        grantedShare = 0;
                    }

                    grantedShare = addCapped(grantedShare, slice.getOverdraftCount());

                    // An unlimited slice keeps Long.MAX_VALUE as its leftover. A limited one gets
                    // its unallocated count plus the deposit already used, e.g. 10 - 4 + 5 = 11.
                    if (slice.isUnlimited()) {
                        totalLeftoverDeposit = slice.getCount();
                    } else {
                        totalLeftoverDeposit = slice.getCount() - slice.getAllocatedCount() + oposUsedDeposit;
                    }

                    totalLeftoverDeposit = addCapped(totalLeftoverDeposit, slice.getOverdraftCount());
                } else {
                    // Outside the deposit model, the share is the slice's available count and the
                    // leftover is its partition count, each raised by the overdraft.
                    grantedShare = addCapped(slice.getAvailableCount(), slice.getOverdraftCount());
                    totalLeftoverDeposit = addCapped(slice.getPartitionCount(), slice.getOverdraftCount());
                }

                // Requested and granted both start at the computed share; the count is then
                // replaced by the slice's grant count, which sortDescending later orders by.
                LicenseGrant grant = new LicenseGrant(slice.getFeatureName(), slice.getFeatureVersion(), grantedShare, grantedShare, 0, false);

                // leftoverDeposits is the caller's maxCounts map, keyed by feature id; a later
                // slice with the same id would overwrite the entry.
                leftoverDeposits.put(slice.getFeatureId(), totalLeftoverDeposit);
                grant.setCount(slice.getGrantCount());
                grant.setFeatureId(slice.getFeatureId());
                grant.setIncluded(true);

                result.add(grant);
            }
        }

        return (result.isEmpty()) ? Optional.empty() : Optional.of(result);
    }

    // Long.MAX_VALUE stands for an unlimited count and stays unlimited
    private long addCapped(long a, long b) {
        // Adds only when neither side is the unlimited marker: addCapped(5, 3) is 8 and
        // addCapped(Long.MAX_VALUE, 3) stays Long.MAX_VALUE.
        if (a != Long.MAX_VALUE && b != Long.MAX_VALUE)
            return a + b;
        else
            return Long.MAX_VALUE;
    }

    /**
     * Used by matchGrants to order usages by name and then by version, using the library's version
     * comparison rather than plain string order.
     */
    private static final Comparator<MinimalUsageWrapper> versionComparator = (d1, d2) -> Feature.compareVersions(d1.getFeatureVersion(), d2.getFeatureVersion());
    private static final Comparator<MinimalUsageWrapper> nameComparator = Comparator.comparing(MinimalUsageWrapper::getFeatureName);

    /**
     * Wraps each slice with the request and collapses slices sharing a feature id through
     * mergeSlice. The returned list follows hash map order, not the input order.
     */
    private List<SliceUsage> mergeSlicesWithSameFeatureId(List<GlsFeatureSlice> slices) {
        return slices.stream().map(slice -> new SliceUsage(slice, requestBean))
                .collect(Collectors.collectingAndThen(Collectors.toMap(SliceUsage::getFeatureId, Function.identity(), LicenseRequestProcessingServiceOldStyle::mergeSlice), map -> new ArrayList<>(map.values())));
    }

    /**
     * Mutates and returns the first slice. If either slice is unlimited, the count becomes
     * Long.MAX_VALUE and the partition counts are left unsummed. Otherwise counts add, e.g. 4 + 6
     * gives 10. Total and reserved counts are summed in both cases.
     */
    private static SliceUsage mergeSlice(SliceUsage slice1, SliceUsage slice2) {
        if (slice1.isUnlimited() || slice2.isUnlimited()) {
            slice1.setCount(Long.MAX_VALUE);
        } else {
            slice1.setCount(slice1.getCount() + slice2.getCount());
            slice1.setPartitionCount(slice1.getPartitionCount() + slice2.getPartitionCount());
        }

        slice1.setTotalCount(slice1.getTotalCount() + slice2.getTotalCount());
        slice1.setReservedCount(slice1.getReservedCount() + slice2.getReservedCount());

        return slice1;
    }

    /**
     * Stores the first database match for each requested name and version under the feature name
     * alone. Because of putIfAbsent, a second version of the same name never replaces the entry
     * already stored.
     */
    private void registerFeatures(List<FeatureInfo> readFeatures, GlsServerInstance server) {
        for (FeatureInfo feature : readFeatures) {
            // see if this feature exists in the database
            List<GlsFeature> features = dbService.findFeatures(server, feature.getName(), feature.getVersion());

            if (!features.isEmpty()) {
                requestBean.getFeatureMap().putIfAbsent(feature.getName(), features.get(0));
            }
        }
    }

    /**
     * Treated as metered only when the feature was registered and is both metered and
     * metered-reusable; an unknown name counts as not metered.
     */
    private boolean isMeteredFeature(String featureName) {
        GlsFeature feature = requestBean.getFeatureMap().get(featureName);

        if (feature != null)
            return feature.isMetered() && feature.isMeteredReusable();
        else
            return false;
    }

    /**
     * Returns empty when no request bean is set, and throws RequestException for a request-all
     * outside preview. Earlier usages come back as return grants even when the model fails. A null
     * requested list, or one holding a null, yields empty and drops those return grants too.
     */
    public Optional<List<LicenseGrant>> computeGrants(final GlsServerInstance server, List<MinimalUsageInfo> oldUsages,
                                                      ModelResult modelResult, LicensingOutcome outcome,
                                                      Map<String, Long> maxCounts,
                                                      List<GlsReservationEntry> reservationEntries) throws FlxException {
        Assert.notNull(server, lookupStrings[7]);

        if (requestBean == null)
            return Optional.empty();

        CapRequestContext context = requestBean.getRequestContext();
        boolean preview = context.getOperation() == SharedConstants.RequestOperation.PREVIEW;
        boolean includeAll = requestBean.getRequestContext().isRequestAll();
        boolean isIncremental = requestBean.getRequestContext().isIncremental();

        // requesting everything is only allowed for a preview
        if (!preview && includeAll)
            throw new RequestException(lookupStrings[8]);

        // Each earlier usage with a positive count becomes an included return grant. These grants
        // are in the result before any new grant is considered.
        List<MinimalUsageWrapper> oldUsageWrappers = toWrappers(oldUsages);
        List<LicenseGrant> finalGrants = toUnusedGrants(oldUsageWrappers);

        if (!modelResult.isSuccessful()) {
            return (finalGrants.isEmpty()) ? Optional.empty() : Optional.of(sortDescending(finalGrants));
        }

        List<FeatureInfo> READ = context.getRequestedFeatures();

        if (READ == null || READ.contains(null))
            return Optional.empty();

        List<LicenseGrant> newGrants = new ArrayList<>();
        Optional<List<LicenseGrant>> previewedGrants = Optional.empty();
        Map<FeatureKey, Long> totalAllocated = new HashMap<>();

        // Must run before the request-all branch, since it fills maxCounts and totalAllocated,
        // which that branch reads.
        if (preview) {
            previewedGrants = previewGrants2(server, modelResult, maxCounts, reservationEntries, totalAllocated);
        }

        // get grants
        if (READ.isEmpty()) {
            if (includeAll) {
                if (previewedGrants.isPresent()) {
                    if (!oldUsageWrappers.isEmpty()) {
                        // Only usages whose partitions all lie within the model's partitions are
                        // indexed; usages for the same key are merged.
                        Map<FeatureKey, MinimalUsageWrapper> oldUsageMap = indexUsages(oldUsageWrappers, modelResult);

                        for (LicenseGrant grant : previewedGrants.get()) {
                            if (!grant.isFixed()) {
                                FeatureKey grantKey = new FeatureKey(grant.getFeatureName(), grant.getFeatureVersion());
                                long freedByRequest = 0;

                                // Outside the model type in lookupStrings[3], a non-permanent
                                // earlier usage's releasable count counts as freed. Removing the
                                // key lets one usage free capacity for a single grant only.
                                if ((!modelResult.getModelType().equalsIgnoreCase(lookupStrings[3])) && oldUsageMap.containsKey(grantKey)) {
                                    freedByRequest = (oldUsageMap.get(grantKey).isPermanent()) ? 0 : oldUsageMap.get(grantKey).getReleasableCount();
                                    oldUsageMap.remove(grantKey);
                                }

                                // The key is always in totalAllocated because previewGrants2
                                // merged every previewed grant into it. Subtracting the amount
                                // granted lowers the cap for a later grant of the same key:
                                // grantable 7 against 5 grants 5 and leaves 0.
                                long newDepositTotal = Math.min(grant.computeGrantable(freedByRequest), totalAllocated.get(grantKey));
                                totalAllocated.merge(grantKey, -newDepositTotal, Long::sum);
                                LOG.trace(lookupStrings[5] + newDepositTotal);

                                // A grant that ends with nothing to give is left out rather than
                                // sent with zero.
                                if (newDepositTotal > 0)
                                    grant.setGrantedCount(newDepositTotal);
                                else
                                    grant.setIncluded(false);
                            }
                        }
                    }

                    // When there are no earlier usages, the previewed grants pass through
                    // unchanged, because they were all marked included.
                    for (LicenseGrant grant : previewedGrants.get()) {
                        if (grant.isIncluded())
                            finalGrants.add(grant);
                    }

                    List<LicenseGrant> result = sortDescending(finalGrants);
                    return (result.isEmpty()) ? Optional.empty() : Optional.of(result);
                }
            } else if (!isIncremental) {
                // an incremental request does not include reserved entitlements
                if (modelResult.getModelType().equalsIgnoreCase(lookupStrings[6])) {
                    // A non-incremental request naming no features gets grants for the reserved
                    // entries under the lookupStrings[6] model, and for the model's own features
                    // otherwise. Each of these grants is flagged reserved.
                    READ = reservationService.toFeatureInfos(reservationEntries);
                } else {
                    READ = modelResult.getFeatures();
                }

                if (!CollectionUtils.isEmpty(READ) && !READ.contains(null)) {
                    for (FeatureInfo feature : READ) {
                        LicenseGrant grant = FeatureInfoConverter.toGrant(feature);
                        grant.setReserved(true);
                        newGrants.add(grant);
                    }
                }
            }
        } else {
            // Explicitly requested features become grants. registerFeatures then fills the feature
            // map that isMeteredFeature reads, so it must run before filterByMetered.
            for (FeatureInfo feature : READ) {
                newGrants.add(FeatureInfoConverter.toGrant(feature));
            }

            // go ahead and quickly populate any long features to the client object
            registerFeatures(READ, server);
        }
        newGrants = filterByMetered(newGrants, outcome);

        // A positive request is granted in full and included. A zero or negative one becomes a
        // return of its absolute value, e.g. -3 returns 3, and matchGrants decides whether it is
        // included.
        for (LicenseGrant lgrant : newGrants) {
            if (lgrant.getRequestedCount() > 0) {
                lgrant.setGrantedCount(lgrant.getRequestedCount());
                lgrant.setIncluded(true);
            } else {
                lgrant.setReturnCount(Math.abs(lgrant.getRequestedCount()));
            }
        }

        // matchGrants returns the new grants plus any split grants it creates; only those marked
        // included reach the result.
        for (LicenseGrant leftoverFeature : matchGrants(oldUsageWrappers, newGrants, isIncremental, outcome)) {
            if (leftoverFeature.isIncluded())
                finalGrants.add(leftoverFeature);
        }

        List<LicenseGrant> result = sortDescending(finalGrants);
        return (result.isEmpty()) ? Optional.empty() : Optional.of(result);
    }

    /**
     * Sorts the given list in place by count, largest first, and returns that same list.
     */
    private List<LicenseGrant> sortDescending(List<LicenseGrant> list) {
        list.sort(Comparator.comparing(LicenseGrant::getCount).reversed());
        return list;
    }

    /**
     * Applies returns (negative requests) against the earlier usages, then pairs the remaining
     * usages with positive requests. In incremental mode it also splits grants around existing
     * usage. It mutates the usages list, the usage counts and the grants, and appends new grants
     * to licenseRequestGrants.
     */
    private List<LicenseGrant> matchGrants(List<MinimalUsageWrapper> usages, List<LicenseGrant> licenseRequestGrants,
                                           boolean isIncremental, LicensingOutcome remediation) {
        Assert.notNull(licenseRequestGrants, lookupStrings[2]);

        // Sorts the caller's list in place, so each per-name bucket below holds its usages in
        // ascending version order. The return loop consumes usages in that order.
        usages.sort(nameComparator.thenComparing(versionComparator));
        Map<String, ArrayList<MinimalUsageWrapper>> matchable = new HashMap<>();

        for (MinimalUsageWrapper usage : usages) {
            String featureName = usage.getFeatureName();
            boolean registeredMatchableAttributes = matchable.containsKey(featureName);
            if (!registeredMatchableAttributes) {
                matchable.put(featureName, new ArrayList<>());
            }

            matchable.get(featureName).add(usage);
        }

        // A return matches usages of the same name with an equal or newer version. When the name
        // has no usages at all, the return grant is simply included. A non-incremental return
        // changes no usage.
        for (LicenseGrant grant : licenseRequestGrants) {
            if (grant.getRequestedCount() < 0) {
                Optional<List<MinimalUsageWrapper>> usageList = findUsages(grant, matchable);
                if (usageList.isPresent()) {
                    if (isIncremental) {
                        long usageCount = usageList.get().stream().mapToLong(MinimalUsageWrapper::getCount).sum();
                        // When the requested return exceeds the summed usage, the excess is
                        // reported and all matched usages are dropped. Otherwise usages are
                        // consumed in order: returning 5 against usages of 3 and 4 removes the
                        // first and cuts the second to 2.
                        long requestedOverdraft = grant.getCount();
                        if (requestedOverdraft > usageCount) {
                            remediation.reportReturnExceedsUsage(grant.getFeatureName(), grant.getFeatureVersion(), requestedOverdraft, usageCount);
                            usages.removeAll(usageList.get());
                        } else {
                            long unclaimedOverdraft = requestedOverdraft;
                            for (MinimalUsageWrapper linkedUsage : usageList.get()) {
                                if (unclaimedOverdraft <= 0) break;

                                if (unclaimedOverdraft >= linkedUsage.getCount()) {
                                    unclaimedOverdraft -= linkedUsage.getCount();
                                    usages.remove(linkedUsage);
                                    matchable.get(grant.getFeatureName()).remove(linkedUsage);
                                } else {
                                    linkedUsage.setCount(linkedUsage.getCount() - unclaimedOverdraft);
                                    // A partly consumed usage ends the loop, and the grant's
                                    // return count is cleared.
                                    grant.setReturnCount(0L);
                                    unclaimedOverdraft = 0;
                                }
                            }
                        }
                    }
                } else {
                    grant.setIncluded(true);
                }
            }
        }

        List<LicenseGrant> newGrants = new ArrayList<>();
        // Usages left after the returns are merged per name and version before being paired with
        // requests.
        List<MinimalUsageWrapper> ulist = mergeDuplicates(usages);
        Map<String, LicenseGrant> grantMap = new HashMap<>();

        // Positive requests are keyed by name and version concatenated; the first request wins for
        // each key.
        for (LicenseGrant ngrant : licenseRequestGrants) {
            if (ngrant.getRequestedCount() > 0) {
                grantMap.putIfAbsent(ngrant.getFeatureName() + ngrant.getFeatureVersion(), ngrant);
            }
        }

        for (MinimalUsageWrapper mu : ulist) {
            LicenseGrant ngrant = grantMap.get(mu.getFeatureName() + mu.getFeatureVersion());

            if (ngrant != null) {
                // The first incremental match resets the grant to the usage's count and marks it
                // split. A new grant carries the originally granted amount: granted 10 against
                // usage 4 becomes 4, plus a new grant of 10.
                if (isIncremental && !ngrant.isSplit()) {
                    long originalOversale = ngrant.getGrantedCount();
                    ngrant.setGrantedCount(mu.getCount());
                    ngrant.setCount(mu.getCount());
                    ngrant.setSplit(true);

                    LicenseGrant splitGrant = new LicenseGrant(mu.getFeatureName(), mu.getFeatureVersion(), originalOversale, originalOversale, 0, ngrant.isOverdraft());
                    splitGrant.setIncluded(true);
                    newGrants.add(splitGrant);
                } else if (isIncremental && ngrant.isSplit()) {
                    // An already split grant keeps the larger of its granted count and the usage
                    // count.
                    ngrant.setGrantedCount(Math.max(mu.getCount(), ngrant.getGrantedCount()));
                }

                // In both modes, a matched request is included only when something is granted.
                if (ngrant.getGrantedCount() > 0) {
                    ngrant.setIncluded(true);
                }
            } else if (isIncremental) {
                // Add a split grant if no requested grant matches this usage record
                LicenseGrant splitGrant = new LicenseGrant(mu.getFeatureName(), mu.getFeatureVersion(), 0, mu.getCount(), 0, false);
                // In incremental mode, a usage with no matching request yields a grant with
                // requested 0 and granted equal to the usage count, so that usage is kept.
                splitGrant.setIncluded(true);
                newGrants.add(splitGrant);
            }
        }

        // The caller's list is extended and returned as the result, not copied.
        licenseRequestGrants.addAll(newGrants);
        return licenseRequestGrants;
    }

    /**
     * Usages with a zero or negative count are skipped. Each other usage becomes an included grant
     * that returns its whole count, keeping the feature id and split flag.
     */
    private List<LicenseGrant> toUnusedGrants(List<MinimalUsageWrapper> earlierGrants) {
        List<LicenseGrant> unreservedGrants = new ArrayList<>();

        for (MinimalUsageWrapper grant : earlierGrants) {
            if (grant.getCount() > 0) {
                LicenseGrant unusedGrant = new LicenseGrant(grant.getFeatureName(), grant.getFeatureVersion(), 0, 0, grant.getCount(), false);
                unusedGrant.setFeatureId(grant.getFeatureId());
                unusedGrant.setIncluded(true);
                unusedGrant.setSplit(grant.isSplit());
                unreservedGrants.add(unusedGrant);
            }
        }
        return unreservedGrants;
    }

    /**
     * Considers only registered metered-reusable features. Grants with a positive request are
     * compared against the other grants of the same name and version. When both kinds exist, a
     * conflict is reported and the non-positive grants are removed from the caller's list in
     * place. A null input yields an empty list.
     */
    List<LicenseGrant> filterByMetered(List<LicenseGrant> grants, LicensingOutcome remediation) {
        if (grants == null)
            return Collections.emptyList();

        List<LicenseGrant> nonMeteredFeatures = new ArrayList<>();
        List<LicenseGrant> meteredFeatures = new ArrayList<>();

        for (LicenseGrant grant : grants) {
            if (isMeteredFeature(grant.getFeatureName())) {
                if (grant.getRequestedCount() > 0)
                    nonMeteredFeatures.add(grant);
                else
                    meteredFeatures.add(grant);
            }
        }

        if (!meteredFeatures.isEmpty()) {
            for (LicenseGrant nmGrant : nonMeteredFeatures) {
                List<LicenseGrant> rejected = meteredFeatures.stream()
                        .filter(other -> other.getFeatureName().equals(nmGrant.getFeatureName()) && other.getFeatureVersion().equals(nmGrant.getFeatureVersion()))
                        .collect(Collectors.toList());

                if (!rejected.isEmpty()) {
                    remediation.reportMeteredConflict(nmGrant.getFeatureName(), nmGrant.getFeatureName());
                    grants.removeAll(rejected);
                }
            }
        }

        return grants;
    }

    /**
     * Collapses usages sharing a name and version through mergeUsage; the result follows hash map
     * order, and a null input gives an empty list.
     */
    private List<MinimalUsageWrapper> mergeDuplicates(List<MinimalUsageWrapper> usages) {
        if (usages == null)
            return Collections.emptyList();

        return usages.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toMap(MinimalUsageWrapper::getFeatureKey, Function.identity(), this::mergeUsage),
                        map -> new ArrayList<>(map.values())
                ));
    }

    /**
     * Keeps only usages whose partitions all lie in the model's partitions, then keys them by name
     * and version, merging duplicates.
     */
    private Map<FeatureKey, MinimalUsageWrapper> indexUsages(List<MinimalUsageWrapper> usages, ModelResult modelResult) {
        if (usages == null)
            return Collections.emptyMap();

        return usages.stream().filter(usage -> modelResult.getPartitionNames().containsAll(usage.getPartitionNames())).collect(
                Collectors.toMap(MinimalUsageWrapper::getFeatureKey, Function.identity(), this::mergeUsage)
        );
    }

    /**
     * Mutates the first usage: counts are summed, merge combines the rest, and the last-used time
     * and feature id come from the usage met later in the stream.
     */
    private MinimalUsageWrapper mergeUsage(MinimalUsageWrapper mu1, MinimalUsageWrapper mu2) {
        mu1.setCount(mu1.getCount() + mu2.getCount());
        mu1.merge(mu2);
        mu1.setLastUsed(mu2.getLastUsed());
        mu1.setFeatureId(mu2.getFeatureId());
        return mu1;
    }

    /**
     * Wraps each usage info so that counts can be changed here without touching the originals
     * passed in.
     */
    private List<MinimalUsageWrapper> toWrappers(List<MinimalUsageInfo> minimalUsageInfos) {
        if (minimalUsageInfos == null)
            return Collections.emptyList();

        return minimalUsageInfos.stream().map(MinimalUsageWrapper::new).collect(Collectors.toList());
    }

    /**
     * Returns empty when the name has no bucket. Otherwise it returns the usages at or above the
     * grant's version, which can be an empty list when every stored version is older.
     */
    Optional<List<MinimalUsageWrapper>> findUsages(LicenseGrant grant, Map<String, ArrayList<MinimalUsageWrapper>> map) {
        if (grant == null || map == null) {
            return Optional.empty();
        }

        List<MinimalUsageWrapper> featureVersionUsages = map.get(grant.getFeatureName());

        if (featureVersionUsages == null)
            return Optional.empty();

        List<MinimalUsageWrapper> matchingVersionUsages = new ArrayList<>();

        for (MinimalUsageWrapper featureVersionUsage : featureVersionUsages) {
            if (Feature.compareVersions(grant.getFeatureVersion(), featureVersionUsage.getFeatureVersion()) <= 0) {
                matchingVersionUsages.add(featureVersionUsage);
            }
        }

        return (featureVersionUsages.isEmpty()) ? Optional.empty() : Optional.of(matchingVersionUsages);
    }

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setReservationProcessingService(ReservationService2 reservationProcessingService) {
        this.reservationService = reservationProcessingService;
    }

    @Autowired
    public void setPartitioningService(PartitioningService partitioningService) {
        this.partitioningService = partitioningService;
    }

    /**
     * computeGrants returns empty until this is set, and every other method reads the request
     * through it.
     */
    @Autowired
    public void setRequestBean(GlsRequest requestBean) {
        this.requestBean = requestBean;
    }

    static {
        // Reads length-prefixed chunks from two encoded blocks, each with its own key. Every char
        // is XORed with the block key combined with a value picked by its position modulo seven.
        String[] lookups = new String[10];
        int index = 0;
        String encoded = "";
        int len = encoded.length();
        // each encoded string is preceded by its length
        char chunkLength = '\r';
        int inc = -1;
        int key = 119;
        boolean secondBlock = false;

        while (true) {
            inc++;
            // inc is first moved past the length char that precedes the chunk.
            char[] chunkArray = encoded.substring(inc, inc + chunkLength).toCharArray();

            for (int j = 0; j < chunkArray.length; j++) {
                int k;
                switch (j % 7) {
                    case 0:
                        k = 10;
                        break;
                    case 1:
                        k = 48;
                        break;
                    case 2:
                        k = 107;
                        break;
                    case 3:
                        k = 44;
                        break;
                    case 4:
                        k = 15;
                        break;
                    case 5:
                        k = 66;
                        break;
                    default:
                        k = 29;
                        break;
                }
                chunkArray[j] = (char) (chunkArray[j] ^ (key ^ k));
            }

            lookups[index++] = new String(chunkArray).intern();
            inc += chunkLength;

            // The char right after a chunk gives the next chunk's length; when the block is used
            // up, the second block starts, or the loop ends after it.
            if (inc < len) {
                chunkLength = encoded.charAt(inc);
                continue;
            }

            if (secondBlock) {
                break;
            }

            // the second block is decoded with another key
            encoded = "";
            len = encoded.length();
            chunkLength = ')';
            inc = -1;
            key = 91;
            secondBlock = true;
        }

        // Published only after every entry is decoded, so readers see the complete table once
        // class initialization finishes.
        lookupStrings = lookups;
    }

}
