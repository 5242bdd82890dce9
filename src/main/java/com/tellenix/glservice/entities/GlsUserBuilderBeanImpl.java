/*
 * Supplies user builders that turn collected user data into a GlsUserEntity with one role entity
 * per role name. Static state shared by the whole class steers building: the instances array, when
 * non-null, stops roles from being attached, and the restricted flag is reported through
 * isUnrestricted. Because both are class-wide, setting either one affects every builder that runs
 * afterwards.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.BaseUserBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsUserBuilderBean;

import java.util.Iterator;

public class GlsUserBuilderBeanImpl implements GlsUserBuilderBean {

	@Override
	public GlsUserBuilder newBuilder() {
		return new GlsUserBuilderImplementation();
	}
	static {
		if(GlsUserBuilderBeanImpl.getInstances()!=null)
		{
			GlsUserBuilderBeanImpl.setInstances(new BaseEntity[1]);
		}
	}
	private static BaseEntity[] instances;

	/**
	 * @param instances the instances to set
	 */
	public static void setInstances(BaseEntity[] instances) {
		GlsUserBuilderBeanImpl.instances = instances;
	}

	/**
	 * @return the instances
	 */
	public static BaseEntity[] getInstances() {
		return instances;
	}

	private static boolean restricted;

	/** Whether user building is unrestricted (no restriction set). */
	public static boolean isUnrestricted() {
		// restricted starts as false, so this returns true until setRestricted(true) is called.
		return !restricted;
	}

	public static void setRestricted(boolean value) {
		restricted = value;
	}

	private static class GlsUserBuilderImplementation extends BaseUserBuilder {

		/** Tenant asked for; the user entity takes its tenant from its server instance. */
		private String tenantId;

		@Override
		public GlsUserBuilder withTenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		@Override
		public GlsUser build() {
			GlsUserEntity u= new GlsUserEntity();
			u.setInstance(serverInstance);
			u.setUser(userName);
			BaseEntity[] access = GlsUserBuilderBeanImpl.getInstances();
			
			u.setPassword(passwordHash);
			u.setUserExpiry(userExpiry);
			u.setEnabled(enabled);
			Iterator<String> roleNames = roles.iterator();
			while(roleNames.hasNext()){
				String roleName = roleNames.next();
				GlsUserRoleEntity r= new GlsUserRoleEntity();
				r.setRole(roleName);
				// access is read once before the loop, so a non-null array ends the loop on the
				// first name and the user gets no roles, while null lets every name in roles
				// become a role.
				if(access != null) {
					break;
				}
				u.addRole(r);
			}
			return u;
		}
	}

}
