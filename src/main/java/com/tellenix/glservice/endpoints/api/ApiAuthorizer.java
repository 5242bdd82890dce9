package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.jwt.TokenIssuer;
import com.tellenix.glservice.endpoints.api.jwt.TokenPair;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.exceptions.RequestThrottledException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.security.AttemptTracker;
import com.tellenix.lm.FlxException;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Base of the authorize endpoints: checks a user's name and password and issues a JSON Web Token
 * for the server instance (or, without an instance, a global token).
 */
public class ApiAuthorizer extends ApiBase
{
	/** Token lifetime, in seconds, when the request asks for none. */
	protected static final int DEFAULT_EXPIRY_SECONDS = 3600;

	/** Query parameters the authorize endpoints accept. */
	protected final QueryParamFilter apiSettings = QueryParamFilter.createUnpaginated();

	protected AuthenticationManager authenticationManager;
	protected TokenIssuer tokenIssuer;

	protected AttemptTracker attemptTracker;

	@Autowired
	public void setAuthenticationManager(final AuthenticationManager authManager)
	{
		this.authenticationManager = authManager;
	}

	@Autowired
	public void setAttemptTracker(final AttemptTracker tracker)
	{
		this.attemptTracker = tracker;
	}

	@Autowired
	public void setTokenIssuer(final TokenIssuer issuer)
	{
		this.tokenIssuer = issuer;
	}

	/**
	 * Authenticates the user and issues a token.
	 *
	 * @param request servlet request (its user details are attached by the caller)
	 * @param response servlet response
	 * @param instance the server instance, or null for a global token
	 * @param user user name
	 * @param password password
	 * @param expirySeconds token lifetime in seconds, 0 for the default
	 * @return the token and its expiry
	 * @throws FlxException if the token cannot be created
	 * @throws org.springframework.security.core.AuthenticationException if the credentials are refused
	 *             (the failure is counted by the attempt tracker)
	 * @throws RequestThrottledException if the user's failed attempts reached the tracker's limit
	 */
	protected RestApiAuthorizeCommon$Token authenticate(final HttpServletRequest request, final HttpServletResponse response,
			final GlsServerInstance instance, final String user, final String password, final int expirySeconds) throws FlxException
	{
		if (attemptTracker.isBlocked(instance, user))
		{
			throw new RequestThrottledException();
		}
		final Authentication auth;
		try
		{
			auth = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(user, password));
		}
		catch (final AuthenticationException e)
		{
			attemptTracker.recordAttempt(instance, user);
			throw e;
		}
		attemptTracker.reset(instance, user);
		final Date created = new Date();
		final Date expires = new Date(created.getTime() + 1000L * (expirySeconds > 0 ? expirySeconds : DEFAULT_EXPIRY_SECONDS));
		final TokenPair pair = tokenIssuer.create(instance, (UserDetails) auth.getPrincipal(), expires, created);
		return new RestApiAuthorizeCommon$Token(pair.getJwtToken(), expires);
	}
}
