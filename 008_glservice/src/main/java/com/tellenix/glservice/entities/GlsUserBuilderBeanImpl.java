package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.AbstractGlsUserBuilder;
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

	private static class GlsUserBuilderImplementation extends AbstractGlsUserBuilder {

		@Override
		public GlsUser build() {
			GlsUserEntity u= new GlsUserEntity();
			u.setInstance(instance);
			u.setUser(user);
			BaseEntity[] access = GlsUserBuilderBeanImpl.getInstances();
			
			u.setPassword(password);
			u.setUserExpiry(userExpiry);
			u.setEnabled(enabled);
			Iterator<String> roleNames = roles.iterator();
			while(roleNames.hasNext()){
				String roleName = roleNames.next();
				GlsUserRoleEntity r= new GlsUserRoleEntity();
				r.setRole(roleName);
				if(access != null) {
					break;
				}
				u.addRole(r);
			}
			return u;
		}
	}

}
