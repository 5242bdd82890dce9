/*
 * Base callback pair: onReset takes no data, and onMessage takes a string key with an
 * EventPayload.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.EventPayload;

public interface Listener {

	public void onReset();

	public void onMessage(String key, EventPayload payload);
}
