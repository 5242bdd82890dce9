package com.tellenix.glservice.logging;

import biz.paluch.logging.gelf.logback.GelfLogbackAppender;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.AppenderAttachable;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Where the running logback configuration sends the log, with the threshold that goes with it.
 */
public enum LoggingBackend {
    /** Files or the console: the configured threshold applies. */
    FILE(LogLevel.INFO),
    /** A Graylog server: everything down to DEBUG is sent and the Graylog threshold filters it. */
    GELF(LogLevel.DEBUG);

    private final LogLevel setting;

    LoggingBackend(LogLevel setting) {
        this.setting = setting;
    }

    /**
     * @return the threshold that goes with the backend
     */
    public LogLevel getSetting() {
        return setting;
    }

    /**
     * @return GELF if the root logger sends to a GELF appender, directly or through an appender
     *         that forwards to others; FILE otherwise
     */
    public static LoggingBackend current() {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        return sendsToGelf(root.iteratorForAppenders()) ? GELF : FILE;
    }

    @SuppressWarnings("unchecked")
    private static boolean sendsToGelf(Iterator<Appender<ILoggingEvent>> appenders) {
        while (appenders.hasNext()) {
            Appender<ILoggingEvent> appender = appenders.next();
            if (appender instanceof GelfLogbackAppender) {
                return true;
            }
            if (appender instanceof AppenderAttachable
                    && sendsToGelf(((AppenderAttachable<ILoggingEvent>) appender).iteratorForAppenders())) {
                return true;
            }
        }
        return false;
    }
}
