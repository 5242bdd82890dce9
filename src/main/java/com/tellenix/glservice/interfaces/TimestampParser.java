/*
 * Builds an optional Timestamp for a named partition from a JSON event-fields object.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;

import java.net.URISyntaxException;
import java.util.Optional;

import org.json.JSONObject;

public interface TimestampParser {

    /**
     * Construct timestamp for target partition
     * @param eventFields JSON event fields object
     * @param partitionName target partition
     * @return timestamp, if any
     */
    public Optional<Timestamp> parseTimestamp(JSONObject eventFields, String partitionName) throws FlxException;

    /**
     * Declares URISyntaxException as well as FlxException, so a failed check can surface as either
     * and callers must handle both.
     */
    void validate() throws FlxException, URISyntaxException;
}
