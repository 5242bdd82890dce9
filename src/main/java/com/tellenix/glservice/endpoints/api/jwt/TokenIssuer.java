package com.tellenix.glservice.endpoints.api.jwt;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;

import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Interface to create user tokens and set them on a request.
 */
public interface TokenIssuer {
    /**
     * Creates a {@link TokenPair token pair} for <code>instance</code> according to an issue and expiry time and
     * the user details.
     *
     * @param instance the {@link GlsServerInstance} to which the token will belong.
     * @param user the {@link UserDetails} of the token's user.
     * @param expires the expiration time.
     * @param created the time when the token was issued.
     * @return the newly created token pair {@link TokenPair}.
     * @throws FlxException when the token cannot be created.
     */
    @Nonnull
    TokenPair create(
        final GlsServerInstance instance,
        @Nonnull UserDetails user,
        @Nonnull Date expires,
        @Nonnull Date created
    ) throws FlxException;

    /**
     * Sets the token cookies.
     * @param request the HttpServletRequest.
     * @param instance the GLS instance.
     * @param jwtToken the JWT token, may be null.
     * @param xsrfToken the XSRF token, may be null.
     * @throws FlxException when the cookies cannot be set.
     */
    void setTokenCookies(HttpServletRequest request, GlsServerInstance instance, @CheckForNull String jwtToken, @CheckForNull String xsrfToken)
        throws FlxException;
}
