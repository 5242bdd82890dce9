/*
 * Configuration set that redeclares the inherited id getter as returning a boxed Long.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.bs.domain.ConfigSet;

/**
 * blueprint for a configuration set
 */
public interface GlsConfigSet extends ConfigSet
{
    @Override
    public Long getId();
}
