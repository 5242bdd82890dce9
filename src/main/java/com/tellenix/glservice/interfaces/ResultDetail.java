/*
 * Four text fields describing a result, nested inside DetailedResult and FlaggedGroup.
 */
package com.tellenix.glservice.interfaces;

public interface ResultDetail {
    String getCode();
    String getMessage();
    String getSource();
    String getDetail();
}
