/*
 * Adapts the configuration library's Logger interface to an SLF4J logger named by category. Each
 * method formats the message with MessageFormat before passing it on, and the Throwable overloads
 * hand the exception to SLF4J for its stack trace.
 */
package com.tellenix.glservice.bs;

import com.tellenix.lm.bs.service.Logger;

import java.text.MessageFormat;

import org.slf4j.LoggerFactory;

public class Slf4jLoggerAdapter implements Logger {
    private final org.slf4j.Logger delegate;

    public Slf4jLoggerAdapter(String category) {
        delegate = LoggerFactory.getLogger(category);
    }

    @Override
    public void error(String message, Object... messageArgs) {
        // MessageFormat takes {0}-style placeholders and treats a single quote as a quoting mark,
        // so literal quotes in message must be doubled.
        delegate.error(MessageFormat.format(message, messageArgs));
    }

    @Override
    public void error(Throwable t, String message, Object... messageArgs) {
        delegate.error(MessageFormat.format(message, messageArgs), t);
    }

    @Override
    public void info(String message, Object... messageArgs) {
        delegate.info(MessageFormat.format(message, messageArgs));
    }

    @Override
    public void info(Throwable t, String message, Object... messageArgs) {
        delegate.info(MessageFormat.format(message, messageArgs), t);
    }

    @Override
    public void warn(String message, Object... messageArgs) {
        delegate.warn(MessageFormat.format(message, messageArgs));
    }

    @Override
    public void warn(Throwable t, String message, Object... messageArgs) {
        delegate.warn(MessageFormat.format(message, messageArgs), t);
    }
}
