/*
 * Produces GlsHostIdImplementation values from a value and type, a bare string, text to parse, a
 * binary HostId or another GlsHostid. Every route except fromText ends in the two-argument
 * createHostId.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

import java.util.Objects;

public class HostIdBuilderBeanImpl implements GlsHostIdBuilderBean {

	@Override
	public GlsHostid createHostId(String hostIdValue, HostIdType hostIdType) {

		return new GlsHostIdImplementation( hostIdValue, hostIdType);
	}

	@Override
	public GlsHostid createHostId( String v) {
		// A bare value is taken as a host id of type STRING.
		return createHostId( v, HostIdType.STRING);
	}

	@Override
	public GlsHostid fromText( String value) {
		return GlsHostIdImplementation.parse( value);
	}

	@Override
	public GlsHostid fromHostId(HostId request) {
		// A null argument fails at once with NullPointerException before any getter is called, and
		// copyHostId does the same.
		Objects.requireNonNull( request);
		return createHostId( request.getValue(), request.getType());
	}

	@Override
	public GlsHostid copyHostId(GlsHostid hostId) {
		Objects.requireNonNull( hostId);
		return createHostId( hostId.getHostidValue(), hostId.getHostidType());
	}
}
