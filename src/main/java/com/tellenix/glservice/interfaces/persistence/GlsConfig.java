/*
 * Configuration entry that redeclares the inherited id getter as returning a boxed Long.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.bs.ConfigEntry;

/**
 * blueprint for configuration entries
 */
public interface GlsConfig extends ConfigEntry
{
    @Override
    public Long getId();

}
