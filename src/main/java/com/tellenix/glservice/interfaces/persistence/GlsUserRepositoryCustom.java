/*
 * Extra repository operations for builtin users: saving, which returns a GlsUser, and deleting.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsUserRepositoryCustom {

	GlsUser save(GlsUser user);
	void delete(GlsUser user);
	
}
