/*
 * Fluent builder for a builtin user: each with call sets one field, withRole takes a role by name,
 * and build() yields the GlsUser.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.Date;

public interface GlsUserBuilder {
	GlsUserBuilder withInstance(GlsServerInstance instance);

	GlsUserBuilder withUser(String user);
	
	GlsUserBuilder withPassword(String password);
	
	GlsUserBuilder withEnabled(boolean enabled);

	GlsUserBuilder withUserExpiry(Date userExpiry);
	
	GlsUserBuilder withTenantId(String tenantId);

	GlsUserBuilder withRole(String role);

	GlsUser build();
}
