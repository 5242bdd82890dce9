/*
 * Orders features so those outside a grace period come before those inside one, checking each with
 * isInGracePeriod(false).
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;

import java.util.Comparator;

public class GracePeriodComparator implements Comparator<GlsFeature>{

    @Override
    public int compare(GlsFeature f1, GlsFeature f2) {
        boolean isGrace1 = f1.isInGracePeriod(false);
        boolean isGrace2 = f2.isInGracePeriod(false);

        //prefer non grace period first
        if(isGrace1 != isGrace2) {
            return isGrace1 ? 1 : -1;

        }

        // Equal grace states compare as 0, so a stable sort keeps their existing order.
        return 0;
    }
}
