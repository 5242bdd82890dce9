package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.configuration.VersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.springframework.boot.info.BuildProperties;

/**
 * Version facts of the running service: its version and detailed version from the
 * specification and implementation versions in the manifest of the service's jar,
 * and its build time from the Spring Boot build information the build writes.
 * A fact the packaging does not carry is null.
 */
public class VersionInfoImpl implements VersionInfo {

	private static final String BUILD_INFO = "META-INF/build-info.properties";
	private static final String BUILD_PREFIX = "build.";

	private final Package servicePackage = VersionInfoImpl.class.getPackage();

	@Override
	public String getVersion() {
		return servicePackage == null ? null : servicePackage.getSpecificationVersion();
	}

	@Override
	public String getVersionDetail() {
		return servicePackage == null ? null : servicePackage.getImplementationVersion();
	}

	@Override
	public Date getBuildTime() {
		BuildProperties build = readBuildProperties();
		return build == null || build.getTime() == null ? null : Date.from(build.getTime());
	}

	private static BuildProperties readBuildProperties() {
		ClassLoader loader = VersionInfoImpl.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(BUILD_INFO)) {
			if (in == null) {
				return null;
			}
			Properties raw = new Properties();
			raw.load(in);
			Properties entries = new Properties();
			for (String name : raw.stringPropertyNames()) {
				if (name.startsWith(BUILD_PREFIX)) {
					entries.setProperty(name.substring(BUILD_PREFIX.length()), raw.getProperty(name));
				}
			}
			return new BuildProperties(entries);
		} catch (IOException e) {
			return null;
		}
	}
}
