/*
 * Declares one operation taking a query and a mutable flag, returning text.
 */
package com.tellenix.glservice.db;

import org.apache.commons.lang3.mutable.MutableBoolean;

public interface DbErrorThrowing {
    String throwDbError(final String query, final MutableBoolean forceRequiresRetry) throws Exception;
}
