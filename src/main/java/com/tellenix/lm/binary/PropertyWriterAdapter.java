/*
 * Encodes big-endian fixed-width integers and byte arrays through one primitive, writeRawByte,
 * which subclasses supply. The output mirrors PropertyReaderAdapter: writeString emits the encoded
 * bytes plus a zero byte, which is what readString(String) reads up to.
 */
package com.tellenix.lm.binary;

import java.io.IOException;

/**
  * Adds convenience write methods to a PropertyWriter implementation
  */
public abstract class PropertyWriterAdapter implements PropertyWriter {
    
    protected abstract void writeRawByte(int value) throws IOException;
    
    @Override
    public void writeLong(long value) throws IOException {
        // Most significant byte first, the order readLong reassembles.
        this.writeRawByte((int)(value >> 56 & 0xff));
        this.writeRawByte((int)(value >> 48 & 0xff));
        this.writeRawByte((int)(value >> 40 & 0xff));
        this.writeRawByte((int)(value >> 32 & 0xff));
        this.writeRawByte((int)(value >> 24 & 0xff));
        this.writeRawByte((int)(value >> 16 & 0xff));
        this.writeRawByte((int)(value >> 8 & 0xff));
        this.writeRawByte((int)(value & 0xff));
    }
            
    @Override
    public void writeInt(int value) throws IOException {
        this.writeRawByte(value >> 24 & 0xff);
        this.writeRawByte(value >> 16 & 0xff);
        this.writeRawByte(value >> 8 & 0xff);
        this.writeRawByte(value & 0xff);
    }

    @Override
    public void writeShort(int value) throws IOException {
        // Only the low 16 bits are written: 0x12345 becomes 0x23 followed by 0x45.
        this.writeRawByte(value >> 8 & 0xff);
        this.writeRawByte(value & 0xff);
    }

    @Override
    public void writeByte(int value) throws IOException {
        this.writeRawByte(value & 0xff);        
    }

    /**
      * Writes raw bytes (without length prefix or termination)
      */
    @Override
    public void writeBytes(byte[] value) throws IOException {        
        for ( byte item: value ) {
            // Each byte is widened with sign extension and passed without masking, so 0xFF reaches
            // writeRawByte as -1.
            this.writeRawByte(item);
        }
    }

    @Override
    public void writeString(String value, String encoding) throws IOException {
        this.writeBytes(value.getBytes(encoding));
        // Unlike writeBytes, this appends a single zero terminator after the encoded bytes.
        this.writeRawByte(0);
    }
}
