/*
 * Row of one in-doubt transaction reported by the H2 database, written to JSON as transaction and
 * state.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface H2_InDoubt {
	@JsonProperty(value = "transaction")
	public String getTransaction();
	@JsonProperty(value = "state")
	public String getState();
}
