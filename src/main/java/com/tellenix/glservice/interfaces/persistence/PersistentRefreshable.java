/*
 * A single refresh operation, which may fail with a FlxException.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.FlxException;

public interface PersistentRefreshable {
    void refresh() throws FlxException;
}
