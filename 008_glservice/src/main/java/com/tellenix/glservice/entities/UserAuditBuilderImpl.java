package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsUserAudit;
import com.tellenix.glservice.interfaces.persistence.GlsUserAuditBuilderBase;

class UserAuditBuilderImpl extends GlsUserAuditBuilderBase
{

	@Override
	public GlsUserAudit build()
	{
		GlsUserAuditEntity auditEntity = new GlsUserAuditEntity();
		auditEntity.setInstance( instance);
		auditEntity.setUser( user);
		auditEntity.setPassword( password);
		auditEntity.setUserExpiry( userExpiry);
		auditEntity.setEnabled( enabled);
		auditEntity.setTenantId( tenantId);
		auditEntity.setUserId( userId);
		auditEntity.setCreatedBy( createdBy);
		auditEntity.setCreatedDate( createdDate);
		auditEntity.setModifiedBy( modifiedBy);
		auditEntity.setLastModifiedDate( lastModifiedDate);
		auditEntity.setOperationType( operationType);

		return auditEntity;
	}

}
