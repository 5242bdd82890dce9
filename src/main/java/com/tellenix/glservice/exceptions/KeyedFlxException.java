/*
 * Constructors forward the key, and any format arguments, unchanged to FlxException; the class
 * adds no state or behaviour of its own.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.lm.FlxException;

/**
 * License exception that takes resource key
 *
 */
public class KeyedFlxException extends FlxException {

	private static final long serialVersionUID = 671684712420275504L;

	public KeyedFlxException(String key) {
		super(key);
	}

	public KeyedFlxException(String key, Object... arguments) {
		super(key, arguments);
	}
}
