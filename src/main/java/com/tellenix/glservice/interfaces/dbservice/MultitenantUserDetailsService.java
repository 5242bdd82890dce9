package com.tellenix.glservice.interfaces.dbservice;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * The Interface MultitenantUserDetailsService
 */
public interface MultitenantUserDetailsService extends UserDetailsService {

}
