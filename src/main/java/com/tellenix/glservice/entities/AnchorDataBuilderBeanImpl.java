/*
 * Creates anchor-data objects, returning a new GlsAnchorDataEntity that carries the given server
 * instance priority on every call.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorDataBuilderBean;

public class AnchorDataBuilderBeanImpl implements GlsAnchorDataBuilderBean {

	@Override
	public GlsAnchorData createAnchorData(int serverInstancePriority) {
		return new GlsAnchorDataEntity( serverInstancePriority);
	}
}
