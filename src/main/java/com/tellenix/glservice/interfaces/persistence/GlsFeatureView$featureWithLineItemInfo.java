/*
 * View marker extending FeatureDefault; GlsFeature lists it among the views that write line items.
 */
package com.tellenix.glservice.interfaces.persistence;

public class GlsFeatureView$featureWithLineItemInfo 
    extends GlsFeatureView.FeatureDefault
{

}
