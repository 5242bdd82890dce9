package com.tellenix.glservice.interfaces.persistence;

/**
 * Bean that hands out builders of new server instances, each with a newly generated instance id.
 */
public interface GlsServerInstanceBuilderBean
{
    GlsServerInstanceBuilder createBuilder();
}
