/*
 * Custom repository operations to save or delete a configuration set; save returns the stored set.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsConfigSetRepositoryCustom {
	public GlsConfigSet save(GlsConfigSet configSet) ;
	public void delete(GlsConfigSet configSet);
}
