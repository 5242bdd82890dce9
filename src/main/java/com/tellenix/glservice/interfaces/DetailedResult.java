/*
 * Pairs a result code and message with a nested ResultDetail for more context.
 */
package com.tellenix.glservice.interfaces;

public interface DetailedResult {
    ResultDetail getDetails();
    String getCode();
    String getMessage();
}
