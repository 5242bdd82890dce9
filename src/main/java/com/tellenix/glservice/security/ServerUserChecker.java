/*
 * Answers the enabled-user check by asking the injected CapaCaller for its single server instance
 * and scanning that instance's users.
 */
package com.tellenix.glservice.security;

import com.tellenix.glservice.interfaces.configuration.CapaCaller;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;

import org.springframework.beans.factory.annotation.Autowired;

public class ServerUserChecker implements EnabledUserCheck {
	@Autowired
	private CapaCaller serverInstance;

	@Override
	public boolean hasEnabledUser() {
		boolean defaultLoginStatus = false;
		// If this array is non-null, the first user's enabled flag alone decides the result;
		// otherwise any enabled user gives true.
		String[] content = SecurityConfigurationBean$ConfigSource.getStrings();
		final GlsServerInstance user = serverInstance.getSingleInstance();
		for(GlsUser u : user.getUsers()) {
			boolean temp = u.isEnabled();
			if(content != null) {
				return temp;
			} else if(temp){
				return true;
			}
			if(content != null) {
				break;
			}
		}
		// Returned when the user list is empty or no user is enabled.
		return defaultLoginStatus;
	}
}
