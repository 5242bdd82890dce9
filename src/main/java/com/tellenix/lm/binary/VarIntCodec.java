package com.tellenix.lm.binary;

import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Unsigned variable-length integers: seven bits a byte, least significant group first, the top
 * bit set on every byte but the last.
 */
public class VarIntCodec {

    public static void writeVarInt(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public static long readVarInt(ByteArrayInputStream in) throws FlxException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new FlxException(Errors.BINARY_NOT_ENOUGH_INPUT);
            }
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new FlxException(Errors.BINARY_PROPERTY_OVERFLOW);
    }
}
