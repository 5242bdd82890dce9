/*
 * Sorts feature slices by used count, highest first, by comparing o2 with o1; for counts 5 and 3,
 * Long.compare(3, 5) is negative, so 5 comes first.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.entities.GlsFeatureSliceEntity;

import java.util.Comparator;

import javax.annotation.Nonnull;

class UsedCountComparator implements Comparator<GlsFeatureSliceEntity>
{
    @Override
    public int compare(@Nonnull final GlsFeatureSliceEntity o1, @Nonnull final GlsFeatureSliceEntity o2)
    {
        return Long.compare(o2.getUsed(), o1.getUsed());
    }
}
