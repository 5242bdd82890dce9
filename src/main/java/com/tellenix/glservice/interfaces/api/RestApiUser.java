package com.tellenix.glservice.interfaces.api;

import javax.servlet.http.HttpServletRequest;

/**
 * The Interface RestApiUser.
 */
public interface RestApiUser {

	/**
	 * Returns the effective role for the passed user.
	 */
	public String getEffectiveRole(final HttpServletRequest request, final String requestPath, boolean isDevModeEnabled);
}
