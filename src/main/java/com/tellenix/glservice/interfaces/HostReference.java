/*
 * Refers to a host through its HostIdentifier and attaches a label string.
 */
package com.tellenix.glservice.interfaces;

public interface HostReference {

	public HostIdentifier getHostId();
	public String getLabel();
}
