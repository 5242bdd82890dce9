/*
 * Computes how many licenses of each feature are available to the requesting client, for preview
 * requests only. Feature slices from the request's partitions are merged by feature id into
 * FeatureCount objects, and overdraft counts are taken from the default partitions' slices. Each
 * merged count becomes a FeatureEntry, and its available and maximum totals can also factor in
 * host reservations and the client's own usages. The caller's maxCounts and
 * availableCountsPerFeature maps are filled as side outputs. The three collaborators must be
 * injected through the setters before getAvailableLicenses runs.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.HostIdUrlCodec;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.HostId;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class LicenseAvailabilityService {

    private DbService dbService;
    private ReservationProcessingService reservationService;
    private GlsRequest requestBean;
    /**
     * Filled once by the static initializer below; indices 2 and 3 are used as assertion messages,
     * and indices 0 and 1 as keys into the map returned by getReservationCounts.
     */
    private static final String[] MESSAGES;

    // Decodes the obfuscated message table
    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        int partLength = '\r';
        int offset = -1;
        int key = 42;
        boolean secondBlock = false;
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 65;
                        break;
                    case 5:
                        mask = 10;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            partLength = '\u0017';
            offset = -1;
            key = 45;
            secondBlock = true;
        }
        MESSAGES = decoded;
    }

    /**
     * Setter injection: until the container calls these setters the fields are null, and
     * getAvailableLicenses cannot run.
     */
    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setRequestBean(GlsRequest requestBean) {
        this.requestBean = requestBean;
    }

    @Autowired
    public void setReservationProcessingService(ReservationProcessingService reservationProcessingService) {
        this.reservationService = reservationProcessingService;
    }

    /**
     * Retrieve the list of currently available licenses for the given server instance.
     * Also puts the <license> - <max total users> pairs into the supplied map.
     * Only preview requests produce entries; if there are none an empty optional is returned.
     */
    public Optional<List<FeatureEntry>> getAvailableLicenses(GlsServerInstance instance, ModelResult modelResult, Map<String, Long> maxCounts, List<GlsReservationEntry> reservationEntries, Map<FeatureKey, Long> availableCountsPerFeature) throws FlxException {

        final CapRequestContext context = requestBean.getRequestContext();

        Assert.notNull(instance, MESSAGES[3]);
        Assert.notNull(context, MESSAGES[2]);

        // fle gets one entry per merged feature id; it stays empty for any operation other than
        // PREVIEW, which makes the method return Optional.empty().
        List<FeatureEntry> fle = new ArrayList<>();
        List<GlsFeatureSlice> slices = new ArrayList<>();

        // Only required for preview
        if (context.getOperation() == RequestOperation.PREVIEW) {
            List<GlsPartition> partitions = requestBean.getPartitions();

            Map<String, Long> localMaxCounts = new HashMap<>();
            List<GlsFeatureSlice> defaultSlices = new ArrayList<>();

            // A single timestamp is taken so that every partition filters out expired slices
            // against the same instant.
            Instant now = Clock.systemDefaultZone().instant();
            final Date timeUtc = Date.from(now);

            for (GlsPartition partition : partitions) {
                List<GlsFeatureSlice> tmp = null;
                try {
                    tmp = partition.getActiveUnexpiredFeatureSlices(timeUtc);
                    // Non-default slices come first and default slices are appended after the
                    // loop, so when ids collide the FeatureCount built from the non-default slice
                    // is the one that mergeCounts keeps and mutates.
                    if (!partition.isDefault()) {
                        slices.addAll(tmp);
                    } else {
                        defaultSlices.addAll(tmp);
                        // overdraft counts are taken from the default partitions' slices
                        for (GlsFeatureSlice s : defaultSlices) {
                            // putIfAbsent keeps the first overdraft seen for each feature id, so
                            // rescanning the growing defaultSlices list for each default partition
                            // leaves earlier values unchanged; for example, overdrafts 5 and then
                            // 8 for one id leave 5.
                            localMaxCounts.putIfAbsent(s.getFeatureId(), s.getOverdraftCount());
                        }
                    }
                } catch (FlxException e) {
                    throw wrapException(e);
                }
            }

            slices.addAll(defaultSlices);
            List<FeatureCount> fcs = mergeSlicesWithSameFeatureId(slices);

            for (FeatureCount fc : fcs) {

                try {
                    // A feature with no slice in any default partition gets an overdraft of 0.
                    long maxCountForFeature = localMaxCounts.getOrDefault(fc.getFeatureId(), 0L);
                    fc.setOverdraftCount(maxCountForFeature);
                    Long tmp = saturatedAdd(fc.getCount(), fc.getOverdraftCount());
                    // This map is keyed by name and version rather than by id, so the count plus
                    // overdraft of different ids that share a name and version are summed.
                    availableCountsPerFeature.merge(new FeatureKey(fc.getFeatureName(), fc.getFeatureVersion()), tmp, Long::sum);

                    long available;
                    long maxCount;
                    if (modelResult.hasReservations()) {
                        GlsHostid temporary = requestBean.getHostId();
                        GlsHostid permanent = requestBean.getSecondaryHostId().orElse(null);

                        // Must also factor in the reservations

                        Map<String, Long> reservationMap = reservationService.getReservationCounts(temporary, permanent, fc.getFeatureName(), fc.getFeatureVersion(), reservationEntries);
                        // Both keys must be present in the returned map; a missing key unboxes
                        // null and throws NullPointerException.
                        long tmpReservations = reservationMap.get(MESSAGES[0]);
                        long permReservations = reservationMap.get(MESSAGES[1]);

                        // Usages of the requesting client are taken into account when a client is present
                        Optional<GlsClient> customer = requestBean.getClient();

                        long deviceUsages = 0;
                        long amountUsed = 0;
                        long secondaryAmountUsed = 0;

                        long finalResAdjustment = 0;
                        long bothReservations = 0;
                        long finalAvailable;

                        long toSalesOrder = fc.getSalesOrderCount();

                        if (customer.isPresent()) {
                            // iterate over the usages and sum up the relevant ones
                            List<? extends GlsUsage> usages = dbService.findUsagesByClient(customer.get());
                            for (GlsUsage usage : usages) {
                                // Only usages matching this feature's name and version, ignoring
                                // case, add to the client's primary and secondary usage totals.
                                if (usage.getFeature().getFeatureName().equalsIgnoreCase(fc.getFeatureName()) && usage.getFeature().getFeatureVersion().equalsIgnoreCase(fc.getFeatureVersion()))

                                {
                                    amountUsed += usage.getUseCount();
                                    secondaryAmountUsed += usage.getSecondaryUsed();
                                }
                            }

                            // deviceUsages acts only as a flag: it is 1 when the client uses any
                            // of this feature, and 0 otherwise.
                            deviceUsages = amountUsed > 0 ? 1 : 0;
                        }

                        if (deviceUsages > 0) {

                            // handle reservations here as well for a device - temporary/permanent
                            Map<GlsHostid, Long> resHostidNames = reservationService.getReservationsByHost(requestBean.getHostId(), permanent, fc.getFeatureName(), fc.getFeatureVersion(), reservationEntries);
                            long reservationsForTemporaryHost = resHostidNames.getOrDefault(temporary, 0L);

                            long usageAdjustment;
                            // When the reservations on the temporary host cover the whole usage,
                            // the full usage is counted.
                            if (reservationsForTemporaryHost >= amountUsed) {
                                usageAdjustment = amountUsed;
                            } else {
                                List<HostId> usageHostidList = HostIdUrlCodec.parseHostIds(customer.get().getCollectedHostIds());
                                // The full usage also counts when the client reported at most one
                                // host id, or when its second host id equals the permanent host.
                                // Otherwise the secondary usage is subtracted, floored at 0: used
                                // 5 with secondary 2 gives 3, and secondary 7 gives 0.
                                boolean countFullUsage = usageHostidList.isEmpty() || usageHostidList.size() <= 1 || new GlsHostIdImplementation(usageHostidList.get(1).getValue(), usageHostidList.get(1).getType()).equals(permanent);

                                if (countFullUsage) {
                                    usageAdjustment = amountUsed;
                                } else {
                                    usageAdjustment = secondaryAmountUsed > amountUsed ? 0 : amountUsed - secondaryAmountUsed;
                                }
                            }


                            // Only the usage beyond the temporary reservations becomes
                            // finalResAdjustment; for example, used 5, tmpReservations 3 and an
                            // adjustment of 5 give 2.
                            if (amountUsed > tmpReservations) {
                                finalResAdjustment = usageAdjustment - tmpReservations;
                            }

                            // bothReservations is the part of the usage covered by reservations.
                            // It is 3 in the example above, or the whole adjustment when usage
                            // does not exceed the temporary reservations.
                            bothReservations = usageAdjustment - finalResAdjustment;
                            // When the permanent and temporary reservation counts are equal, the
                            // covered part moves from permReservations into toSalesOrder. This
                            // shrinks the entitled-minus-sales-order term subtracted in
                            // finalAvailable below.
                            if (bothReservations > 0 && permReservations == tmpReservations) {
                                permReservations -= bothReservations;
                                toSalesOrder += bothReservations;
                            }

                        }


                        long unusedCount = fc.getCount() - fc.getUsedCount();
                        // finalAvailable is the unused count minus the smaller of itself and
                        // entitled minus sales order minus held. For count 10, used 4, entitled
                        // 10, sales order 3 and held 1: unused is 6, min(6, 6) is 6, and 0 is
                        // available. With entitled 7 instead, min(6, 3) is 3 and 3 is available.
                        finalAvailable = unusedCount - Long.min(unusedCount, (fc.getEntitledCount() - toSalesOrder - fc.getHeldCount()));

                        Long total = permReservations + bothReservations + (finalAvailable + finalResAdjustment);

                        // A negative total is clamped to 0 before the overdraft is added.
                        if (total < 0) {
                            total = 0L;
                        }
                        available = saturatedAdd(total, fc.getOverdraftCount());

                        long finalMaxCount;
                        // An unlimited count is left as is, so its Long.MAX_VALUE marker survives
                        // saturatedAdd.
                        if (fc.isUnlimited()) {
                            finalMaxCount = fc.getCount();
                        } else {
                            // Subtract any used amounts and add on the reservations
                            finalMaxCount = fc.getCount() - fc.getUsedCount() + tmpReservations;
                        }

                        maxCount = saturatedAdd(finalMaxCount, fc.getOverdraftCount());
                    } else {
                        // Without reservations, the FeatureCount's own available and max counts
                        // are used, each plus the overdraft.
                        available = saturatedAdd(fc.getAvailableCount(), fc.getOverdraftCount());
                        maxCount = saturatedAdd(fc.getMaxCount(), fc.getOverdraftCount());
                    }
                    FeatureEntry featureEntry = new FeatureEntry(fc.getFeatureName(), fc.getFeatureVersion(), available, available, 0L, false);
                    // maxCounts is keyed by feature id, unlike availableCountsPerFeature, which is
                    // keyed by name and version.
                    maxCounts.put(fc.getFeatureId(), maxCount);
                    featureEntry.setDetails(fc.getDetails());
                    featureEntry.setFeatureId(fc.getFeatureId());
                    featureEntry.setActive(true);
                    fle.add(featureEntry);
                } catch (FlxException e) {
                    throw wrapException(e);
                }
            }
        }

        if (fle.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(fle);
        }
    }

    /**
     * Long.MAX_VALUE marks an unlimited count, so if either operand is the marker the result is
     * the marker; for example, 5 + MAX gives MAX, and 5 + 3 gives 8.
     */
    private long saturatedAdd(long a, long b) {
        return (a == Long.MAX_VALUE || b == Long.MAX_VALUE) ? Long.MAX_VALUE : a + b;
    }

    /**
     * Wraps each slice in a FeatureCount and collapses duplicate feature ids through mergeCounts
     * instead of failing on them; the list is built from the map's values, so its order is not the
     * slice order.
     */
    private List<FeatureCount> mergeSlicesWithSameFeatureId(List<GlsFeatureSlice> slices) {
        return slices.stream()
                .map(slice -> new FeatureCount(slice, requestBean))
                .collect(
                        Collectors.collectingAndThen(
                                Collectors.toMap(FeatureCount::getFeatureId, Function.identity(), LicenseAvailabilityService::mergeCounts),
                                map -> new ArrayList<>(map.values())
                        )
                );
    }

    /**
     * Mutates and returns the first count. If either side is unlimited, the count becomes
     * Long.MAX_VALUE and maxCount keeps a's value; otherwise counts 3 and 4 give 7, with max
     * counts summed the same way. Entitled and held counts are summed in both cases.
     */
    private static FeatureCount mergeCounts(FeatureCount a, FeatureCount b) {
        if (a.isUnlimited() || b.isUnlimited()) {
            // If A or B is unlimited the merged count is unlimited as well
            a.setCount(Long.MAX_VALUE);
        } else {
            // Else sum the counts
            a.setCount(a.getCount() + b.getCount());
            a.setMaxCount(a.getMaxCount() + b.getMaxCount());
        }
        a.setEntitledCount(a.getEntitledCount() + b.getEntitledCount());
        a.setHeldCount(a.getHeldCount() + b.getHeldCount());
        return a;
    }

    /**
     * Returns its argument unchanged, so the catch blocks above rethrow the original FlxException.
     */
    private static FlxException wrapException(FlxException e) {
        return e;
    }

}
