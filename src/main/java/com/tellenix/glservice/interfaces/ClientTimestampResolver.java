/*
 * Derives an optional Timestamp from a ClientContext, in parallel with TimestampResolver, which
 * reads a ClientSession.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.ClientContext;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;

import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Client request timestamp resolver interface.
 */
public interface ClientTimestampResolver {

    /**
     * Resolve a timestamp from the supplied context.
     *
     * @param context client context
     * @return timestamp, if any
     */
    Optional<Timestamp> resolveTimestamp(ClientContext context) throws FlxException;

    /**
     * Declares URISyntaxException besides FlxException, so callers of this check must handle both
     * kinds of failure.
     */
    void validate() throws FlxException, URISyntaxException;
}
