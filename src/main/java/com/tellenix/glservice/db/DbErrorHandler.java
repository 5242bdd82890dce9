/*
 * Contract for reporting a database error message, with a mutable flag passed alongside.
 */
package com.tellenix.glservice.db;

import org.apache.commons.lang3.mutable.MutableBoolean;

public interface DbErrorHandler {
    String throwDbError(String msg, MutableBoolean isNewErr) throws Exception;
}
