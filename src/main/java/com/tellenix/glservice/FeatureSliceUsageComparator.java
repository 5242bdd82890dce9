/*
 * Orders feature slices by used count, largest first.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;

import javax.annotation.Nonnull;

import java.util.Comparator;

/**
 * Sort FeatureSlice instances by usage - in decreasing order
 */
class FeatureSliceUsageComparator implements Comparator<GlsFeatureSlice>
{

    /**
     * Compare feature slices for usage
     *
     * @param o1 - 1st feature slice in comparison
     * @param o2 - 2nd feature slice in comparison
     *
     * @return value indicating compare results
     */
    @Override
    public int compare(@Nonnull GlsFeatureSlice o1, @Nonnull GlsFeatureSlice o2)
	{
		// The arguments are swapped to reverse natural order: used 5 vs 9 gives Long.compare(9,
		// 5), which is positive, so the slice with 9 sorts first. Long.compare also avoids
		// subtraction overflow.
		return Long.compare(o2.getUsed(), o1.getUsed());
	}
}
