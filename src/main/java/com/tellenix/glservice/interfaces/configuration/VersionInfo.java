package com.tellenix.glservice.interfaces.configuration;

import java.util.Date;

/**
 * Version facts of the running service, as the command line prints them for its
 * version option.
 */
public interface VersionInfo {

	/**
	 * Version of the service.
	 *
	 * @return the version, or null if unknown
	 */
	public String getVersion();

	/**
	 * Detailed version of the service build.
	 *
	 * @return the detailed version, or null if unknown
	 */
	public String getVersionDetail();

	/**
	 * Time the service was built.
	 *
	 * @return the build time, or null if unknown
	 */
	public Date getBuildTime();
}
