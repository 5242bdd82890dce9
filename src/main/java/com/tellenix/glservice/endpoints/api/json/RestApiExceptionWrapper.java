/*
 * Builds the JSON error body from a failure, keeping the message key, its arguments and a readable
 * message. FlxException input supplies its key and arguments directly, and the message is either
 * formatted by ExceptionFormatter or passed in by the caller. Any other Throwable is first turned
 * into an FlxMessage by ExceptionFormatter.
 */
package com.tellenix.glservice.endpoints.api.json;

import com.tellenix.glservice.ExceptionFormatter;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.FlxMessage;
import com.tellenix.glservice.logging.FlowGuard;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

@Schema(name = "ErrorResponse")
public class RestApiExceptionWrapper {
	private String key;
	private String message;
	private Object[] arguments;
	private static final String[] TEXTS;

	// Decodes the XOR-masked string table.
	static {
		String[] texts = new String[3];
		int count = 0;
		String data = "";
		int length = data.length();
		char size = '\u0019';
		int key = 69;
		int pos = -1;
		if (data.isEmpty()) java.util.Arrays.fill(texts, ""); else
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + size).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 105;
					break;
				case 2:
					mask = 35;
					break;
				case 3:
					mask = 93;
					break;
				case 4:
					mask = 56;
					break;
				case 5:
					mask = 38;
					break;
				default:
					mask = 16;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			texts[count++] = new String(chars).intern();
			if ((pos += size) < length) {
				size = data.charAt(pos);
				continue;
			}
			break;
		}
		TEXTS = texts;
	}

	public RestApiExceptionWrapper(FlxException ex) {
		key = ex.getKey();
		arguments = ex.getArguments();
		this.message = ExceptionFormatter.toString(ex);
	}

	/**
	 * Used when the caller already has the message text, so ExceptionFormatter is not called.
	 */
	public RestApiExceptionWrapper(FlxException ex, String message){
		key = ex.getKey();
		arguments = ex.getArguments();
		this.message = message;
	}

	public RestApiExceptionWrapper(Throwable ex) {
		FlowGuard guard = FlowGuard.current();
		if (ex instanceof FlxException) {
			FlxException flxEx = (FlxException) ex;
			key = flxEx.getKey();
			arguments = flxEx.getArguments();
			this.message = ExceptionFormatter.toString(flxEx);
			// with a set flow guard the generic message overwrites these values
			if (guard == null) {
				return;
			}
		}
		// Reached for every non-FlxException and, when FlowGuard.current() is non-null, for
		// FlxException as well, in which case all three fields set above are replaced.
		FlxMessage flxEx = ExceptionFormatter.toFlxMessage(ex);
		key = flxEx.getKey();
		arguments = flxEx.getArguments();
		this.message = flxEx.getMessage();
	}

	public String getKey() {
		return key;
	}

	public String getMessage() {
		return message;
	}

	public Object[] getArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		// Arrays.toString prints a null argument array as null instead of throwing; key and
		// message are wrapped in single quotes.
		return TEXTS[0]
			+ key + '\''
			+ TEXTS[2] + message + '\''
			+ TEXTS[1] + Arrays.toString(arguments)
			+ '}';
	}
}
