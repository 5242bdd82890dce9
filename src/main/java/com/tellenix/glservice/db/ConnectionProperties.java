package com.tellenix.glservice.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings that go into the parameter part of an H2 connection URL, in the order they were set.
 */
public class ConnectionProperties {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public void setProperty(final String key, final String value) {
        properties.put(key, value);
    }

    /**
     * @return the settings as {@code KEY=VALUE} pairs separated by {@code ;}, as an H2 URL takes them
     */
    public String toParameterString() {
        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
