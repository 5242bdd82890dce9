/*
 * Collects the fields of a back-office response through chained with-methods and turns them into a
 * new GlsBackOfficeResponseEntity on each build. Every field except the host id has a default and
 * can be overwritten any number of times; the last call wins.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

class BackOfficeResponseBuilderImpl implements GlsBackOfficeResponseBuilder
{

	/**
	 * The only field fixed at construction, and every response this builder produces carries it.
	 */
	private final GlsHostid hostId;
	private long updateTime;
	private byte[] response;
	private GlsServerInstance serverInstance;
	private boolean confirmationNeeded;

	public BackOfficeResponseBuilderImpl(GlsHostid hostId) {
		super();

		// Defaults are no confirmation, no response bytes and no server instance. The update time
		// is the moment the builder was created, so a caller that never calls withUpdateTime gets
		// that time, not zero.
		confirmationNeeded = false;
		response = null;
		updateTime = System.currentTimeMillis();

		this.hostId = hostId;
	}

	@Override
	public GlsBackOfficeResponseBuilder withUpdateTime(long updateTime) {
		this.updateTime = updateTime;
		return this;
	}

	@Override
	public GlsBackOfficeResponseBuilder withResponse(byte[] response) {
		// Keeps the caller's array itself, so changes made to it before build show up in the built
		// response.
		this.response = response;
		return this;
	}

	@Override
	public GlsBackOfficeResponse build() {
		GlsBackOfficeResponseEntity backOfficeResponse = new GlsBackOfficeResponseEntity();
		backOfficeResponse.setUpdateTime( updateTime);
		backOfficeResponse.setHostid( hostId);
		backOfficeResponse.setResponse( response);
		backOfficeResponse.setInstance( serverInstance);
		backOfficeResponse.setConfirmationNeeded( confirmationNeeded);

		return backOfficeResponse;
	}

	@Override
	public GlsBackOfficeResponseBuilder withInstance(GlsServerInstance serverInstance) {
		this.serverInstance = serverInstance;
		return this;
	}

	@Override
	public GlsBackOfficeResponseBuilder withConfirmationNeeded(boolean confirmationNeeded) {
		this.confirmationNeeded = confirmationNeeded;
		return this;
	}
}
