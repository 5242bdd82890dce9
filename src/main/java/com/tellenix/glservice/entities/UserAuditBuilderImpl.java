/*
 * Copies the user-audit fields held by BaseUserAuditBuilder into a new GlsUserAuditEntity, one
 * entity per build call.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUserAudit;
import com.tellenix.glservice.interfaces.persistence.BaseUserAuditBuilder;

class UserAuditBuilderImpl extends BaseUserAuditBuilder
{

	@Override
	public GlsUserAudit build()
	{
		GlsUserAuditEntity auditEntity = new GlsUserAuditEntity();
		auditEntity.setInstance( serverInstance);
		auditEntity.setUser( userName);
		// Field and setter names differ here: passwordHash goes to setPassword, userName to
		// setUser and userRecord to setUserId.
		auditEntity.setPassword( passwordHash);
		auditEntity.setUserExpiry( userExpiry);
		auditEntity.setEnabled( enabled);
		auditEntity.setTenantId( tenantId);
		auditEntity.setUserId( userRecord);
		auditEntity.setCreatedBy( createdBy);
		auditEntity.setCreatedDate( createdDate);
		auditEntity.setModifiedBy( modifiedBy);
		auditEntity.setLastModifiedDate( lastModifiedDate);
		auditEntity.setOperationType( operationType);

		return auditEntity;
	}

}
