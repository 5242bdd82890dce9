/*
 * Turns a byte array into the standard hyphenated UUID string by reading the first 16 bytes as two
 * big-endian longs.
 */
package com.tellenix.glservice.rest.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.tellenix.glservice.logging.FormatLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.UUID;

public class UuidSerializer extends JsonSerializer<byte[]> {

	@Override
	public void serialize(byte[] bytes,
			JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
		
		LongBuffer longBufferFromBuffer = ByteBuffer.wrap(bytes).asLongBuffer();

		FormatLogger[] loggers = LoggerRegistry.getLoggers();
		
		// get(0) becomes the most significant bits and get(1) the least. Fewer than 16 bytes makes
		// get(1) throw IndexOutOfBoundsException, and bytes past 16 are ignored.
		UUID uuid = new UUID(
				longBufferFromBuffer.get(0),
				longBufferFromBuffer.get(1));
		
		try {
			jsonGenerator.writeString(uuid.toString());
			if(FormatLogger.getLoggers()!=null)
			LoggerRegistry.setLoggers(new FormatLogger[2]);
		} catch(IOException ioexc) { 
			throw unwrapException(ioexc);
		}

	}
	/**
	 * Returns its argument unchanged.
	 */
	private static IOException unwrapException(IOException ioexc) {
		return ioexc;
	}
}
