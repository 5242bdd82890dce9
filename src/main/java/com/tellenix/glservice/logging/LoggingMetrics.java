package com.tellenix.glservice.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.tellenix.glservice.Metrics;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * Counts the events the service logs, one counter a level ({@code logging.events.error},
 * {@code logging.events.warn}, ...).
 */
public final class LoggingMetrics {
    private static final String APPENDER_NAME = "logging-metrics";
    private static final String COUNTER_PREFIX = "logging.events.";

    private LoggingMetrics() {
    }

    /**
     * Attaches to the root logger an appender that counts each event in the counter of its level;
     * an appender attached by an earlier call is replaced.
     *
     * @param metricsUtil the service's metrics
     */
    public static void register(Metrics metricsUtil) {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> previous = root.getAppender(APPENDER_NAME);
        if (previous != null) {
            root.detachAppender(previous);
            previous.stop();
        }
        UnsynchronizedAppenderBase<ILoggingEvent> counting = new UnsynchronizedAppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                String level = event.getLevel().toString().toLowerCase(Locale.ENGLISH);
                metricsUtil.counter(COUNTER_PREFIX + level, new String[0]).increment();
            }
        };
        counting.setName(APPENDER_NAME);
        counting.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        counting.start();
        root.addAppender(counting);
    }
}
