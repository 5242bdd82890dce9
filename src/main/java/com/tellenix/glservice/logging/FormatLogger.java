package com.tellenix.glservice.logging;

import java.text.MessageFormat;
import java.util.function.Supplier;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * The service's logger: an SLF4J logger with the service's message categories and with message
 * formatting.
 * <p>
 * The plain methods ({@link #debug(String, Object...)}, {@link #info(String, Object...)}, ...) pass
 * their message and arguments to SLF4J as they are, so {@code {}} placeholders and a trailing
 * exception work as in SLF4J. The {@code fmt...} methods format their message with
 * {@link MessageFormat} ({@code {0}}, {@code {1}}, ...) and only when the level is enabled; their
 * {@link Supplier} forms build the message only then.
 * <p>
 * LICENSING and POLICY are message categories between INFO and DEBUG. Logback writes them at its INFO
 * level with a marker of the category's name ({@link #isCategoryMarker(Marker)}), and they pass when
 * the threshold set by {@link #setEffectiveLogLevel(LogLevel)} lets them. FATAL messages are written at
 * ERROR with a FATAL marker. Licensing messages written while {@link LoggingControl} holds back a
 * transaction's messages are written when that transaction completes.
 */
public class FormatLogger {
    private static final Marker LICENSING_MARKER = MarkerFactory.getDetachedMarker(LogLevel.LICENSING.name());
    private static final Marker POLICY_MARKER = MarkerFactory.getDetachedMarker(LogLevel.POLICY.name());
    private static final Marker FATAL_MARKER = MarkerFactory.getDetachedMarker(LogLevel.FATAL.name());

    private static volatile LogLevel effectiveLogLevel = LogLevel.INFO;

    private static FormatLogger[] loggers;
    private static FormatLogger[] guardState;

    private final Logger logger;

    private FormatLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * @param type class whose name the logger takes
     * @return a logger for the class
     */
    public static FormatLogger getLogger(Class<?> type) {
        return new FormatLogger(LoggerFactory.getLogger(type));
    }

    /**
     * Sets the threshold that decides whether LICENSING and POLICY messages are written.
     *
     * @param level the threshold
     */
    public static void setEffectiveLogLevel(LogLevel level) {
        effectiveLogLevel = level;
    }

    /**
     * @param marker marker of a logging event
     * @return whether the marker names the category (LICENSING, POLICY, FATAL) of a message
     */
    public static boolean isCategoryMarker(Marker marker) {
        return LICENSING_MARKER.equals(marker) || POLICY_MARKER.equals(marker) || FATAL_MARKER.equals(marker);
    }

    /**
     * Turns a text into a {@link MessageFormat} pattern that keeps the text's apostrophes.
     *
     * @param text message text with {@code {n}} placeholders
     * @return the pattern
     */
    public static String toKey(String text) {
        return text.replace("'", "''");
    }

    /** An absent pattern (a hidden message) logs as it is. */
    private static String format(String pattern, Object... args) {
        return pattern == null ? null : MessageFormat.format(pattern, args);
    }

    public static void setLoggers(FormatLogger[] newLoggers) {
        loggers = newLoggers;
    }

    public static FormatLogger[] getLoggers() {
        return loggers;
    }

    /**
     * @return the loggers set by {@link #setLoggers(FormatLogger[])}, null if none are
     */
    public static FormatLogger[] areAnyEnabled() {
        return loggers;
    }

    public static void setGuardState(FormatLogger[] state) {
        guardState = state;
    }

    public static FormatLogger[] getGuardState() {
        return guardState;
    }

    private static boolean passes(LogLevel category) {
        LogLevel threshold = effectiveLogLevel;
        return threshold != null && threshold.getValue() <= category.getValue();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    private boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    private boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    private boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    public boolean isLicensingEnabled() {
        return passes(LogLevel.LICENSING) && logger.isInfoEnabled(LICENSING_MARKER);
    }

    public boolean isPolicyEnabled() {
        return passes(LogLevel.POLICY) && logger.isInfoEnabled(POLICY_MARKER);
    }

    public void trace(String message, Object... args) {
        logger.trace(message, args);
    }

    public void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    public void fatal(String message, Object... args) {
        logger.error(FATAL_MARKER, message, args);
    }

    public void licensing(String message, Object... args) {
        if (isLicensingEnabled()) {
            writeLicensing(() -> logger.info(LICENSING_MARKER, message, args));
        }
    }

    public void policy(String message, Object... args) {
        if (isPolicyEnabled()) {
            logger.info(POLICY_MARKER, message, args);
        }
    }

    /**
     * Writes a LICENSING message followed by a named value; JSON output also gets the value as a field
     * of that name.
     *
     * @param message message text
     * @param name    name of the value
     * @param value   the value
     */
    public void structLicensing(String message, String name, Object value) {
        if (isLicensingEnabled()) {
            Object field = StructuredArguments.keyValue(name, value);
            writeLicensing(() -> logger.info(LICENSING_MARKER, "{} {}", message, field));
        }
    }

    /**
     * Writes a message at the given level.
     *
     * @param level   level of the message
     * @param message the message
     */
    public void log(LogLevel level, String message) {
        switch (level) {
            case FATAL:
                fatal(message);
                break;
            case ERROR:
                error(message);
                break;
            case WARN:
                warn(message);
                break;
            case INFO:
                info(message);
                break;
            case LICENSING:
                licensing(message);
                break;
            case POLICY:
                policy(message);
                break;
            case DEBUG:
                debug(message);
                break;
            default:
                trace(message);
                break;
        }
    }

    public void fmtTrace(String pattern, Object... args) {
        if (isTraceEnabled()) {
            logger.trace(format(pattern, args));
        }
    }

    public void fmtTrace(Supplier<String> message) {
        if (isTraceEnabled()) {
            logger.trace(message.get());
        }
    }

    public void fmtDebug(String pattern, Object... args) {
        if (isDebugEnabled()) {
            logger.debug(format(pattern, args));
        }
    }

    public void fmtDebug(Supplier<String> message) {
        if (isDebugEnabled()) {
            logger.debug(message.get());
        }
    }

    public void fmtInfo(String pattern, Object... args) {
        if (isInfoEnabled()) {
            logger.info(format(pattern, args));
        }
    }

    public void fmtInfo(Supplier<String> message) {
        if (isInfoEnabled()) {
            logger.info(message.get());
        }
    }

    public void fmtWarn(String pattern, Object... args) {
        if (isWarnEnabled()) {
            logger.warn(format(pattern, args));
        }
    }

    public void fmtWarn(Supplier<String> message) {
        if (isWarnEnabled()) {
            logger.warn(message.get());
        }
    }

    public void fmtError(String pattern, Object... args) {
        if (isErrorEnabled()) {
            logger.error(format(pattern, args));
        }
    }

    public void fmtError(Supplier<String> message) {
        if (isErrorEnabled()) {
            logger.error(message.get());
        }
    }

    public void fmtLicensing(String pattern, Object... args) {
        if (isLicensingEnabled()) {
            String message = format(pattern, args);
            writeLicensing(() -> logger.info(LICENSING_MARKER, message));
        }
    }

    public void fmtLicensing(Supplier<String> message) {
        if (isLicensingEnabled()) {
            String text = message.get();
            writeLicensing(() -> logger.info(LICENSING_MARKER, text));
        }
    }

    public void fmtPolicy(String pattern, Object... args) {
        if (isPolicyEnabled()) {
            logger.info(POLICY_MARKER, format(pattern, args));
        }
    }

    public void fmtPolicy(Supplier<String> message) {
        if (isPolicyEnabled()) {
            logger.info(POLICY_MARKER, message.get());
        }
    }

    private static void writeLicensing(Runnable record) {
        if (!LoggingControl.holdBack(record)) {
            record.run();
        }
    }
}
