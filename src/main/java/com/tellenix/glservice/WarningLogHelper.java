package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogLevel;

import java.text.MessageFormat;

public class WarningLogHelper {
	
	private static final FormatLogger logger = FormatLogger.getLogger(WarningLogHelper.class);
	
	/**
	 * Log a message at the named level, combining text and arguments.
	 * @param levelName Name of the log level; WARN is used if it cannot be resolved
	 * @param message Message to log
	 * @param args Arguments for message
	 */
	public static void logAtLevel(String levelName, String message, Object[] args) {
		LogLevel level = LogLevel.fromName(levelName, LogLevel.WARN);
		logger.log(level, MessageFormat.format(message, args));
	}

}
