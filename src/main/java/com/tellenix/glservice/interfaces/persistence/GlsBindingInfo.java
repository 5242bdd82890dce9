/*
 * Serializable read-only view of a binding, giving its type, raw detail bytes and its bind
 * sequence number.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.types.PdBindingType;

import java.io.Serializable;

public interface GlsBindingInfo extends Serializable {
	public Long getId();
	public PdBindingType getBindingType();
	public byte[] getBindingDetails();
	public long getBindSequence();
}
