/*
 * Builds one new GlsRequestMappingEntity per call, linking a server instance, a request host id
 * and a client, all taken from the caller with no state kept in the builder.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

public class GlsRequestMappingBuilderImpl implements GlsRequestMappingBuilder {


	@Override
	public GlsRequestMapping build(GlsServerInstance instance, GlsHostid requestHostId, GlsClient client) {
		return new GlsRequestMappingEntity( instance, requestHostId, client);
	}
}
