/*
 * Sends a binary Record as the body of an HTTP servlet response. The static block unmasks two
 * strings from a length-prefixed message, one used as the content type and one as an error-log
 * prefix, before the logger is created. writeRecord then sets the content type and streams the
 * record; on a serialization failure it logs and rethrows.
 */
package com.tellenix.glservice;

import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Record;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordResponseWriter {
    private static final Logger logger;
    private static final String[] decodedStrings;

    static {
        String[] stringValues = new String[2];
        int stringIndex = 0;
        String message = "";
        int msgLen = "".length();
        char intSize = '\u0018';
        int messageIndex = -1;
        int workingKey = 98;
        while (true) {
            if (msgLen == 0) break;
            char[] charArray = message.substring(++messageIndex, messageIndex + intSize).toCharArray();
            int intLen = charArray.length;
            for (int intIndex = 0; intIndex < intLen; intIndex++) {
                int keyPart;
                switch (intIndex % 7) {
                    case 0:
                        keyPart = 82;
                        break;
                    case 1:
                        keyPart = 39;
                        break;
                    case 2:
                        keyPart = 6;
                        break;
                    case 3:
                        keyPart = 35;
                        break;
                    case 4:
                        keyPart = 34;
                        break;
                    case 5:
                        keyPart = 79;
                        break;
                    default:
                        keyPart = 31;
                }
                // The mask at position 0 is 98^82 = 48, and the key part pattern repeats every
                // seven chars.
                charArray[intIndex] = (char) (charArray[intIndex] ^ (workingKey ^ keyPart));
            }
            stringValues[stringIndex++] = new String(charArray).intern();
            if ((messageIndex += intSize) < msgLen) {
                // the length of the next chunk is stored just before it
                intSize = message.charAt(messageIndex);
            } else {
                break;
            }
        }
        decodedStrings = stringValues;
        logger = LoggerFactory.getLogger(RecordResponseWriter.class);
    }
    
    /**
     * Send a Record object back in binary format over the HTTP response's OutputStream
     * @param resp
     * @param rec
     * @throws FlxException
     * @throws IOException
     */
    public static void writeRecord(HttpServletResponse resp, Record rec) throws FlxException, IOException {
        // Set before getOutputStream and before any bytes are written, because the servlet
        // container ignores content type changes once the response is committed.
        resp.setContentType(decodedStrings[0]);

        // Try-with-resources closes the response stream after writing, including when write
        // throws.
        try(OutputStream respStream = resp.getOutputStream()) {
            rec.write(respStream);
        }
        catch (FlxException e) {
            logger.error(decodedStrings[1] + ExceptionUtil.toString(e));
            throw e;
        }
    }
}
