/*
 * Creates anchor data: createAnchorData returns a new GlsAnchorDataEntity holding the given
 * sequence number, typed as the GlsAnchorData interface.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorDataBuilderBean;

/**
 *         Implementation of builder of AnchorData objects
 *
 */
public class GlsAnchorDataBuilderBeanImpl implements GlsAnchorDataBuilderBean {

	@Override
	public GlsAnchorData createAnchorData(int seqNum) {
		return new GlsAnchorDataEntity(seqNum);
	}

}
