package com.tellenix.glservice.licensing;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.LicensingException;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.Timestamp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ServedFeatureFactory implements FeatureUsageProvider {
    
    //<editor-fold defaultstate="collapsed" desc="Instance data">
    // Spring autowired properties
    private GlsRequest requestBean;
    private static final FormatLogger log;
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 63;
        boolean lastPart = false;
        while (length > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            length = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 27;
            lastPart = true;
        }
        strings = decoded;
        log = FormatLogger.getLogger(ServedFeatureFactory.class);
    }
    
//</editor-fold>    
    
    @Autowired
    public void setRequestBean(GlsRequest g) {
        this.requestBean = g;
    }
    
//<editor-fold defaultstate="collapsed" desc="Interface implementation - FeatureUsageProvider">
    @Override
    /**
     * Converts a list of GlsUsage objects to list of FeatureEntry; null when
     * no usage has a positive use count.
     */
    public List<FeatureEntry> toLicenseAvailability(
            final List<GlsUsage> oldUsages) {

        List<FeatureEntry> entries = new ArrayList<>(oldUsages.size());
        for (GlsUsage usage : oldUsages) {
            if(usage.getUseCount() > 0) {
                GlsFeatureSlice fslice = usage.getFeatureSlice();
                FeatureEntry entry = new FeatureEntry(fslice.getFeatureName(),
                        fslice.getFeatureVersion(), 0L, false);
                entry.addSliceId(fslice.getId());
                entry.setReturnCount(usage.getUseCount());
                entry.setProcessed(true);
                if ( usage.getReservedCount() > 0 ) {
                    //don't reserve more than actually used
                    long reserve2deduct = Long.min( 
                            usage.getReservedCount(), usage.getUseCount());
                    entry.setReservedCountToDeduct(reserve2deduct);
                }
                entries.add(entry);
            }
        }
        log.trace(strings[4], entries);
        return entries.isEmpty() ? null : entries;
    }
    
    @Override
    public Optional<List<FeatureEntry>> getAvailableLicenses(final List<MinimalUsageInfo> oldUsages) {
        List<FeatureEntry> entries = new ArrayList<>(oldUsages.size());
        for (MinimalUsageInfo usage : oldUsages) {
            if(usage.getUseCount() > 0) {
                FeatureEntry entry = new FeatureEntry(usage.getFeature_featureName(),
                        usage.getFeature_featureVersion(), 0L, false);
                entry.addSliceId(usage.getFslice_Id());
                entry.setReturnCount(usage.getUseCount());
                entry.setProcessed(true);
                if ( usage.getReservedCount() > 0 ) {
                    //don't reserve more than actually used
                    long reserve2deduct = Long.min( 
                            usage.getReservedCount(), usage.getUseCount());
                    entry.setReservedCountToDeduct(reserve2deduct);
                }
                entries.add(entry);
            }
        }
        log.trace(strings[9], entries);
        return entries.isEmpty() ? Optional.empty() : Optional.of(entries);
    }
    
    List<UsageRecord> toUsageRecords(List<MinimalUsageInfo> oldUsages) {
        return oldUsages.stream().map(UsageRecord::new).collect(Collectors.toList());
    }

    @Override
    public List<ServedFeature> findServedFeatures(LicensingOutcome outcome, 
            List<? extends GlsUsage> entities, Map<String, Long> featureCountMap) throws LicensingException {
        List<ServedFeature> result = new ArrayList<>();
        List<LicenseUsage> usages = dedupeEntries((List<GlsUsageEntity>) (List) entities);
        for(LicenseUsage usage : usages) {
            try {
                if (usage.getUseCount() < 0) {
                    log.fmtInfo(() -> MessageFormat.format(strings[7],usage.getFeatureName(),usage.getFeatureVersion(), Math.abs(usage.getUseCount())));
                } else if (usage.getUseCount() == 0) {
                    log.fmtInfo(() -> MessageFormat.format(strings[3],usage.getFeatureName(),usage.getFeatureVersion()));
                } else {
                    ServedFeature feat = buildServedFeature(usage, featureCountMap);
                    result.add(feat);
                }
            }catch(FlxException ex) {
                throw new LicensingException(ex, strings[5]);
            }
        }
        return result;
    }
