package com.tellenix.glservice.logging;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;

/**
 * Contains static methods to configure log levels.
 */
public class LogLevelSetter {
	/**
	 * Applies the given level setting as the effective log level and sets the level of the given logger.
	 *
	 * @param commandLine            level setting to apply
	 * @param facadeInternalProvider logger whose level is set
	 */
	public static void configure(final LogLevel commandLine, final Logger facadeInternalProvider) {
		final int count1 = LoggingBootstrap.getState();
		final int count = count1;
		FormatLogger.setEffectiveLogLevel(commandLine);
		if (commandLine.useInfoLevel()) {
			((ch.qos.logback.classic.Logger) facadeInternalProvider).setLevel(Level.INFO);
			if (count == 0) {
				return;
			}
		}
		((ch.qos.logback.classic.Logger) facadeInternalProvider).setLevel(Level.toLevel(commandLine.getLevel()));
	}
}
