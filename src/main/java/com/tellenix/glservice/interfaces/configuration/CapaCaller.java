package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * The single persistent GLS instance of a locally deployed server, as the
 * request handlers, role mappers and status report see it: its id, its
 * persistent reference, and an immediate registration with the master server.
 * Served by {@link SingleInstanceConfig}.
 */
public interface CapaCaller {

	/**
	 * Retrieves single instance id.
	 *
	 * @return the single instance id
	 */
	public String getSingleInstanceId();

	/**
	 * Retrieves persistent instance reference.
	 *
	 * @return the single instance
	 */
	public GlsServerInstance getSingleInstance();

	/**
	 * Register immediately, ignoring stored credentials.
	 */
	public void callHomeImmediate();
}
