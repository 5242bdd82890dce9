/*
 * Hands out a new, empty DeniedRequestBuilderImpl on each call, which the caller fills and then
 * builds into a GlsDeniedRequestEntity.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequestBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequestBuilderBean;

public class DeniedRequestBuilderBeanImpl implements GlsDeniedRequestBuilderBean {

	@Override
	public GlsDeniedRequestBuilder createBuilder() {
		return new DeniedRequestBuilderImpl();
	}
}
