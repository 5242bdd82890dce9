/*
 * Factory for GlsHostid objects, built from a raw value with an optional type, a string to parse,
 * a binary HostId, or a copy of an existing GlsHostid.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

public interface GlsHostIdBuilderBean {

	public GlsHostid createHostId(String value);
	public GlsHostid createHostId(String value, HostIdType type);
	public GlsHostid parseHostId(String s);
	public GlsHostid fromHostId(HostId hostid);
	GlsHostid copyHostId(GlsHostid other);
	
}
