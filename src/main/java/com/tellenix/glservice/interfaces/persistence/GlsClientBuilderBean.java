/*
 * Factory that hands out a client builder for the given host id.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsClientBuilderBean {
	  public GlsClientBuilder createClientBuilder(GlsHostid hostid);
}
