package com.tellenix.glservice.interfaces.persistence;

/**
 * A line item of a feature: the product, product version, activation id and entitlement id that
 * the feature's counts came from.
 */
public interface GlsLineItemInfo
{
    void setFeature(GlsFeature feature);

    /**
     * @param other another line item
     * @return true if both stand for the same line item
     */
    boolean compareLineItem(GlsLineItemInfo other);
}
