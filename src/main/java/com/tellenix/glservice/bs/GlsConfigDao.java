package com.tellenix.glservice.bs;

import com.tellenix.lm.bs.persistence.ConfigDao;

/**
 * The data access for stored configuration values that the provider ({@link GlsProviderImpl}) hands
 * to the configuration service. {@link ConfigDao} declares no operations.
 */
public class GlsConfigDao implements ConfigDao {
}
