/*
 * Writes the JSON level field, putting the marker name in place of the level when FormatLogger
 * counts the event's marker as a category marker; every other event gets the standard level
 * output.
 */
package com.tellenix.glservice.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import net.logstash.logback.composite.JsonWritingUtils;
import net.logstash.logback.composite.loggingevent.LogLevelJsonProvider;

import org.slf4j.Marker;

public class CategoryLevelJsonProvider extends LogLevelJsonProvider {
    @Override
    public void writeTo(JsonGenerator generator, ILoggingEvent event) throws IOException {
        Marker marker = event.getMarker();
        // A null marker skips the category check.
        if (marker != null && FormatLogger.isCategoryMarker(marker)) {
            JsonWritingUtils.writeStringField(generator, getFieldName(), marker.getName());
        } else {
            super.writeTo(generator, event);
        }
    }
}
