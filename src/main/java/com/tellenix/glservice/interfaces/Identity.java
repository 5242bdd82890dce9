/*
 * Four string attributes identifying something: its id, name, version and kind.
 */
package com.tellenix.glservice.interfaces;

public interface Identity {
	public String getId();
	public String getName();
	public String getVersion();
	public String getKind();

}
