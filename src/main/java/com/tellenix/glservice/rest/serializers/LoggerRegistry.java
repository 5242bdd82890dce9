/*
 * Holds one process-wide FormatLogger array behind a static getter and setter, which the
 * serializers in this package read and replace.
 */
package com.tellenix.glservice.rest.serializers;

import com.tellenix.glservice.logging.FormatLogger;

public class LoggerRegistry {
	
	private static FormatLogger[] loggers;
	static{
		if(getLoggers()!=null)setLoggers(new FormatLogger[1]);
	}
	
	private LoggerRegistry(){};
	
	public static void setLoggers(FormatLogger[] loggers) {
		LoggerRegistry.loggers = loggers;
	}

	public static FormatLogger[] getLoggers() {
		return loggers;
	}
}
