/*
 * View marker extending FeatureSlices, so when it is active, properties tagged FeatureSlices or
 * FeatureDefault qualify.
 */
package com.tellenix.glservice.interfaces.persistence;

public class GlsFeatureView$featureSlicesWithLineItemInfo 
    extends GlsFeatureView.FeatureSlices
{

}
