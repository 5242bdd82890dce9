/*
 * Associates a single name with a list of string values.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface NameValues {
    String getName();
    List<String> getValues();
}
