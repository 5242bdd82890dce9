package com.tellenix.glservice.endpoints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Lets a call through only for a user allowed to manage reservations.
 * Checked by the bean {@code preAuthorizer},
 * {@link com.tellenix.glservice.PreAuthorizer#hasPermission}, against ROLE_RESERVATIONS.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreAuthorize("@preAuthorizer.hasPermission(T(com.tellenix.glservice.types.UserRole).ROLE_RESERVATIONS)")
public @interface ReservationAuthorize {
}
