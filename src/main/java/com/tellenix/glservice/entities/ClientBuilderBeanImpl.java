/*
 * Hands out client builders, giving each new ClientBuilderImpl the request host id it starts from.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsClientBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsClientBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

public class ClientBuilderBeanImpl implements GlsClientBuilderBean {

	@Override
	public GlsClientBuilder createBuilder(GlsHostid requestHostId) {
		return new ClientBuilderImpl( requestHostId);
	}

}
