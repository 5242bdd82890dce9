package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;

import java.io.IOException;

/**
 * Reads the big-endian values of the binary message format.
 */
public interface PropertyReader {

    long readLong() throws IOException, FlxException;

    int readInt() throws IOException, FlxException;

    int readShort() throws IOException, FlxException;

    int readByte() throws IOException, FlxException;

    byte[] readBytes(int byteCount) throws IOException, FlxException;

    String readString(int byteCount, String encoding) throws IOException, FlxException;

    String readString(String encoding) throws IOException, FlxException;
}
