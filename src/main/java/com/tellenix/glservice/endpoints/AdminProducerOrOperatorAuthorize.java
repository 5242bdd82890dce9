package com.tellenix.glservice.endpoints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Lets a call through only for an administrator, a producer or an operator.
 * Checked by the bean {@code preAuthorizer},
 * {@link com.tellenix.glservice.PreAuthorizer#hasPermission}, against ROLE_ADMIN, ROLE_PRODUCER, ROLE_OPERATOR.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreAuthorize("@preAuthorizer.hasPermission(T(com.tellenix.glservice.types.UserRole).ROLE_ADMIN, T(com.tellenix.glservice.types.UserRole).ROLE_PRODUCER, T(com.tellenix.glservice.types.UserRole).ROLE_OPERATOR)")
public @interface AdminProducerOrOperatorAuthorize {
}
