/*
 * Hands out back-office response builders, each bound to the given host id, which then becomes the
 * host id of every response that builder produces.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

public class BackOfficeResponseBuilderBeanImpl implements GlsBackOfficeResponseBuilderBean
{

	@Override
	public GlsBackOfficeResponseBuilder createBuilder(GlsHostid hostid) {
		return new BackOfficeResponseBuilderImpl( hostid);
	}
}
