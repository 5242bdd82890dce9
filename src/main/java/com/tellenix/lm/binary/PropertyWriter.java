package com.tellenix.lm.binary;

import java.io.IOException;

/**
 * Writes the big-endian values of the binary message format.
 */
public interface PropertyWriter {

    void writeLong(long value) throws IOException;

    void writeInt(int value) throws IOException;

    void writeShort(int value) throws IOException;

    void writeByte(int value) throws IOException;

    void writeBytes(byte[] value) throws IOException;

    void writeString(String value, String encoding) throws IOException;
}
