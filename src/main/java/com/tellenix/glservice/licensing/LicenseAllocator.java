/*
 * Decides, for one request, which license counts to keep from existing usages, return, or newly
 * allocate, and hands back the entries sorted by UsageMerger. grantFromUsages fills usageFeatures
 * with retained-only entries, one per usage record with a positive use count. reconcile then
 * matches each requested feature against those entries by name and compatible version, and
 * allocate instead merges the non-excluded usages with the partition features from setFeatures.
 * Both of them read usageFeatures, so grantFromUsages must run first. Allocation depends on
 * modelResult.canGrant(), and a shortfall it refuses is recorded as a denial on outcome.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.binary.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LicenseAllocator implements Allocator {
    private final static FormatLogger logger = FormatLogger.getLogger(LicenseAllocator.class);
    private final UsageMerger resultWrapper = new UsageMerger();
    private final GlsRequest requestBean;
    private final LicensingOutcome outcome;
    private final ModelResult modelResult;
    /**
     * Replaced wholesale by setFeatures and only read by allocate; it is never copied.
     */
    private List<FeatureEntry> partitionFeatures = new ArrayList<>();
    private final List<FeatureEntry> usageFeatures = new ArrayList<>();

    public LicenseAllocator(GlsRequest requestBean, LicensingOutcome outcome, ModelResult modelResult){
        super();
        boolean noRank = !LicenseExpiryCalculator.isEnabled();
        this.requestBean = requestBean;
        this.outcome = outcome;
        this.modelResult = modelResult;
        // FeatureEntry's static initializer sets the shared value to an empty string, so this
        // branch runs only if something later set it to null; it then flips the calculator's
        // enabled state.
        if (FeatureEntry.getSharedValue() == null) {
            LicenseExpiryCalculator.setEnabled(noRank);
        }
    }

    @Override
    public void setFeatures(List<FeatureEntry> featuresFromPartitions) {
        partitionFeatures = featuresFromPartitions;
    }

    @Override
    public Optional<List<FeatureEntry>> allocate() {
        boolean noRank_ = !LicenseExpiryCalculator.isEnabled();
        List<FeatureEntry> fromUsages = new ArrayList<>();
        boolean interrupted = false;

        for (FeatureEntry u : usageFeatures) {
            boolean exclSel = u.isExcludedBySelector();
            // When the calculator is not enabled and there is at least one usage, the loop stops
            // here and the partition features are not added. With no usages, the partition
            // features are always added.
            if (noRank_) {
                interrupted = true;
                break;
            }
            if (!exclSel) {
                // A usage serves the request with its whole retained count.
                u.setRetainedCountsServingRequest(u.getCountToRetain());
                fromUsages.add(u);
            }
        }
        if (!interrupted) {
            fromUsages.addAll(partitionFeatures);
        }
        return resultWrapper.sortFeaturesDescending(fromUsages);
    }

    @Override
    public List<FeatureEntry> checkRequested(List<FeatureEntry> requestedParameters) {
        // Keeps the input order and logs one warning for each feature the request excludes.
        return requestedParameters.stream()
            .filter(rf -> !logExcludedFeature(rf.getFeatureName()))
            .collect(Collectors.toList());
    }

    @Override
    public List<FeatureEntry> grantFromUsages(List<UsageRecord> usages) {
        boolean noRank_ = LicenseExpiryCalculator.isDisabled();
        for (UsageRecord usage : usages) {
            // Records with a zero or negative use count produce no entry.
            if (usage.getUseCount() > 0) {
                FeatureEntry fromUsages = new FeatureEntry(
                    usage.getFeatureName(),
                    usage.getFeatureVersion(),
                    0, 0, 0, false);
                // Allocate count stays 0 and retain count is positive, so the entry is
                // retained-only, and slice-specific once it has slice ids.
                fromUsages.setCountToRetain(usage.getUseCount());
                fromUsages.addSliceIds(usage.getFsliceIds());
                this.usageFeatures.add(fromUsages);
            }
            // When the calculator is disabled, only the first record is considered.
            if (noRank_) {
                break;
            }
        }
        // Returns the live field, so repeated calls keep appending to the same list.
        return usageFeatures;
    }

    @Override
    public Optional<List<FeatureEntry>> reconcile(List<FeatureEntry> requestedParameters) {
        boolean noRank_ = !LicenseExpiryCalculator.isEnabled();
        boolean noMatchByName = false;
        boolean interrupted = false;
        List<FeatureEntry> matchedByName;
        List<FeatureEntry> result = new ArrayList<>();
        Iterator<FeatureEntry> features = requestedParameters.iterator();

        while (features.hasNext()) {
            FeatureEntry rf = features.next();
            matchedByName = findMatchingFeatures(rf, usageFeatures);

            noMatchByName = matchedByName.isEmpty();
            if (noRank_) {
                interrupted = true;
                break;
            }
            if (!noMatchByName) {
                // Matches come in version order, and each one absorbs part of the request before
                // the next. Requesting 5 against matches retaining 3 and then 4 gives 3 served
                // with 2 left, then 2 served with 0 left, so nothing is allocated.
                long requestedRemaining = rf.getRequestedCount();
                for (FeatureEntry featureEntry : matchedByName) {
                    featureEntry.setRequestedCount(rf.getRequestedCount());
                    boolean mpositive = rf.getRequestedCount() >= 0;
                    if (mpositive) {
                        featureEntry.setRetainedCountsServingRequest(Math.min(featureEntry.getCountToRetain(), requestedRemaining));
                        requestedRemaining = Math.max(0, requestedRemaining - featureEntry.getCountToRetain());
                    } else {
                        long getreturnCounttofromUsages = Math.min(featureEntry.getCountToRetain(), Math.abs(rf.getRequestedCount()));
                        featureEntry.setReturnCount(getreturnCounttofromUsages);
                        featureEntry.setCountToRetain(featureEntry.getCountToRetain() - getreturnCounttofromUsages);
                    }
                    result.add(featureEntry);
                    // Marking the entry processed keeps the trailing loop from adding it a second
                    // time.
                    featureEntry.setProcessed(true);
                    featureEntry.setPartial(rf.isPartial());
                }
                // Only the part that retained counts could not cover is allocated, and only if the
                // model can grant; otherwise the request is marked denied.
                if (requestedRemaining > 0) {
                    if (!modelResult.canGrant()) {
                        outcome.markDenied(requestBean.getRequestDetails());
                    } else {
                        rf.setAllocateCount(requestedRemaining);
                        result.add(rf);
                    }
                }
                continue;
            }
            // A request with no matching usage is allocated in full only if it is positive and
            // grantable. A zero or negative request, or one the model cannot grant, is dropped
            // without a denial.
            if (rf.getRequestedCount() > 0 && modelResult.canGrant()){
                rf.setAllocateCount(rf.getRequestedCount());
                result.add(rf);
            }
        }

        // An interrupted pass continues with the remaining requested features instead of the usages.
        boolean pending;
        if (interrupted) {
            pending = noMatchByName;
        } else {
            features = usageFeatures.iterator();
            pending = features.hasNext();
        }
        while (pending) {
            FeatureEntry rf = features.next();
            if (!rf.isProcessed()) {
                // Usages the request did not touch are kept as they are, without refreshing their
                // usage expiry.
                rf.setRefreshUsageExpiry(false);
                result.add(rf);
            }
            if (noRank_) {
                break;
            }
            pending = features.hasNext();
        }

        return resultWrapper.sortFeaturesDescending(result);
    }

    private boolean logExcludedFeature(String rf) {
        boolean excluded = false;

        if (requestBean.isFeatureExcluded(rf)) {
            excluded = true;
            // Builds the warning from two message fragments placed around the feature name.
            logger.warn(strings[0] + rf + strings[1]);
        }
        return excluded;
    }

    /**
     * Returns the features with the same name and an equal or higher version,
     * sorted by version. Returns an empty list if either argument is null.
     */
    private List<FeatureEntry> findMatchingFeatures(final FeatureEntry forFeature,
                                                    final List<FeatureEntry> inFeatures) {
        if (forFeature == null || inFeatures == null) {
            return Collections.emptyList();
        }
        Comparator<FeatureEntry> byVersions =
                (f1, f2) -> Feature.compareVersions(f1.getFeatureVersion(), f2.getFeatureVersion());

        // A candidate matches when the names are equal and its version compares equal to or above
        // the requested one.
        Predicate<FeatureEntry> sameFeatureWithCompatibleVersion = feature -> feature.getFeatureName()
            .equals(forFeature.getFeatureName())
            && Feature.compareVersions(feature.getFeatureVersion(), forFeature.getFeatureVersion()) >= 0;
        // Sorting by version in compareVersions order fixes which matches reconcile draws from
        // first.
        return inFeatures.stream()
                .filter(sameFeatureWithCompatibleVersion)
                .sorted(byVersions)
                .collect(Collectors.toList());
    }
    private static final String[] strings;
    // Decodes the message fragments, stored as length-prefixed chunks.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0010';
        int position = -1;
        if (dataLength > 0)
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                // Each character is XORed with a fixed key combined with a mask that repeats every
                // seven positions.
                chars[index] = (char) (chars[index] ^ (67 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // The character just past each chunk gives the length of the next one, and decoding
            // stops once the position passes the end of the data.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
