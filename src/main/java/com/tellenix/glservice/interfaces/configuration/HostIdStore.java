package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * The Interface HostIdStore provides basic functionality
 * for configured host ids.
 */
public interface HostIdStore {
	
	/**
	 * Sets persistent store data source.
	 *
	 * @param dataSource the new data source
	 */
	public void setDataSource(DataSource dataSource);

	/**
	 * Returns the single configured host id.
	 *
	 * @return the host id
	 */
	public Optional<HostId> findConfiguredHostId();

	/**
	 * Returns collection containing all allowed host ids.
	 *
	 * @return the list
	 */
	public List<HostId> listHostIds();

	/**
	 * Verifies if host id is configured.
	 *
	 * @param value the value
	 * @param sharedhostidtype the host id type
	 * @return true, if permitted
	 */
	public boolean isHostIdAllowed(String value, SharedConstants.HostIdType sharedhostidtype);
	
	/**
	 * Verifies if host id is known and permitted, return false otherwise.
	 *
	 * @param value the value
	 * @param sharedhostidtype the host id type
	 * @return true, if permitted
	 */
	public boolean isHostIdPermitted(String value, SharedConstants.HostIdType sharedhostidtype);
}
