/*
 * Describes a host by its HostStatus, its HostIdentifier and its host name.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.types.HostStatus;

public interface HostDescriptor {

	public HostStatus getStatus();
	public HostIdentifier getHostId();
	public String getHostName();
}
