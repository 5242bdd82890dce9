/*
 * Builds one back-office response for a fixed hostid. Each setter stores its value and returns
 * this, so calls can be chained, and build copies the current state into a new
 * GlsBackOfficeResponseEntity. Without setters, the server instance and response are null,
 * confirmation is false, and the update time is when the builder was constructed. build can be
 * called more than once, and each call yields a separate entity.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * 
 *         Builder of GlsBackOfficeResponse objects for a given hostid
 *
 */
class GlsBackOfficeResponseBuilderBeanImplementation$GlsBackOfficeResponseBuilderImplementation
		implements GlsBackOfficeResponseBuilder {

	private final GlsHostid hostid;
	private GlsServerInstance serverInstance;
	private boolean confirmationNeeded = false;
	private byte[] response = null;
	/**
	 * Defaults to construction time in epoch milliseconds, not build time, unless setUpdateTime
	 * overrides it.
	 */
	private long updateTime = System.currentTimeMillis();

	public GlsBackOfficeResponseBuilderBeanImplementation$GlsBackOfficeResponseBuilderImplementation(
			final GlsHostid hostid) {
		this.hostid = hostid;
	}

	@Override
	public GlsBackOfficeResponseBuilder setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
		return this;
	}

	@Override
	public GlsBackOfficeResponseBuilder setResponse(final byte[] response) {
		this.response = response;
		return this;
	}

	@Override
	public GlsBackOfficeResponse build() {
		GlsBackOfficeResponseEntity result = new GlsBackOfficeResponseEntity();
		result.setUpdateTime(updateTime);
		result.setHostid(hostid);
		result.setResponse(response);
		result.setInstance(serverInstance);
		result.setConfirmationNeeded(confirmationNeeded);
		return result;
	}

	@Override
	public GlsBackOfficeResponseBuilder setServerInstance(final GlsServerInstance serverInstance) {
		this.serverInstance = serverInstance;
		return this;
	}

	@Override
	public GlsBackOfficeResponseBuilder setConfirmationNeeded(final boolean confirmationNeeded) {
		this.confirmationNeeded = confirmationNeeded;
		return this;
	}

}
