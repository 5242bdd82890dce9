package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.types.CheckoutScript;

/**
 * The configuration values every deployment of the service offers: where and how
 * it logs, and the checkout script applied to an instance's requests. Implemented
 * by the database backed configuration and, through {@link SyncConfig}, by the
 * locally deployed service configuration.
 */
public interface GlsConfiguration {

	/**
	 * Retrieve custom logging directory.
	 *
	 * @return log files destination directory
	 */
	public String getLoggingDirectory();

	/**
	 * Logging level.
	 *
	 * @return log level threshold
	 */
	public LogLevel getLoggingThreshold();

	/**
	 * Graylog destination host.
	 *
	 * @return graylog destination host
	 */
	public String getGraylogHost();

	/**
	 * Graylog logging level.
	 *
	 * @return log level threshold
	 */
	public LogLevel getGraylogThreshold();

	/**
	 * Returns checkout command for given instance.
	 *
	 * @param si instance
	 * @return customized checkout, or null when none is configured
	 */
	public CheckoutScript getCheckoutScript(GlsServerInstance si);
}
