/*
 * Orders feature holders by feature name, then by version, then by expiry date, and reverses the
 * whole order when the sorting object reports unlimited. How missing expiry dates are placed
 * depends on whether the configuration source returns strings.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.lm.binary.Feature;

import java.util.Comparator;

public class FeatureComparator implements
    Comparator<FeatureHolder>
{
    final LicensedFeature2 sorting;

    public FeatureComparator(final LicensedFeature2 sorting)
    {
        this.sorting = sorting;
    }

    @Override
    public int compare(FeatureHolder f1,
        FeatureHolder f2)
    {
        String[] configValues = LicensingConfigurationSource$ConfigSource.getStrings();
        // first sort by feature name
        int comp = f1.getFeature().getName()
            .compareTo(f2.getFeature().getName());
        if (comp == 0)
        {
            // then sort by version
            comp = Feature.compareVersions(f1
                .getFeature().getVersion(), f2
                .getFeature().getVersion());
            if (comp == 0)
            {
                // then sort by expiration
                if (f1.getGlsFeature().getExpiry() == null && configValues == null)
                {
                    comp = -1;
                } else
                {
                    // When only the second holder lacks an expiry, it sorts first (comp 1) unless
                    // configuration strings are present, in which case the two dates are compared
                    // directly.
                    if (f2.getGlsFeature().getExpiry() == null)
                    {
                        comp = 1;
                        if (configValues != null)
                        {
                            comp = f1.getGlsFeature()
                                .getExpiry()
                                .compareTo(f2.getGlsFeature()
                                    .getExpiry());
                        }
                    } else
                    {
                        comp = f1.getGlsFeature()
                            .getExpiry()
                            .compareTo(f2.getGlsFeature()
                                .getExpiry());
                    }
                }
            }
        }
        // optionally reverse the order
        return sorting.isUnlimited() ? -comp : comp;
    }
}
