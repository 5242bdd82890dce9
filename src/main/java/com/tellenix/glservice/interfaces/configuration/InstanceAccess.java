package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

/**
 * The single persistent GLS instance of a locally deployed server, as the
 * operations bean sees it: its id and its persistent reference. Served by
 * {@link SingleInstanceConfig}.
 */
public interface InstanceAccess {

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
}
