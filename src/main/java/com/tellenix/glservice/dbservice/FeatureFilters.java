/*
 * Static helpers that narrow lists of features or usages by a predicate and cut a feature list
 * into one page. Every filter goes through filter2, which builds a new list in the input's order
 * and leaves the input untouched. paginate sorts by id before slicing, so the same data always
 * splits into the same pages.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind;
import com.tellenix.glservice.types.FeatureKind;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.support.PagedListHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Collection of filter predicates for features
 *
 */
public class FeatureFilters {

    /**
     * An orphaned feature is over-allocated as soon as it has any use. Otherwise a feature count
     * of zero never counts as over-allocated, and the limit is count plus overdraft; an overdraft
     * of Long.MAX_VALUE is treated as unlimited, so that sum cannot overflow. Example: count 10,
     * overdraft 2 and used 13 gives 13 > 12, so true, while used 12 gives false.
     */
    private static boolean isOverAllocated(GlsFeature f) {
        if (f.getFeatureKind() == FeatureKind.ORPHANED_FEATURE) {
            return f.getUsed() > 0L;
        } else {
            return ( (f.getFeatureCount() != 0)
                   && (f.getUsed() > (f.getOverdraftCount() == Long.MAX_VALUE
                                                ? Long.MAX_VALUE
                                                : f.getFeatureCount() + f.getOverdraftCount()))
                   );
        }
    }

    public static <T> List<T> filter2(List<T> theList, Predicate<? super T> predicate) {
        return theList.stream().filter(predicate).collect(Collectors.toList());
    }

    public static List<GlsFeature> filterOverAllocated(List<GlsFeature> theList) {
        return filter2(theList, f -> isOverAllocated(f));
    }

    private static boolean isActive(GlsFeature f, boolean timezoneTolerantEnabled) {
        // One Date is taken per call, so the start and expiry checks compare against the same
        // instant; only normal features can be active.
        Date today = new Date();
        return ( (f.getFeatureKind() == FeatureKind.NORMAL_FEATURE)
               && f.hasStarted(today, timezoneTolerantEnabled)
               && !f.hasExpired(today, timezoneTolerantEnabled) );
    }

    public static List<GlsFeature> filterActive(List<GlsFeature> theList, boolean timezoneTolerantEnabled) {
        return filter2(theList, f -> isActive(f, timezoneTolerantEnabled));
    }

    public static List<GlsUsage> filterByKind(List<GlsUsage> usageList, UsageKind kind) {
        return filter2(usageList, u -> u.getUsageKind() == kind);
    }

    public static List<GlsUsage> filterConcurrentReserved(List<GlsUsage> usageList) {
        return filter2(usageList, u -> ( (u.getUsageKind() == UsageKind.CONCURRENT_USAGE) && (u.getReservedCount() > 0) ));
    }

    public static Page<GlsFeature> paginate(List<GlsFeature> theList, Pageable pageParams) {
        // Sorts by id with a natural-order comparator, so a feature with a null id throws a
        // NullPointerException here.
        theList = theList.stream().sorted(Comparator.comparing(GlsFeature::getId)).collect(Collectors.toList());

        // Example: 25 features, page size 10 and page 3 gives 25 <= 30, so an empty page is
        // returned instead of handing an out-of-range page to PagedListHolder.
        if (theList.size() <= (pageParams.getPageNumber() * pageParams.getPageSize())) {
            return new PageImpl<>(Collections.emptyList(), pageParams, theList.size());
        }
        PagedListHolder<GlsFeature> helper = new PagedListHolder<>(theList);
        helper.setPageSize(pageParams.getPageSize());
        helper.setPage(pageParams.getPageNumber());
        // The total passed is the size of the whole list, not of the page, so callers can still
        // work out the page count.
        return new PageImpl<>(helper.getPageList(), pageParams, theList.size());
    }

}
