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
	public HostId getPrimaryHostId(GlsServerInstance sInstance);
	
	/**
	 * All the ids, owned by the instance.
	 *
	 * @param sInstance the instance
	 * @return the list
	 */
	public List<HostId> listHostIds(GlsServerInstance sInstance);

	/**
	 * Allowed ids.
	 *
	 * @param sInstance GLS instance
	 * @return instance-specific hostids
	 */
	public Map<String, String> getAllowedHostIds(GlsServerInstance sInstance);

	/**
	 * Verifies if host id is configured for given instance.
	 *
	 * @param sInstance the instance
	 * @return true, if successful
	 */
	public boolean isHostIdConfigured(GlsServerInstance sInstance);
}
