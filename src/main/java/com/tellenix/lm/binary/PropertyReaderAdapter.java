/*
 * Decodes big-endian fixed-width integers, counted byte blocks and strings on top of one
 * primitive, fillBuffer, which subclasses supply. Every method relies on fillBuffer filling the
 * entire array it is given. Counted reads above 8192 bytes are assembled chunk by chunk.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
  * Adds convenience read methods to a PropertyReader implementation
  */
public abstract class PropertyReaderAdapter implements PropertyReader {
    
    protected abstract void fillBuffer( byte[] buffer ) throws IOException, FlxException;
    
    @Override
    public long readLong() throws IOException, FlxException {
        byte[] buffer = new byte[8];
        this.fillBuffer(buffer);
        
        // Each byte is widened with sign extension and then masked, so only its 8 bits land in
        // place: bytes 00 00 00 00 00 00 01 FF give 0x01FF = 511, not a negative value.
        return ((long)buffer[0]) << 56 & 0xff00000000000000L |
               ((long)buffer[1]) << 48 & 0x00ff000000000000L |
               ((long)buffer[2]) << 40 & 0x0000ff0000000000L |
               ((long)buffer[3]) << 32 & 0x000000ff00000000L |
               ((long)buffer[4]) << 24 & 0x00000000ff000000L |
               ((long)buffer[5]) << 16 & 0x0000000000ff0000L |
               ((long)buffer[6]) << 8 & 0x000000000000ff00L |
               ((long)buffer[7]) & 0x00000000000000ffL;
    }
    
    @Override
    public int readInt() throws IOException, FlxException {
        byte[] buffer = new byte[4];
        this.fillBuffer(buffer);
        // The same masking applies here: bytes 00 00 01 2C give 300.
        return buffer[0] << 24 & 0xff000000 |
               buffer[1] << 16 & 0x00ff0000 |
               buffer[2] << 8 & 0x0000ff00 |
               buffer[3] & 0x000000ff;
    }

    @Override
    public int readShort() throws IOException, FlxException {
        byte[] buffer = new byte[2];
        this.fillBuffer(buffer);
        // The result is unsigned, from 0 to 65535, returned in an int.
        return buffer[0] << 8 & 0xff00 | 
               buffer[1] & 0xff;
    }
    
    @Override
    public int readByte() throws IOException, FlxException {
        byte[] buffer = new byte[1];
        this.fillBuffer(buffer);
        return buffer[0] & 0xff;
    }

    @Override
    public byte[] readBytes(int byteCount) throws IOException, FlxException {
        // A count of zero is allowed and yields an empty array.
        if ( byteCount < 0 ) {
            throw new IOException("Invalid byte count: " + byteCount);
        }
        return this.readCounted(byteCount);
    }

    @Override
    public String readString(int byteCount, String encoding) throws IOException, FlxException {
        if ( byteCount < 1 ) {
            throw new IOException("Invalid string byte count: " + byteCount);
        }
        byte[] buffer = this.readCounted(byteCount);
        // The count includes one trailing terminator byte, which is dropped without checking its
        // value: a count of 6 over "hello\0" gives "hello". This is why the count must be at least
        // 1.
        return new String(buffer, 0, byteCount - 1, encoding);
    }
    
    /**
      * Reads the given number of bytes, growing the result only as data arrives
      */
    private byte[] readCounted(int byteCount) throws IOException, FlxException {
        final int chunkSize = 8192;
        // Counts up to 8192 are read in one exact array. Larger counts are read in chunks, so
        // memory grows only as bytes actually arrive: for example, 20000 bytes come in as 8192,
        // 8192 and 3616.
        if ( byteCount <= chunkSize ) {
            byte[] buffer = new byte[byteCount];
            this.fillBuffer(buffer);
            return buffer;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = byteCount;
        while ( remaining > 0 ) {
            int length = Math.min(remaining, chunkSize);
            // The full-size chunk can be reused because out.write copies it. Only the short final
            // piece needs a new array of exact length, since fillBuffer fills the whole array it
            // is given.
            byte[] part = length == chunkSize ? chunk : new byte[length];
            this.fillBuffer(part);
            out.write(part, 0, length);
            remaining -= length;
        }
        return out.toByteArray();
    }
    
    /**
      * Reads a nul-terminated string
      */
    @Override
    public String readString(String encoding) throws IOException, FlxException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1];
        
        for ( ;; ) {
            this.fillBuffer(byteBuffer);
            // Stops at the first zero byte, which is consumed but not returned. There is no length
            // limit, so reading continues until a zero arrives or fillBuffer fails.
            if ( byteBuffer[0] == 0 ) {
                break;
            } else {
                out.write(byteBuffer);
            }
        }
        
        return new String( out.toByteArray(), encoding );
    }

}
