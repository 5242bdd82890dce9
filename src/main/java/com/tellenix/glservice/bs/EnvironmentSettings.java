package com.tellenix.glservice.bs;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.springframework.core.env.Environment;

/**
 * A resource bundle that answers from the Spring environment, so that settings made as properties
 * (system properties, environment variables, application properties) reach the configuration service.
 */
class EnvironmentSettings extends ResourceBundle {

    private final Environment env;

    EnvironmentSettings(final Environment env) {
        this.env = env;
    }

    @Override
    protected Object handleGetObject(final String key) {
        return env.getProperty(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.emptyEnumeration();
    }
}
