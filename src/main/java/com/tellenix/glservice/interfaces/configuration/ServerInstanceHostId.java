package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Map;

/**
 * The Interface ServerInstanceHostId.
 */
public interface ServerInstanceHostId {
	
	/**
	 * Primary id.
	 *
	 * @param sInstance the instance
	 * @return the host id
	 */
	public HostId getHostId(GlsServerInstance sInstance);
	
	/**
	 * All the ids, owned by the instance.
	 *
	 * @param sInstance the instance
	 * @return the list
	 */
	public List<HostId> getHostIds(GlsServerInstance sInstance);

	/**
	 * URL variables of the instance.
	 *
	 * @param sInstance GLS instance
	 * @return instance-specific URL variables
	 */
	public Map<String, String> getUrlVariables(GlsServerInstance sInstance);

	/**
	 * Verifies if host id is available for given instance.
	 *
	 * @param sInstance the instance
	 * @return true, if successful
	 */
	public boolean isHostIdAvailable(GlsServerInstance sInstance);
}
