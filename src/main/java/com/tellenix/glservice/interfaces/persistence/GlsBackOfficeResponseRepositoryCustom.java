/*
 * Custom repository operations that save or delete back-office responses; save returns the stored
 * instance.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsBackOfficeResponseRepositoryCustom {

	  public GlsBackOfficeResponse save(GlsBackOfficeResponse usage);
	  
	  public void delete(GlsBackOfficeResponse usage);



}
