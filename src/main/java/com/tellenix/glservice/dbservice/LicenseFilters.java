/*
 * Static helpers that narrow lists of features and usages, and that cut a list into a Spring Data
 * page. Every filter goes through filter2, which returns a new list in the original order and
 * leaves the input list unchanged. isOverdrawn and isCurrentlyActive are the feature predicates;
 * the usage filters compare the usage kind and, for reservations, the reserved count.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind;
import com.tellenix.glservice.types.FeatureKind;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.support.PagedListHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class LicenseFilters {

    
    private static boolean isOverdrawn(GlsFeature fd) {
        // An orphaned feature counts as overdrawn as soon as any of it is used.
        if (fd.getFeatureKind() == FeatureKind.ORPHANED_FEATURE) {
            return fd.getUsed() > 0;
        }
        else {
            // A feature count of zero is never overdrawn. Otherwise the limit is count plus
            // overdraft, and an overdraft of Long.MAX_VALUE means no limit. For example, with
            // count 10 and overdraft 5, used 16 is overdrawn and used 15 is not.
            return fd.getFeatureCount() == 0 ? false 
                    : fd.getUsed() 
                            > (fd.getOverdraftCount() == Long.MAX_VALUE ? Long.MAX_VALUE : (fd.getFeatureCount() + fd.getOverdraftCount()));
        }
    }
    
    
    public static <T> List<T> filter2(List<T> theList, Predicate<? super T> predicate) {
        return theList.stream().filter(predicate).collect(Collectors.toList());
    }
    
    
    public static List<GlsFeature> filterOverdrawn(List<GlsFeature> featureList) {
        return filter2(featureList, (GlsFeature fd) -> isOverdrawn(fd));
    }
    
    
    
    private static boolean isCurrentlyActive(GlsFeature fd) {
        // Each feature takes a fresh Date, so items in one list can be judged against slightly
        // different instants.
        Date now = new Date();
        // A null start counts as started. Because after is strict, a start exactly equal to now
        // counts as not yet started.
        boolean started = fd.getStarts() == null ? true : now.after(fd.getStarts());
        // An unset expiry never expires; otherwise the feature expires only once now is strictly
        // after the expiry.
        boolean expired = ! DateConversions.isUnset(fd.getExpiry()) && now.after(fd.getExpiry());
        // Only NORMAL_FEATURE entries can be active, whatever their dates.
        return fd.getFeatureKind() == FeatureKind.NORMAL_FEATURE
                && started
                && ! expired;
    }
    
    
    public static List<GlsFeature> filterActive(List<GlsFeature> featureList) {
        return filter2(featureList, (GlsFeature fd) -> isCurrentlyActive(fd));
    }
    
    
    public static List<GlsUsage> filterByUsageKind(List<GlsUsage> usageList,
            UsageKind usageKind) {
        return filter2(usageList, 
                (GlsUsage us) -> us.getUsageKind() == usageKind);
    }
    
    
    public static List<GlsUsage> filterConcurrentReserved(List<GlsUsage> usageList) {
        // Only concurrent usages that hold at least one reserved seat pass.
        return filter2(usageList, 
                (GlsUsage us) -> us.getUsageKind() == UsageKind.CONCURRENT_USAGE 
                    && us.getReservedCount() > 0);
    }
    

    public static <T> Page<T> paginate(List<T> theList, Pageable pageParams) {
        // A page starting at or past the end gives an empty page that still reports the full
        // total. For example, with 25 items and size 10, page 3 (offset 30) is empty, while page 2
        // (offset 20) holds items 20 to 24. The check is needed because PagedListHolder would pull
        // an out-of-range page back to its last page.
        if (theList.size() <= pageParams.getPageNumber() * pageParams.getPageSize()) {
            return new PageImpl<>(Collections.emptyList(),
                    pageParams, theList.size());
        }
        else {
            PagedListHolder<T> paged = new PagedListHolder<>(theList);
            paged.setPageSize(pageParams.getPageSize());
            paged.setPage(pageParams.getPageNumber());
            return new PageImpl<>(paged.getPageList(), pageParams, theList.size());
        }
    }
}
