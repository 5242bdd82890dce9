package com.tellenix.glservice.asc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the trusted storage payload.
 */
public class PayloadCompressor {

    /**
     * @param payload the payload
     * @return the payload, gzip-compressed
     */
    public byte[] compress(byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(payload);
        }
        return out.toByteArray();
    }
}
