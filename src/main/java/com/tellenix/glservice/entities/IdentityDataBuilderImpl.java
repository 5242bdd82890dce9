/*
 * Collects a name, publisher name, identity bytes and script, all null until set, and passes them
 * to a new GlsIdentityDataEntity on build.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilder;

import java.util.Arrays;

class IdentityDataBuilderImpl implements GlsIdentityDataBuilder
{

	private String name;
	private String publisherName;
	private byte[] identity;
	private String script;

	public IdentityDataBuilderImpl() {
		name = null;
		publisherName = null;
		identity = null;
		script = null;
	}

	@Override
	public GlsIdentityDataBuilder withName(String entityName) {
		name = entityName;
		return this;
	}

	@Override
	public GlsIdentityDataBuilder withPublisherName(String publisherName) {
		this.publisherName = publisherName;
		return this;
	}

	@Override
	public GlsIdentityDataBuilder withIdentity(byte[] identityCert) {
		boolean initialized = UserBuilderBeanImpl.isInitialized();
		if( identityCert != null) {
			// Stores a copy of the array, so later changes to the caller's array cannot reach the
			// built entity.
			identity = Arrays.copyOf( identityCert, identityCert.length);
			if( !initialized) {
				return this;
			}
		} else {
			// A null certificate clears any identity set earlier, so build then passes null.
			identity = null;
		}
		return this;
	}

	@Override
	public GlsIdentityDataBuilder withScript(String glsScript) {
		script = glsScript;
		return this;
	}

	@Override
	public GlsIdentityData build() {
		return  new GlsIdentityDataEntity( name, publisherName, identity, script);
	}
}
