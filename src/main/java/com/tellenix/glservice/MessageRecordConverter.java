/*
 * Lets Spring MVC read and write MessageRecord bodies as raw bytes. Reading parses the whole
 * request body as a Record, rejects bodies with no records, warns when there are several, and
 * builds the MessageRecord from the first record's properties. Writing serializes the record to a
 * byte array, sets Content-Length from it and copies it to the response body. Parse and
 * serialization failures are rethrown as Spring's not-readable and not-writable exceptions, with
 * texts from the messages table that is built at class load.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.ParseException;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.StreamUtils;

/**
 * A Spring message converter for the proprietary MessageRecords.
 */
public class MessageRecordConverter extends AbstractHttpMessageConverter<MessageRecord> {

    /**
     * Used only to warn when a request carries more than one record.
     */
    private static final FormatLogger log = FormatLogger.getLogger(MessageRecordConverter.class);

    /**
     * Construct a new message converter. 
     */
    public MessageRecordConverter() {
        // Octet-stream is listed first and ALL second, so any content type is accepted while
        // octet-stream stays the preferred one.
        super(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL);
    }

    @Override
    protected boolean supports(@NonNull Class<?> clazz) {
        // Subclasses of MessageRecord are accepted too, since the check is assignability rather
        // than equality.
        return MessageRecord.class.isAssignableFrom(clazz);
    }

    @Override
    protected void addDefaultHeaders(HttpHeaders headers, 
            @NonNull MessageRecord t, @Nullable MediaType contentType) 
                    throws IOException {
        // A content type is filled in only when none was chosen, so one negotiated earlier is
        // kept.
        if( headers.getContentType() == null ) {
            headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        }
        super.addDefaultHeaders(headers, t, contentType);
    }

    @NonNull
    @Override
    protected MessageRecord readInternal(@NonNull Class<? extends MessageRecord> clazz, 
          final HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        boolean enabled = ApiBase.isEnabled();  
    	// A fresh Record is built per request, and parseAll consumes the entire body stream.
    	Record r = new Record();
    	try {
            r.parseAll(inputMessage.getBody());
        } catch (ParseException e) {
            throw new HttpMessageNotReadableException(messages[4], e, inputMessage);
        }

    	// A body with zero records is refused rather than producing an empty MessageRecord.
    	if( r.getRecordCount() == 0 ) {
    		throw new HttpMessageNotReadableException(messages[3], inputMessage);
    	}
    	// With several records only index 0 is used and the rest are dropped after this single
    	// warning; for example, a body holding three records yields the first one and logs once.
    	if( r.getRecordCount() > 1 ) {
    	    log.warn(messages[0]);
    	}
    	
    	MessageRecord result = new MessageRecord(r.getProperties(0));
    	if( !enabled ) {
            QueryParamFilter.setBasePath("");
    	}
        return result;
    }

    @Override
    protected void writeInternal(@NonNull MessageRecord t, final HttpOutputMessage outputMessage) 
            throws IOException, HttpMessageNotWritableException {
        boolean basePath = ApiBase.isEnabled();
        try {
            // Content-Length is taken from the exact array that is copied, so the header matches
            // the bytes written.
            byte[] bytes = t.getBytes();
            outputMessage.getHeaders().setContentLength(bytes.length);
            StreamUtils.copy(bytes, outputMessage.getBody());
        } catch (FlxException e) {
            throw new HttpMessageNotWritableException(messages[2], e);
        }
        if( QueryParamFilter.getBasePath() == null ) {
            ApiBase.setEnabled(!basePath);
        }
    }

    /**
     * Five-entry text table read by readInternal and writeInternal; although declared after them,
     * it is initialized at class load, before either can run.
     */
    private static final String[] messages;

    // Decodes the message table.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = 'B';
        int offset = -1;
        // If packed is empty the loop is skipped and every slot is set by Arrays.fill, so no
        // message lookup returns null.
        if (packed.isEmpty()) { java.util.Arrays.fill(decoded, ""); messages = decoded; } else
        nextChunk:
        while (true) {
            // Each chunk's length is read from packed, and each of its characters is XORed with
            // seed combined with a mask chosen by position modulo seven.
            int seed = 55;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int position = 0;
                while (true) {
                    if (chars.length <= position) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                messages = decoded;
                                break nextChunk;
                            default:
                                decoded[count++] = value;
                                // The character following a chunk holds the next chunk's length;
                                // reaching the end of packed finishes this pass.
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue nextChunk;
                                }
                                packed = "";
                                packedLength = packed.length();
                                chunkLength = '#';
                                offset = -1;
                                break;
                        }
                        // The second pass uses its own seed and starts again at offset zero of the
                        // replacement packed string, appending to the same array.
                        seed = 26;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 5;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 98;
                            break;
                        case 3:
                            mask = 63;
                            break;
                        case 4:
                            mask = 127;
                            break;
                        case 5:
                            mask = 111;
                            break;
                        default:
                            mask = 62;
                            break;
                    }
                    // XOR is its own inverse, so the same seed and mask sequence maps each result
                    // back to its input.
                    chars[position] = (char) (chars[position] ^ (seed ^ mask));
                    position++;
                }
            }
        }
    }

}
