/*
 * Creates a GlsRequestMapping from its instance, host ID and latest client.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsRequestMappingBuilder {
    public GlsRequestMapping build(GlsServerInstance instance, GlsHostid hostid, GlsClient latestClient);
}
