package com.tellenix.lm.binary;

import java.io.ByteArrayOutputStream;

/**
 * Writes the binary message format into a byte array.
 */
public class ByteWriter extends PropertyWriterAdapter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Override
    protected void writeRawByte(int value) {
        out.write(value);
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }
}
