/*
 * Provides a checked exception whose text comes from a resource key and optional format arguments,
 * looked up through Resources, and which keeps the key so callers can react to it in code. Calls
 * with arguments go through Resources.format, while calls with only a key use Resources.getString
 * for the stored message. Every later getLocalizedMessage call formats the text again from the
 * key. A retriable flag, false by default, can be set by whoever throws or handles the exception.
 */
package com.tellenix.lm;

import com.tellenix.lm.resources.Resources;

public class FlxException extends Exception implements FlxExceptionCommon {

    private String key;
    private Object[] arguments;
    private boolean retriable;

    public FlxException(String key) {
        this((Throwable) null, key);
    }

    public FlxException(String key, Object... arguments) {
        this((Throwable) null, key, arguments);
    }

    /**
     * Key-only path: arguments stays null, and the message stored in Throwable comes from
     * Resources.getString, not from format.
     */
    public FlxException(Throwable cause, String key) {
        super(Resources.getString(key), cause);
        this.key = key;
    }

    public FlxException(Throwable cause, String key, Object... arguments) {
        super(formatMessage(key, arguments), cause);
        this.key = key;
        this.arguments = arguments;
    }

    /**
     * Builds a new exception with the given one's cause, key and arguments, so the given exception
     * itself is not in the cause chain. The retriable flag starts false whatever the source's flag
     * was.
     */
    public FlxException(FlxException cause) {
        this(cause.getCause(), cause.key, cause.arguments);
    }

    /**
     * Formats again on each call rather than returning the text stored at construction, and
     * Throwable.toString uses this method. With the key-only constructors, arguments is null here.
     */
    @Override
    public String getLocalizedMessage() {
        return formatMessage(key, arguments);
    }

    @Override
    public String getDiagnosticMessage() {
        return getLocalizedMessage() + "\nkey=" + key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    public boolean isRetriable() {
        return retriable;
    }

    public void setRetriable(boolean retriable) {
        this.retriable = retriable;
    }

    private static String formatMessage(String key, Object... arguments) {
        return Resources.format(key, arguments);
    }

}
