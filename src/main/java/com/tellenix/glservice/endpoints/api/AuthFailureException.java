/*
 * Spring Security authentication exception that carries only a message, for reporting why
 * authentication failed.
 */
package com.tellenix.glservice.endpoints.api;

import org.springframework.security.core.AuthenticationException;

public class AuthFailureException extends AuthenticationException
{
	private static final long serialVersionUID = -3849416950367233854L;

	public AuthFailureException(final String message)
	{
        super(message);
    }

}
