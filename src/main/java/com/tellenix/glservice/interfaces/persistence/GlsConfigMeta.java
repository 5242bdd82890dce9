/*
 * Configuration metadata that redeclares the inherited id getter as returning a boxed Long.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.bs.domain.ConfigMeta;

/**
 * blueprint for configuration meta data
 */
public interface GlsConfigMeta extends ConfigMeta
{
    @Override
    public Long getId();

}
