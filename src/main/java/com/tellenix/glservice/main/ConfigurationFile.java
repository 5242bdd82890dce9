package com.tellenix.glservice.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Base of the start's configuration files: a properties file read once.
 */
public abstract class ConfigurationFile {

	protected Properties configurationProperties(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			props.load(in);
		}
		return props;
	}

	protected String property(Properties props, String name, String defaultValue) {
		String value = props.getProperty(name);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}
