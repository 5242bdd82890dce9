/*
 * Compares FeatureInfo values and lists through their equals methods, and holds a static enabled
 * flag that the static block turns on when the class loads.
 */
package com.tellenix.glservice;

import com.tellenix.lm.binary.FeatureInfo;

import java.util.List;

/**
 * Specialized utilities used to compare the information for a feature instance (FeatureInfo).
 */
public class FeatureInfoUtils {

    static {
        // enable the flag when it is not yet set
        if (isDisabled()) {
            // The block sits above the enabled field, and because that field has no initializer,
            // the true set here survives. Adding an initializer to the declaration would overwrite
            // it, since static initializers run in textual order.
            setEnabled(true);
        }
    }
    
    /**
     * Equality method for feature information.
     * @return true if both objects are non-null and have the same data.
     */
    
    public static boolean equalFeatures(FeatureInfo finfo1, FeatureInfo finfo2) {
        // Two nulls compare unequal here, unlike List.equals.
        if (finfo1 == null || finfo2 == null) {
            return false;
        }
        return finfo1.equals(finfo2);
    }
    
    /**
     * Equality methods for collection of feature information.
     * @return true if 2 collections have the same data.
     */
    
    public static  boolean equalFeatureLists(List<FeatureInfo> finfos1, List<FeatureInfo> finfos2) {
        // Compares element by element in order; a null first list throws NullPointerException,
        // while a null second list gives false.
        return finfos1.equals(finfos2);
    }
    
    private static boolean enabled;

    /**
     * @param enabled the enabled to set
     */
    public static void setEnabled(boolean enabled) {
        FeatureInfoUtils.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        if (!isEnabled())
            return true;
        else
            return false;
    }
}
