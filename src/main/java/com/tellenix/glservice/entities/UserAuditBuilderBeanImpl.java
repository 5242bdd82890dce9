/*
 * Hands out a new, empty user-audit builder on each call, to be filled and then built into a
 * GlsUserAuditEntity.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUserAuditBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUserAuditBuilderBean;

public class UserAuditBuilderBeanImpl implements GlsUserAuditBuilderBean {

	@Override
	public GlsUserAuditBuilder createBuilder() {
		return new UserAuditBuilderImpl();
	}
}
