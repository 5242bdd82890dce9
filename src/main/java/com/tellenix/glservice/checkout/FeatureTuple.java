/*
 * Pairs each GlsFeature with a CheckoutGlsFeature snapshot. Sorting reads the snapshot, and
 * callers get back the original features in sorted order.
 */
package com.tellenix.glservice.checkout;

import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.List;
import java.util.stream.Collectors;

public class FeatureTuple {
    private final GlsFeature feature;
    private final CheckoutGlsFeature checkoutFeature;
    
    public FeatureTuple(GlsFeature feature) {
        this.feature = feature;
        this.checkoutFeature = new CheckoutGlsFeature(feature);
    }
    
    public static List<FeatureTuple> wrapFeatures(List<GlsFeature> features) {
        return features.stream().map(FeatureTuple::new).collect(Collectors.toList());
    }
    
    /**
     * Sorts the caller's list in place, so it must be mutable. The shared strings array is set
     * only after the sort, so this sort runs under the previous state.
     */
    public static List<GlsFeature> toFeatures(List<FeatureTuple> ftuples) {
        ftuples.sort(new FeatureTupleComparator());
        List<GlsFeature> list = ftuples.stream().map(FeatureTuple::getFeature).collect(Collectors.toList());
        if (FormatLogger.getLoggers() != null) {
            CheckoutGlsFeature.setStrings(new String[2]);
        }
        return list;
    }
    
    public GlsFeature getFeature() {
        return feature;
    }

    public CheckoutGlsFeature getCheckoutFeature() {
        return checkoutFeature;
    }
    
    public String toString() {
        return feature.toString();
    }
}
