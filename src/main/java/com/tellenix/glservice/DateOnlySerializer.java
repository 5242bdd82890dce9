package com.tellenix.glservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.conversions.DateChecks;

import java.io.IOException;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Serializes a `Date` as a date without a time: the day in UTC, such as "2025-12-31", or
 * "permanent" for the permanent date (the forms {@link DateChecks#parseDate} reads back).
 */
public class DateOnlySerializer extends JsonSerializer<Date> {

    /** The word that stands for the permanent date in text. */
    private static final String PERMANENT = "permanent";

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        if (DateChecks.isPermanentDate(value)) {
            jgen.writeString(PERMANENT);
        } else {
            jgen.writeString(value.toInstant().atZone(ZoneOffset.UTC).toLocalDate().toString());
        }
    }
}
