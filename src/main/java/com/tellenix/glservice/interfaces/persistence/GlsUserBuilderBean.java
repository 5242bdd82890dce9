/*
 * Hands out the GlsUserBuilder through which builtin users are built.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsUserBuilderBean {

	public GlsUserBuilder newBuilder();
}
