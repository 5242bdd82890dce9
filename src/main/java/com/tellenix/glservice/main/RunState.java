package com.tellenix.glservice.main;

/**
 * The ways the program runs once its command line is parsed.
 */
public enum RunState {
	/** in the foreground, logging to the console */
	CONSOLE,
	/** as a service whose installation is being updated */
	SERVICE_UPDATE,
	/** as a service */
	SERVICE,
	/** the command line could not be used */
	ERROR
}
