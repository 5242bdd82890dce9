package com.tellenix.glservice.interfaces.persistence;

/**
 * Bean that hands out builders of line items.
 */
public interface GlsLineItemInfoBuilderBean
{
    GlsLineItemInfoBuilder createBuilder(String productName, String productVersion, String activationId,
            String entitlementId);
}
