package com.tellenix.glservice.interfaces.configuration;

/**
 * The id of the single persistent GLS instance of a locally deployed server, as the
 * status endpoint sees it. Served by {@link SingleInstanceConfig}.
 */
public interface ServerInstanceConfig {

	/**
	 * Retrieves single instance id.
	 *
	 * @return the single instance id
	 */
	public String getSingleInstanceId();
}
