package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.types.Port;

/**
 * The listening ports of the server, as the operations bean reads them from the
 * {@link ServiceConfiguration}.
 */
public interface ConfigurationAccess {

	/**
	 * Brief server status interface http port.
	 *
	 * @return the http port
	 */
	public Port getHttpPort();

	/**
	 * Brief server status interface https port.
	 *
	 * @return the https port
	 */
	public Port getHttpsPort();
}
