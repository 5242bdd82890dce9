/*
 * Extends ByteReader so that every buffer it fills is also fed, byte by byte, into a Checksummer
 * whose running total getSum reports.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;

import java.io.IOException;
import java.io.InputStream;

public class ChecksumReader extends ByteReader {

    private Checksummer checksummer;

    ChecksumReader(InputStream in, Checksummer sum) {
        super(in);
        this.checksummer = sum;
    }

    public int getSum() {
        return checksummer.getSum();
    }

    @Override
    protected void fillBuffer(byte[] buffer) throws IOException, FlxException {
        super.fillBuffer(buffer);
        // Bytes are summed only after the superclass has loaded the buffer; a null checksummer
        // turns summing off.
        if (checksummer != null) {
            for (byte p : buffer)
                checksummer.append(p);
        }
    }

}
