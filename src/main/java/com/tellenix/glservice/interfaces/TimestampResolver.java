package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ClientSession;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;

import java.util.Optional;

/**
 * Timestamp resolver interface.
 */
public interface TimestampResolver {

    /**
     * Resolve a timestamp from the session.
     *
     * @param context session context
     * @return resolved timestamp, if any
     */
    Optional<Timestamp> resolveTimestamp(ClientSession context) throws FlxException;
}
