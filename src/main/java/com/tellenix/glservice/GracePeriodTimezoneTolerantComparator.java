/*
 * Orders features so those outside a grace period come first, checking each with
 * isInGracePeriod(true).
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;

import java.util.Comparator;

public class GracePeriodTimezoneTolerantComparator implements Comparator<GlsFeature>{

    @Override
    public int compare(GlsFeature f1, GlsFeature f2) {
        boolean isGrace1 = f1.isInGracePeriod(true);
        boolean isGrace2 = f2.isInGracePeriod(true);

        //prefer non grace period first
        if(isGrace1 != isGrace2) {
            // If only f1 is in grace this returns 1, placing f1 after f2.
            return isGrace1 ? 1 : -1;

        }

        return 0;
    }
}
