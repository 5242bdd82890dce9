/*
 * Row of one H2 database session, written to JSON under the names given: how long it has run, its
 * current statement, whether it holds uncommitted work, its state and the id of the session
 * blocking it.
 */
package com.tellenix.glservice.interfaces.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface H2_Sessions {
	@JsonProperty(value = "id")
	public int getId();
	@JsonProperty(value = "sessionDuration")
	public long getSessionDuration();
	@JsonProperty(value = "statement")
	public String getStatement();
	@JsonProperty(value = "containsUncommitted")
	public Boolean getContainsUncommitted();
	@JsonProperty(value = "state")
	public String getState();
	@JsonProperty(value = "blockerId")
	public int getBlockerId();
}
