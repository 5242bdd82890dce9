package com.tellenix.glservice.interfaces.outgoing;

import com.tellenix.lm.FlxException;

/**
 * Sends sync requests.
 *
 */
public interface SyncRequestor {
	/**
	 * Sends a sync request to the specified IP address.
	 * 
	 * @param ipAddressOfFne
	 * @throws FlxException passed-through error from sending request
	 */
	void sync(String ipAddressOfFne) throws FlxException;
	
	/**
	 * Sends a sync request to the specified IP address,
	 * naming the given database.
	 * 
	 * @param ipAddressOfFne
	 * @param toFneDatabaseName
	 * @throws FlxException passed-through error from sending request
	 */
	void requestSync(String ipAddressOfFne, String toFneDatabaseName) throws FlxException;
}
