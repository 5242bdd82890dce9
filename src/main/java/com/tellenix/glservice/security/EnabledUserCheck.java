/*
 * Declares one check that reports whether any enabled user exists.
 */
package com.tellenix.glservice.security;

public interface EnabledUserCheck {

	boolean hasEnabledUser();

}