//</editor-fold>    
    
//<editor-fold defaultstate="collapsed" desc="Private services methods">    
    private List<LicenseUsage> dedupeEntries(List<GlsUsageEntity> entities) {
        List<LicenseUsage> result = null;
        if ( requestBean.isSimpleAllocationEnabled() ) {
            result = dedupeSimpleAllocation(entities);
        } else {
            result = dedupeNonSimpleAllocation(entities);
        }
        return result;
    }
    
    private List<LicenseUsage> dedupeSimpleAllocation(List<GlsUsageEntity> entities) {
        List<LicenseUsage> result;
        //remove rows with usage == 0 through query filter or only consider useCount and 
        //return to client.
        Predicate<GlsUsageEntity> retainPredicate = u -> (
                u.getUseCount() != 0 &&
                u.getRequestedUsedCount() != 0);
        result = entities.stream()
                .filter(retainPredicate)
                .map(LicenseUsage::new)
                .collect(Collectors.collectingAndThen
                    (Collectors.toMap(
                    LicenseUsage::getFeatureRowId, 
                    Function.identity(), 
                    LicenseUsage::merge),
                    map -> new ArrayList<>(map.values())
                    ));
        return result;
    }
    
    private List<LicenseUsage> dedupeNonSimpleAllocation(List<GlsUsageEntity> entities) {
        List<LicenseUsage> result;
        //remove rows with usage == 0 through query filter or only consider useCount and 
        //return to client.
        Predicate<GlsUsageEntity> retainPredicate = u -> u.getUseCount() != 0;
        result = entities.stream()
                .filter(retainPredicate)
                .map(LicenseUsage::new)
                .collect(Collectors.collectingAndThen
                    (Collectors.toMap(
                    LicenseUsage::getFeatureRowId, 
                    Function.identity(), 
                    LicenseUsage::merge),
                    map -> new ArrayList<>(map.values())
                    ));
        return result;
    }
    
    private ServedFeature buildServedFeature(LicenseUsage licenseUsage, Map<String, Long> featureCountMap) throws FlxException {
        Feature f = new Feature(licenseUsage.getSignedFeature());
        ServedFeature feat = new ServedFeature(f);
        //Override renew interval
        feat.setRenewInterval(f.getRenewInterval());
        if (requestBean.isSimpleAllocationEnabled()) {
            feat.setCount(clampCount(licenseUsage.getRequestedUsedCount()));
        } else {
            feat.setCount(clampCount(licenseUsage.getUseCount()));
        }
        Timestamp expTime = null;
        if (requestBean.isSimpleAllocationEnabled()) {
            expTime = licenseUsage.getRequestedExpirationTime();
        } else {
            expTime = licenseUsage.getExpirationTime();
        }
        if (null != expTime) {
            Date expDate = DateConversions.toDate(expTime);
            if (expTime.isPermanent()) {
                feat.setExpirationDate(DateConversions.toExpirationDate(expDate));
            } else {
                feat.setExpiration(expTime);
            }
        }
        if (requestBean.isReturnFeatureMaxCounts()) {
            long maxCount;
            //Check for unlimited overdraft or uncounted
            if (licenseUsage.isUncappedOverdraft() || licenseUsage.isUncounted()) {
                maxCount = Integer.MAX_VALUE;
            } else {
                maxCount = featureCountMap.getOrDefault(licenseUsage.getFeatureId(),0L);
    
                if (licenseUsage.isMetered()) {
                    log.debug(strings[2] + featureCountMap);
                    log.debug(strings[6] + maxCount + strings[1] + licenseUsage.getUsed() + strings[0] + licenseUsage.getUseCount());
                    //Subtract the overage from the max count to get correct value
                    maxCount = maxCount - (licenseUsage.getUsed() - licenseUsage.getUseCount());
                    log.debug(strings[8] + maxCount);
                }
            }
            feat.setMaxCount(clampCount(maxCount));
        }
        return feat;
    }

    private static long clampCount(long count) {
        return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : count;
    }
//</editor-fold>
}
