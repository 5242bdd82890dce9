/*
 * Named group that lists the HostReference entries it contains.
 */
package com.tellenix.glservice.interfaces;

import java.util.List;

public interface HostGroup {

	public String getName();
	public List<HostReference> getHosts();
}
