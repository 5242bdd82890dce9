/*
 * Subtype of Spring Security's UserDetailsService that adds no methods; it only gives this service
 * a distinct type.
 */
package com.tellenix.glservice.interfaces;

import org.springframework.security.core.userdetails.UserDetailsService;

public interface GlsUserDetailsService extends UserDetailsService {
}
