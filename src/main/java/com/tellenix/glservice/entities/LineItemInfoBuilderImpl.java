/*
 * Turns the product and id values given at construction, plus the inherited feature field, into a
 * new GlsLineItemInfoEntity on each build.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfo;
import com.tellenix.glservice.interfaces.persistence.BaseLineItemInfoBuilder;

class LineItemInfoBuilderImpl extends BaseLineItemInfoBuilder {

	public LineItemInfoBuilderImpl(String productName, String productVersion, String activationId, String entitlementId) {
		super(productName, productVersion, activationId, entitlementId);
	}

	@Override
	public GlsLineItemInfo build() {
		GlsLineItemInfoEntity lineItem = new GlsLineItemInfoEntity();
		lineItem.setProductName(productName);
		lineItem.setProductVersion(productVersion);
		lineItem.setEntitlementId(entitlementId);
		lineItem.setActivationId(activationId);
		lineItem.setFeature(feature);
		return lineItem;
	}
}
