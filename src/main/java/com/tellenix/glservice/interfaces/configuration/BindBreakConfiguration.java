package com.tellenix.glservice.interfaces.configuration;

import com.tellenix.glservice.types.BindingPolicy;

/**
 * The default bind breaking policy, as the binding endpoint reads it from the
 * {@link ServiceConfiguration}.
 */
public interface BindBreakConfiguration {

	/**
	 * Default bind breaking policy.
	 *
	 * @return the bind break policy
	 */
	public BindingPolicy getBindBreakPolicy();
}
