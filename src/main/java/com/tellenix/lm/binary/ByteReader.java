package com.tellenix.lm.binary;

import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary message format from a stream. Running out of input is the library's
 * {@link Errors#BINARY_NOT_ENOUGH_INPUT} error.
 */
public class ByteReader extends PropertyReaderAdapter {

    private final InputStream in;

    public ByteReader(InputStream in) {
        this.in = in;
    }

    @Override
    protected void fillBuffer(byte[] buffer) throws IOException, FlxException {
        int offset = 0;
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new FlxException(Errors.BINARY_NOT_ENOUGH_INPUT);
            }
            offset += count;
        }
    }
}
