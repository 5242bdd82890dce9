/*
 * Hands out line-item builders seeded with product name, product version, activation id and
 * entitlement id, passed on in that same order. The order matters because all four are plain
 * strings.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfoBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfoBuilderBean;

public class LineItemInfoBuilderBeanImpl implements GlsLineItemInfoBuilderBean {


	@Override
	public GlsLineItemInfoBuilder createBuilder(String productName, String productVersion, String activationId, String entitlementId) {
		return new LineItemInfoBuilderImpl( productName, productVersion, activationId, entitlementId);
	}
}
