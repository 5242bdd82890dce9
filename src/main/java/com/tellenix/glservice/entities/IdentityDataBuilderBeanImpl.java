/*
 * Hands out identity-data builders already filled from the four arguments.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilderBean;

public class IdentityDataBuilderBeanImpl implements GlsIdentityDataBuilderBean
{

	@Override
	public GlsIdentityDataBuilder createBuilder(String vendor, String identity, byte[] identityCert, String cncString)
	{
		// Arguments map as follows: vendor to name, identity to publisher name, identityCert to
		// identity and cncString to script.
		return new IdentityDataBuilderImpl().withName(vendor).withPublisherName(identity).withIdentity(identityCert).withScript(cncString);
	}

}
