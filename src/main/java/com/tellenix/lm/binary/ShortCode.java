package com.tellenix.lm.binary;

import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;

import java.io.IOException;

/**
 * Base of the short code messages ({@link ShortCodeRequest}, {@link ShortCodeResponse}): a
 * compact byte layout written to {@link #output} and read from {@link #input}.
 * <p>
 * A subclass reads and writes its own header, which carries {@link #commonFlag} and
 * {@link #lowBitFlag}, and its own fields, and calls the shared parts here in the same order
 * on both sides: numbers ({@link #readNumber()}), then the common fields and then the trailing
 * fields.
 * <ul>
 * <li>A number is unsigned, seven bits a byte, least significant group first, the top bit set on
 * every byte but the last (the scheme of {@link VarIntCodec}); it holds the 32 bits of an
 * int.</li>
 * <li>The common fields are present only when {@link #commonFlag} is set, the trailing fields
 * only when {@link #lowBitFlag} is set. Each is a number giving a byte count (at most
 * {@value #MAX_FIELDS_LENGTH}), then that many bytes. This class keeps the bytes it reads, so a
 * short code read and written again keeps them.</li>
 * </ul>
 */
public abstract class ShortCode {

    /** Largest byte count of the common or trailing fields. */
    private static final int MAX_FIELDS_LENGTH = 0xFFFF;

    /** Bytes of a number: 5 x 7 bits hold 32. */
    private static final int MAX_NUMBER_BYTES = 5;

    /**
     * Source of {@link #readFrom()}.
     */
    protected PropertyReader input;

    /**
     * Target of {@link #writeTo()}.
     */
    protected PropertyWriter output;

    /**
     * Set when the short code carries the common fields.
     */
    protected boolean commonFlag;

    /**
     * Set when the short code carries the trailing fields; the low bit of the header.
     */
    protected boolean lowBitFlag;

    /*
     * Common fields as read, written again by writeCommonFields.
     */
    private byte[] commonFields = new byte[0];

    /*
     * Trailing fields as read, written again by writeTrailingFields.
     */
    private byte[] trailingFields = new byte[0];

    /**
     * Reads this short code from {@link #input}.
     *
     * @throws FlxException the input is no valid short code
     * @throws IOException  low level IO error
     */
    protected abstract void readFrom() throws FlxException, IOException;

    /**
     * Writes this short code to {@link #output}.
     *
     * @throws FlxException the short code can't be written as it is
     * @throws IOException  low level IO error
     */
    protected abstract void writeTo() throws FlxException, IOException;

    /**
     * Reads a number.
     *
     * @return the number
     * @throws FlxException the number takes more than 32 bits
     * @throws IOException  low level IO error
     */
    protected int readNumber() throws IOException, FlxException {
        long value = 0;
        for (int i = 0; i < MAX_NUMBER_BYTES; i++) {
            int b = input.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                if (value > 0xFFFFFFFFL) {
                    throw new FlxException(Errors.SHORT_CODE_BAD_INPUT);
                }
                return (int) value;
            }
        }
        throw new FlxException(Errors.SHORT_CODE_BAD_INPUT);
    }

    /**
     * Writes a number: the 32 bits of the int, unsigned, so a negative int takes five bytes.
     *
     * @param value the number
     * @throws IOException low level IO error
     */
    protected void writeNumber(int value) throws IOException {
        long rest = value & 0xFFFFFFFFL;
        while (rest > 0x7F) {
            output.writeByte((int) (rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        output.writeByte((int) rest);
    }

    /**
     * Reads the common fields when {@link #commonFlag} is set.
     *
     * @throws FlxException bad byte count
     * @throws IOException  low level IO error
     */
    protected void readCommonFields() throws FlxException, IOException {
        commonFields = commonFlag ? readFields() : new byte[0];
    }

    /**
     * Writes the common fields when {@link #commonFlag} is set.
     *
     * @throws IOException low level IO error
     */
    protected void writeCommonFields() throws IOException {
        if (commonFlag) {
            writeFields(commonFields);
        }
    }

    /**
     * Reads the trailing fields when {@link #lowBitFlag} is set.
     *
     * @throws FlxException bad byte count
     * @throws IOException  low level IO error
     */
    protected void readTrailingFields() throws FlxException, IOException {
        trailingFields = lowBitFlag ? readFields() : new byte[0];
    }

    /**
     * Writes the trailing fields when {@link #lowBitFlag} is set.
     *
     * @throws IOException low level IO error
     */
    protected void writeTrailingFields() throws IOException {
        if (lowBitFlag) {
            writeFields(trailingFields);
        }
    }

    // Support methods

    /**
     * Reads a byte count and that many bytes.
     */
    private byte[] readFields() throws FlxException, IOException {
        int length = readNumber();
        if (length < 0 || length > MAX_FIELDS_LENGTH) {
            throw new FlxException(Errors.SHORT_CODE_BAD_VALUE_LENGTH, length);
        }
        return input.readBytes(length);
    }

    /**
     * Writes the byte count and the bytes.
     */
    private void writeFields(byte[] fields) throws IOException {
        writeNumber(fields.length);
        output.writeBytes(fields);
    }
}
