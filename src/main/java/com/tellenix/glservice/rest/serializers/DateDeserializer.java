package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.tellenix.glservice.conversions.DateChecks;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a date as {@link DateSerializer} writes it: a day, a day and time, or the permanent
 * date; see {@link DateChecks#parseDate(String)}.
 */
public class DateDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        try {
            return DateChecks.parseDate(p.getValueAsString());
        } catch (IllegalArgumentException e) {
            throw new JsonMappingException(p, e.getLocalizedMessage(), e);
        }
    }
}
