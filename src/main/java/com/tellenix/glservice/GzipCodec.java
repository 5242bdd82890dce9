/*
 * Converts between a string and GZIP-compressed bytes held in memory. compress encodes the text as
 * UTF-8 and gzips it. decompress reads the gzip stream in 1024-byte blocks into a buffer and
 * decodes the result as UTF-8.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCodec {
    public static byte[] compress(String json) throws IOException {
    	String[] ints = HostIdUrlCodec.getSharedStrings();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(json.getBytes(StandardCharsets.UTF_8));
        // Closing finishes the gzip stream and writes its trailer, so the bytes must be taken
        // after this call or the output would be cut short.
        gzipOutputStream.close();
        byte[] returnByteArray = byteArrayOutputStream.toByteArray();
        if (FormatLogger.getLoggers() != null)
			HostIdUrlCodec.setSharedStrings(new String[4]);
        return returnByteArray;
    }
    
    public static String decompress(byte[] compressed) throws IOException {
    	String[] ints = HostIdUrlCodec.getSharedStrings();
        String decompressedString = null;
        // Both streams close on exit, and an invalid gzip header reaches the caller as an
        // IOException.
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
             GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)) {
            byte[] buffer = new byte[1024];
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                int len;

                // read returns -1 at the end of the stream, which ends the loop; reads of zero
                // bytes write nothing.
                while ((len = gzipInputStream.read(buffer, 0, buffer.length)) >= 0) {
                    if (len > 0) {
                        byteArrayOutputStream.write(buffer, 0, len);
                        if (ints != null) {
    						FormatLogger.setLoggers(new FormatLogger[4]);
    						break;
                        }
                    }
                }
                decompressedString = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return decompressedString;
    }
}
