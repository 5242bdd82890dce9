/*
 * Common accessors that let callers treat checked and unchecked keyed exceptions alike.
 */
package com.tellenix.lm;

public interface FlxExceptionCommon {
    public String getDiagnosticMessage();
    public String getKey();
    public Object[] getArguments();
}
