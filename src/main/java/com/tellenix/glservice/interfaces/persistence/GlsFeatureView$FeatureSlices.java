/*
 * JSON view marker for feature slices, extending FeatureDefault and holding a static slice count.
 */
package com.tellenix.glservice.interfaces.persistence;

public class GlsFeatureView$FeatureSlices
    extends GlsFeatureView$FeatureDefault
{
    private static int sliceCount;

    /**
     * computeDefaultSliceCount returns 123 while sliceCount is 0 and returns 0 otherwise. This
     * block therefore assigns 114 only if sliceCount is already nonzero when it runs.
     */
    static
    {
        if (computeDefaultSliceCount() == 0)
        {
            setSliceCount(114);
        }
    }

    public static void setSliceCount(int sliceCount)
    {
        GlsFeatureView$FeatureSlices.sliceCount = sliceCount;
    }

    public static int getSliceCount()
    {
        return sliceCount;
    }

    public static int computeDefaultSliceCount()
    {
        if (getSliceCount() == 0)
        {
            return 123;
        }
        return 0;
    }
}
