/*
 * Maps ConnectionErrorType constants to codes 1 to 4 by ordinal. The array is sized to every
 * constant, so any constant not assigned here reads 0.
 */
package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.ConnectionErrorType;

class StatusCodeMap {
	
	static final int[] ordinalMap;

    static {
		ordinalMap = new int[ConnectionErrorType.values().length];
		// Each assignment is wrapped so that a constant missing from the enum at run time raises
		// NoSuchFieldError and is skipped, leaving its slot at 0.
		try {
			ordinalMap[ConnectionErrorType.NOCONNECTION.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinalMap[ConnectionErrorType.HTTP_ERROR_RESPONSE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinalMap[ConnectionErrorType.UNKNOWN_ERROR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinalMap[ConnectionErrorType.IO_ERROR.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

	}
}
