package com.tellenix.lm.bs.service;

/**
 * The log the library writes to; the provider hands one out per category. Messages are
 * {@link java.text.MessageFormat} patterns filled in with the arguments.
 */
public interface Logger {

    void error(String message, Object... messageArgs);

    void error(Throwable t, String message, Object... messageArgs);

    void info(String message, Object... messageArgs);

    void info(Throwable t, String message, Object... messageArgs);

    void warn(String message, Object... messageArgs);

    void warn(Throwable t, String message, Object... messageArgs);
}
