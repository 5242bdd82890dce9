/*
 * Supplies response builders: create returns a new builder bound to the given hostid, so each
 * response starts from the builder's defaults and no state is shared between calls.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

/**
 * 
 *         Implementation of bean providing facilities to create
 *         GlsBackOfficeResponse objects
 *
 */
public class GlsBackOfficeResponseBuilderBeanImplementation implements GlsBackOfficeResponseBuilderBean {

	@Override
	public GlsBackOfficeResponseBuilder create(final GlsHostid hostid) {
		return new GlsBackOfficeResponseBuilderBeanImplementation$GlsBackOfficeResponseBuilderImplementation(hostid);
	}

}
