package com.tellenix.glservice.interfaces.configuration;

/**
 * The service's logging set-up: applies the configured thresholds and appenders
 * once the application context is up.
 */
public interface LoggingConfiguration {

	/**
	 * Applies the configured logging threshold and appenders.
	 */
	public void initializeLogging();
}
