package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The JSON handling of the message library's {@link com.tellenix.lm.binary.Timestamp}, which
 * carries no Jackson annotations of its own: registering {@link MixIn} for it on a mapper makes
 * timestamps written by {@link TimestampSerializer}.
 */
public final class JsonTimestamp {

    private JsonTimestamp() {
    }

    /**
     * Jackson mix-in for {@code Timestamp}.
     */
    @JsonSerialize(using = TimestampSerializer.class)
    public abstract static class MixIn {
    }
}
