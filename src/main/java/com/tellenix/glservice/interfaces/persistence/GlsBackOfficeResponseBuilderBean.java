/*
 * Factory that produces a GlsBackOfficeResponseBuilder for a given server host id, so callers
 * obtain builders without naming an implementation class.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsBackOfficeResponseBuilderBean
{
    /**
     * @param serverHostId the server host id
     * @return the response builder
     */
    GlsBackOfficeResponseBuilder create(GlsHostid serverHostId);
}
