package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * Access to the single persistent GLS instance of a locally deployed server,
 * as the sync trigger and the server instance host id see it. Served by
 * {@link SingleInstanceConfig}.
 */
public interface ServerInstanceConfiguration {

	/**
	 * Retrieves persistent instance reference.
	 *
	 * @return the single instance
	 */
	public GlsServerInstance getSingleInstance();
}
