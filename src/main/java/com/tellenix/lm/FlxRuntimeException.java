/*
 * Provides the unchecked counterpart of FlxException, for code that cannot declare a checked
 * exception. It handles the key and arguments through Resources the same way, formats the message
 * again on each getLocalizedMessage call, and exposes the key through FlxExceptionCommon. It has
 * no retriable flag.
 */
package com.tellenix.lm;

import com.tellenix.lm.resources.Resources;

public class FlxRuntimeException extends RuntimeException implements FlxExceptionCommon {

    private String key;
    private Object[] arguments;

    public FlxRuntimeException(String key) {
        this((Throwable) null, key);
    }

    public FlxRuntimeException(String key, Object... arguments) {
        this((Throwable) null, key, arguments);
    }

    public FlxRuntimeException(Throwable cause, String key) {
        super(Resources.getString(key), cause);
        this.key = key;
    }

    public FlxRuntimeException(Throwable cause, String key, Object... arguments) {
        super(formatMessage(key, arguments), cause);
        this.key = key;
        this.arguments = arguments;
    }

    /**
     * Copies the cause, key and arguments from the given exception and leaves that exception out
     * of the new cause chain.
     */
    public FlxRuntimeException(FlxRuntimeException cause) {
        this(cause.getCause(), cause.key, cause.arguments);
    }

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

    private static String formatMessage(String key, Object... arguments) {
        return Resources.format(key, arguments);
    }

}
