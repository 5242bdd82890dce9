package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.lm.binary.HostId;

import java.util.Optional;

/**
 * Where the server keeps its trusted storage and which host ids it may use:
 * the part of the {@link ServiceConfiguration} that the database backup and the
 * active host id service read.
 */
public interface TrustedStorageConfig {

	/**
	 * Gets the trusted storage path.
	 *
	 * @return the trusted storage path
	 */
	public String getTrustedStoragePath();

	/**
	 * Optional configured host id.
	 *
	 * @return the configured host id
	 */
	public Optional<HostId> getConfiguredHostId();

	/**
	 * Hostid, set by the license server test
	 * 
	 * @return optional of hostid
	 */
	public Optional<HostId> getOverrideTestServerHostId();

	/**
	 * Server host type property.
	 *
	 * @return the server host types
	 */
	public String getServerHostTypes();
}
