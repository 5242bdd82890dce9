/*
 * Base of the JSON view marker classes shown here, holding one static int array that is reached
 * through a static getter and setter and shared by every subclass.
 */
package com.tellenix.glservice.interfaces.persistence;

public class GlsFeatureView$FeatureDefault
{
    private static int[] defaults;
    static
    {
        if (getDefaults() != null)
        {
            setDefaults(new int[3]);
        }
    }

    public static void setDefaults(int[] defaults)
    {
        GlsFeatureView$FeatureDefault.defaults = defaults;
    }

    public static int[] getDefaults()
    {
        return defaults;
    }

}
