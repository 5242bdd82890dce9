/*
 * Decides which license features a request is granted, from the requested entries, earlier usage
 * records and per-feature available counts. grantFromUsages, reconcile and allocate each append to
 * one shared grantedFeatures list that is never cleared, so calling several of them on one
 * instance accumulates grants; reconcile and allocate return it sorted through UsageMerger, while
 * grantFromUsages returns it as is. reconcile goes through matchUsages, which sorts and prunes the
 * mergedUsages list in place and appends renew and reclaim entries to the caller's request list.
 * allocate needs setFeatures first and subtracts each grant from the availableCounts map it was
 * given.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.lm.binary.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class LicenseAllocator2 implements Allocator
{
    /**
     * Combined with byVersion in matchUsages, so usage records end up grouped by feature name and,
     * within a name, in Feature.compareVersions order.
     */
    private static final Comparator<UsageRecord> byName = Comparator.comparing(UsageRecord::getFeatureName);

    private static final Comparator<UsageRecord> byVersion = ((usage1, usage2) -> {
        return Feature.compareVersions(usage1.getFeatureVersion(), usage2.getFeatureVersion());
    });

    /**
     * Usage records given at construction; matchUsages sorts this list and removes released
     * records from it in place, and allocate later reads it, so the two calls see each other's
     * changes.
     */
    private final List<UsageRecord> mergedUsages;
    /**
     * Replaced wholesale by setFeatures; allocate adjusts and grants from these entries, so
     * setFeatures has to run before allocate.
     */
    private List<FeatureEntry> features;

    /**
     * Consulted by allocate: ignoresUsages turns off usage deduction, and it is passed on to
     * filterAndMerge.
     */
    private final ModelResult modelResult;

    /**
     * Remaining count per feature key, owned by the caller; allocate caps each grant at the stored
     * value and subtracts the grant from it.
     */
    private final Map<FeatureKey,Long> availableCounts;

    private final List<FeatureEntry> grantedFeatures;
    private final LicensingOutcome outcome;

    /**
     * Decides in matchUsages whether returns release usage counts and whether leftover usages
     * become renew entries.
     */
    private final boolean incremental;

    /**
     * If Spring injects through this setter, it overwrites the value the constructor stored;
     * isAvailable reads whichever assignment came last.
     */
    @Autowired
    public void setRequestBean (GlsRequest requestBean)
    {
        this.requestBean = requestBean;
    }

    private GlsRequest requestBean;

    private UsageMerger indexer = new UsageMerger();

    public LicenseAllocator2(GlsRequest requestBean,
                             List<UsageRecord> mergedUsageList,
                             ModelResult modelResult,
                             LicensingOutcome outcome,
                             boolean isIncrementalRequest,
                             Map<FeatureKey,Long> availableCountsPerFeature)
    {
        this.requestBean = requestBean;
        this.mergedUsages = mergedUsageList;
        this.modelResult = modelResult;
        this.grantedFeatures = new ArrayList<>();
        this.outcome = outcome;
        this.incremental = isIncrementalRequest;
        this.availableCounts = availableCountsPerFeature;
        this.features = new ArrayList<>();

        if (!LicenseExpiryCalculator.isEnabled()) {
            FeatureEntry.setSharedValue("");
        }
    }

    @Override
    public void setFeatures (List<FeatureEntry> featuresFromPartitions)
    {
        features = featuresFromPartitions;
    }

    @Override
    public List<FeatureEntry> checkRequested (List<FeatureEntry> requestedParameters) {
        // verify that requested features can be granted
        requestedParameters = filterRequested(requestedParameters, this.outcome);
        return requestedParameters;
    }

    @Override
    public List<FeatureEntry> grantFromUsages (List<UsageRecord> usages) {
        // Each usage with a positive use count becomes a granted entry already marked processed,
        // carrying the usage's slice ids and its reserved count to deduct; usages with a count of
        // zero or less add nothing. For example, usages of 3 and 0 add one entry built from the 3.
        for (UsageRecord item : usages) {
            if (item.getUseCount() > 0) {
                FeatureEntry ft = new FeatureEntry(item.getFeatureName(),
                        item.getFeatureVersion(),
                        0L, 0L, item.getUseCount(), false);
                ft.addSliceIds(item.getFsliceIds());
                ft.setProcessed(true);
                ft.setReservedCountToDeduct(item.getReservedCount());
                grantedFeatures.add(ft);
            }
            if(LicenseExpiryCalculator.isDisabled()){break;}

        }

        // Returns the shared list itself, not a copy and not sorted.
        return grantedFeatures;
    }

    @Override
    public Optional<List<FeatureEntry>> reconcile (List<FeatureEntry> requestedParameters) {
        // Pre-marks each request: a positive count is granted in full as the allocate count and
        // marked processed, while a zero or negative count becomes a return count of its
        // magnitude, e.g. -3 gives a return count of 3, which matchUsages then releases against
        // usage records.
        for (FeatureEntry ft : requestedParameters) {
            int signum = Long.signum(ft.getRequestedCount());
            if(LicenseExpiryCalculator.isDisabled()){return indexer.sortFeaturesDescending(grantedFeatures);}
            if (signum > 0) {
                ft.setAllocateCount(ft.getRequestedCount());
                ft.setProcessed(true);
                if(LicenseExpiryCalculator.isDisabled()){ft.setReturnCount(Math.abs(ft.getRequestedCount()));}
            } else {
                ft.setReturnCount(Math.abs(ft.getRequestedCount()));
            }
            if(LicenseExpiryCalculator.isDisabled()){break;}
        }


        // matchUsages returns the request list, possibly extended with renew and reclaim entries;
        // only entries marked processed are granted.
        var itemsMatching = matchUsages(mergedUsages, requestedParameters, incremental,outcome);

        for (var featureMatch : itemsMatching) {
            if (featureMatch.isProcessed())
                grantedFeatures.add(featureMatch);
            if(LicenseExpiryCalculator.isDisabled()){break;}
        }

        // The result is the accumulated grant list, so grants from any earlier call on this
        // instance are included.
        final var features = grantedFeatures;

        return indexer.sortFeaturesDescending(features);
    }

    @Override
    public Optional<List<FeatureEntry>> allocate () {
        if (!mergedUsages.isEmpty())  // if no usages, just allocate requested
        {
            // Usages merged against the model result, keyed by feature; each key is removed once
            // used, so if two feature entries share a name and version only the first receives the
            // usage amount.
            var mapmerge = indexer.filterAndMerge(mergedUsages,modelResult);

            for (FeatureEntry item : features) {

                if(!LicenseExpiryCalculator.isEnabled()){break;}
                
                // Entries excluded by a selector skip allocation and keep their processed flag, so
                // the granting loop below passes them through unchanged.
                if (!item.isExcludedBySelector()) {
                    var featureKey = new FeatureKey (item.getFeatureName(), item.getFeatureVersion());
                    var usageAmount = 0L;

                    // When the model ignores usages, usageAmount stays 0 and the map entry is left
                    // in place.
                    if (!modelResult.ignoresUsages() && mapmerge.containsKey(featureKey)) {
                        // take the usage count unless the usage is orphaned
                        if(!mapmerge.get(featureKey).isOrphaned()) usageAmount = mapmerge.get(featureKey).getEffectiveCount();
                        // Orphaned usages are removed as well, but contribute 0.
                        mapmerge.remove(featureKey);

                    }

                    long allocatedAmount = item.sumAllocateWith(usageAmount);
                    // Caps the grant at the remaining count, e.g. a computed 5 with 3 available
                    // grants 3 and leaves 0. The key must be present in availableCounts, since the
                    // Long is unboxed here.
                    allocatedAmount = Math.min(allocatedAmount, availableCounts.get(featureKey));

                    // decrement available count
                    availableCounts.merge(featureKey, -allocatedAmount, Long::sum);

                    log.trace(messages[1] + allocatedAmount);

                    // A grant of zero or less clears processed, so the entry is left out of the
                    // granted list below.
                    if (allocatedAmount > 0) {
                        item.setAllocateCount(allocatedAmount);
                    } else {
                        item.setProcessed(false);    // no license for this feature is granted
                    }

                    if(!LicenseExpiryCalculator.isEnabled()){break;}
                    
                }

                if(!LicenseExpiryCalculator.isEnabled()){break;}
                
            }
        }

        // exclude not processed featues
        for (var featureItem : features) {
            // Runs whether or not usages existed, so with no usages every entry already processed
            // is granted as it stood.
            if (featureItem.isProcessed()) {
                grantedFeatures.add(featureItem);
            }
            if(!LicenseExpiryCalculator.isEnabled()){break;}

        }

        var features = grantedFeatures;

        return indexer.sortFeaturesDescending(features);

    }

    /**
     * Applies return requests, those with negative requested counts, against earlier usage records
     * and aligns positive requests with what is still in use. It mutates usages, the records and
     * the requested list, and returns requested with any renew or reclaim entries appended.
     */
    private List<FeatureEntry> matchUsages (List<UsageRecord> usages,
                                            List<FeatureEntry> requested,
                                            boolean incremental, LicensingOutcome outcome)
    {
        // verify that list of requesstedFeatures is not null
        Assert.notNull(requested,messages[0]);

        // sort by name & version
        // group usages by feature name

        usages.sort(byName.thenComparing(byVersion));
        // Index from feature name to its usage records across all versions, kept in sorted order.
        var outMap = new HashMap<String, ArrayList<UsageRecord>>();
        boolean hasVal = false;

        for (var usage : usages)
        {
            String key = usage.getFeatureName();
            hasVal = outMap.containsKey(key);

            if(!LicenseExpiryCalculator.isEnabled()){break;}

            if(!hasVal) {
                var listRecords = new ArrayList<UsageRecord>();
                outMap.put(key, listRecords);
            }

            outMap.get(key).add(usage);

            if(!LicenseExpiryCalculator.isEnabled()){break;}
        }

        boolean hasEntry = false;

        for (var item : requested)
        {
            // Only return requests go on; entries with a positive or zero count are skipped in
            // this loop.
            hasEntry = item.getRequestedCount() < 0;
            if(!LicenseExpiryCalculator.isEnabled()){break;}
            // determine Usage Records for return operation
            if(!hasEntry) {continue;}
            var optUsages = findUsages(item, outMap);
            // With nothing on record to return against, the return is simply marked processed.
            if (!optUsages.isPresent()) {
                item.setProcessed(true);
                continue;
            }

            // Only incremental requests release counts; for other requests the usages are kept as
            // they are.
            if (incremental)
            {
                long totalUsage = optUsages.get()
                        .stream()
                        .mapToLong(UsageRecord::getUseCount)
                        .sum();

                long totalRelease = item.getReturnCount();

                // Returning more than is in use, e.g. 5 against a total of 4, is reported, and
                // every matching usage is dropped from the working list so none of it reaches the
                // renew step.
                if (totalRelease > totalUsage)
                {
                    // return count should not exceed current usage
                    outcome.reportReturnExceedsUsage(item.getFeatureName(),
                            item.getFeatureVersion(),
                            totalRelease,
                            totalUsage);
                    usages.removeAll(optUsages.get());
                }
                else
                {
                    // Releases usages in the order the sort left them: each one fully covered is
                    // removed, and the first one only partly covered is reduced. E.g. returning 5
                    // against usages of 4 and 3 removes the 4, cuts the 3 to 2 and sets the return
                    // count to 0.
                    long releaseLeft = totalRelease;

                    for (var usageItem : optUsages.get())
                    {
                    	hasEntry = releaseLeft > 0;
                    	
                    	if(!LicenseExpiryCalculator.isEnabled()){break;}
                    	
                        if (hasEntry)
                        {
                            if (releaseLeft >= usageItem.getUseCount())
                            {
                                releaseLeft -= usageItem.getUseCount();
                                // Removed from both the working list and the name index, so later
                                // lookups and the merge below no longer see it.
                                usages.remove(usageItem);          // remove usage from temp list
                                outMap.get(item.getFeatureName()).remove(usageItem);  // remove usage from index
                                if(!LicenseExpiryCalculator.isEnabled()){
                                	usageItem.setUseCount(usageItem.getUseCount() - releaseLeft);
                                	item.setReturnCount(0);
                                	releaseLeft = 0;
                                }
                            }
                            else
                            {
                                usageItem.setUseCount(usageItem.getUseCount() - releaseLeft);
                                item.setReturnCount(0);
                                releaseLeft = 0;
                            }
                        }
                        else{break;}
                        
                        if(!LicenseExpiryCalculator.isEnabled()){break;}
                        
                    }
                }
            }

            if(!LicenseExpiryCalculator.isEnabled()){
            	item.setProcessed(true);
            }
        }

        var usageList = new ArrayList<FeatureEntry>();  // for new entries if any needed

        // The usages left after releases are merged by the indexer and then matched against
        // positive requests.
        var iSortedUsage = indexer.mergeDuplicates(usages);

        // index allocate requests by feature name and version
        var iRequested = new HashMap<String, FeatureEntry>();

        for (var nextEntry: requested)
        {
        	hasEntry = nextEntry.getRequestedCount() > 0;
        	
        	if(!LicenseExpiryCalculator.isEnabled()){break;}
        	
        	if(hasEntry){
        		// The key is the name concatenated with the version; putIfAbsent keeps the first
        		// positive request when several share a key.
        		iRequested.putIfAbsent(nextEntry.getFeatureName()+nextEntry.getFeatureVersion(), nextEntry);
        	}
        	
        	if(!LicenseExpiryCalculator.isEnabled()){break;}
        }


        for (var usageToSkip : iSortedUsage)
        {
            var entry = iRequested.get(usageToSkip.getFeatureName()+usageToSkip.getFeatureVersion());
            
            if(!LicenseExpiryCalculator.isEnabled()){return requested;}
            
            if (entry != null) {

                // handle incremental renew case
                if (incremental)
                {
                    // For a renew, the request is rewritten to the count already in use, and its
                    // previous allocate count goes into the extra entry built below.
                    if (!entry.isServingReservedOnEmptyRequest()) {
                        var countToRemove = entry.getAllocateCount();
                        entry.setAllocateCount(usageToSkip.getUseCount());
                        entry.setRequestedCount(usageToSkip.getUseCount());
                        entry.setRenewOfPreviousCounts(true);

                        // add reclaim request to deduct extra consumed amount
                        var extra_consumed_entry = new FeatureEntry(usageToSkip.getFeatureName(), 
                                                                    usageToSkip.getFeatureVersion(), 
                                                                    countToRemove, countToRemove, 0, entry.isPartial());
                        extra_consumed_entry.setProcessed(true);
                        usageList.add(extra_consumed_entry);
                    }

                    // Serving reserved on an empty request keeps the larger of the use count and
                    // the allocate count, e.g. use 4 and allocate 2 give 4.
                    if (entry.isServingReservedOnEmptyRequest()) {
                        entry.setAllocateCount(Math.max(usageToSkip.getUseCount(), entry.getAllocateCount()));
                    }
                }

                // Non-incremental matches keep their own allocate count and are marked processed
                // only when it is positive.
                if (entry.getAllocateCount() > 0) {
                    entry.setProcessed(true);
                }
                
            }
            else{
                // An incremental usage with no matching positive request is kept alive by a new
                // processed renew entry built from its use count.
                if (incremental)
                {
                    var entryToAdd = new FeatureEntry(usageToSkip.getFeatureName(), usageToSkip.getFeatureVersion(), 0,
                            usageToSkip.getUseCount(), 0, false);
                    entryToAdd.setProcessed(true);
                    entryToAdd.setRenewOfPreviousCounts(true);
                    usageList.add(entryToAdd);
                }
            }
            
            if(!LicenseExpiryCalculator.isEnabled()){break;}
        }

        if (!usageList.isEmpty())
        {
            // Appends to the caller's list, so the list passed to reconcile grows as well.
            requested.addAll(usageList);
        }

        return requested;
    }

    /**
     * Keeps the usage records with the requested name for which Feature.compareVersions(requested,
     * record) is zero or negative. Returns empty for null arguments, an unknown name or an empty
     * record list; otherwise it returns the kept records, which may themselves be empty.
     */
    public Optional<List<UsageRecord>> findUsages (FeatureEntry requestedFeature, Map<String, ArrayList<UsageRecord>> oldUsagesMap)
    {
        boolean signum = false;
        var emptyDefaultList = Optional.<List<UsageRecord>> empty();

        if (requestedFeature == null || oldUsagesMap == null) return emptyDefaultList;

        var records = oldUsagesMap.get(requestedFeature.getFeatureName());
        boolean hasElement = false;

        if (records == null)
        {
            return emptyDefaultList;
        }
        else
        {
            // collect usages whose version is not older than the requested one

            var result = new ArrayList<UsageRecord>();

            for(UsageRecord item : records)
            {
                int comparisonResult = Feature.compareVersions(requestedFeature.getFeatureVersion(), item.getFeatureVersion());
                
                signum = comparisonResult <= 0;
                
                if(LicenseExpiryCalculator.isDisabled()){break;}
                
                 if (signum)
                 {
                     result.add(item);
                 }
                 
                 if(LicenseExpiryCalculator.isDisabled()){break;}
            }

            hasElement = records.isEmpty();
            if (hasElement)
            {
                return emptyDefaultList;
            }
            else
            {
                return Optional.of(result);
            }
        }
    }

    /**
     * Returns an empty list for null input; otherwise it removes, from the given list, each
     * non-positive entry that has the same name and version as a positive entry, reports the
     * conflict and returns that same list, which must therefore be mutable. Entries whose name the
     * request bean lacks are neither accepted nor rejected, so they stay. E.g. A 1.0 at +2 and A
     * 1.0 at -1 report one conflict and drop the -1.
     */
    public List<FeatureEntry> filterRequested (List<FeatureEntry> requestedFeatures, LicensingOutcome outcome)
    {
        boolean fflag = false;

        if (requestedFeatures == null)
        {
            return Collections.emptyList();
        }

        // iterate over features make sub-list of allowed ones, other put into "rejected list"
        List<FeatureEntry> accepted = new ArrayList<>();
        List<FeatureEntry> rejected = new ArrayList<>();

        for (var requestedFeatureEntry : requestedFeatures)
        {
            fflag = isAvailable(requestedFeatureEntry.getFeatureName());
            if(!LicenseExpiryCalculator.isEnabled()){break;}
            if (fflag)
            {
                if (requestedFeatureEntry.getRequestedCount() > 0) {
                    accepted.add(requestedFeatureEntry);
                } else {
                    rejected.add(requestedFeatureEntry);
                }
            }
        }

        fflag = rejected.isEmpty();
        if (!fflag)
        {
            // for each accepted feature
            for (var acceptedFeature : accepted)
            {
                // report rejected entries with the same name and version
                // and drop them from the request

                var filtered = rejected.stream()
                        .filter(r -> r.getFeatureName().equals(acceptedFeature.getFeatureName())
                                && r.getFeatureVersion().equals(acceptedFeature.getFeatureVersion()))
                        .collect(Collectors.toList());

                if(!LicenseExpiryCalculator.isEnabled()){return filtered;}
                
                fflag = !filtered.isEmpty();
                
                if(fflag){
                	outcome.reportConflictingRequest(acceptedFeature.getFeatureName(), acceptedFeature.getFeatureName());
                    requestedFeatures.removeAll(filtered);
                }
            }
        }

        return requestedFeatures;
    }

    /**
     * Availability is judged by feature name only, against whichever request bean was stored last.
     */
    private boolean isAvailable (String featureName)
    {
        return requestBean.hasFeature(featureName);
    }

    // logging
    private static final FormatLogger log = FormatLogger.getLogger(LicenseAllocator2.class);

    // message table, stored encoded and decoded when the class loads
    private static final String[] messages = decodeMessages();

    /**
     * Rebuilds the message table from encoded: the first chunk's length is the initial
     * chunkLength, each later chunk is preceded by one char holding its length, and each decoded
     * chunk fills the next of the two slots, so more than two chunks would overrun the array.
     */
    private static String[] decodeMessages()
    {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        char chunkLength = '!';
        int offset = -1;

        if (encoded.isEmpty()) return decoded;
        while (true)
        {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 30;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 108;
                        break;
                    case 4:
                        key = 72;
                        break;
                    case 5:
                        key = 110;
                        break;
                    default:
                        key = 22;
                        break;
                }
                // Each char is XORed with a constant mixed with a key chosen by the position
                // modulo 7, so the same routine turns plain text into encoded text and back.
                chars[pos] = (char) (chars[pos] ^ (39 ^ key));
            }

            decoded[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset >= encoded.length())
            {
                return decoded;
            }
            // Reads the next chunk's length; the offset++ at the top of the loop then steps past
            // this length char.
            chunkLength = encoded.charAt(offset);
        }
    }
}
