package com.tellenix.glservice.endpoints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Lets a call through only for a caller allowed to send capability requests.
 * Checked by the bean {@code preAuthorizer},
 * {@link com.tellenix.glservice.PreAuthorizer#hasPermission}, against ROLE_CAPABILITY.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreAuthorize("@preAuthorizer.hasPermission(T(com.tellenix.glservice.types.UserRole).ROLE_CAPABILITY)")
public @interface CapabilityRequestAuthorize {
}
