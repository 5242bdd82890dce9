/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package com.tellenix.glservice.interfaces.dbservice;

public interface PersistedConfiguration {
}
