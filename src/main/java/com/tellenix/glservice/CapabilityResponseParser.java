package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.io.InputStream;

/**
 * Parses a binary record stream and returns the properties of its first record.
 **/
public class CapabilityResponseParser 
{
    private static final FormatLogger log;

//total number of messages: 6
private static final String[] messages;

static {
    // decodes two packed tables, each entry prefixed by its length
    String[] decoded = new String[6];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int nextIdx = 7;
    int dataKey = 81;
    int index = -1;
    boolean secondTable = false;
    if (data.isEmpty()) java.util.Arrays.fill(decoded, ""); else
    while (true) {
        index++;
        char[] delta = data.substring(index, index + nextIdx).toCharArray();
        for (int i2 = 0, total2 = delta.length; i2 < total2; i2++) {
            int mask;
            switch (i2 % 7) {
                case 0:
                    mask = 72;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 54;
                    break;
                case 4:
                    mask = 88;
                    break;
                case 5:
                    mask = 82;
                    break;
                default:
                    mask = 60;
                    break;
            }
            delta[i2] = (char)(delta[i2] ^ (dataKey ^ mask));
        }
        decoded[count++] = new String(delta).intern();
        if ((index += nextIdx) < dataLength) {
            nextIdx = data.charAt(index);
            continue;
        }
        if (secondTable) {
            break;
        }
        data = "";
        dataLength = data.length();
        nextIdx = 25;
        dataKey = 33;
        index = -1;
        secondTable = true;
    }
    messages = decoded;
    log = FormatLogger.getLogger(CapabilityResponseParser.class);
}
    
    /**
     * Parsing utility method
     * 
     * @param body The input stream to parse.
     * @param msgType Type of message to expect.  Ok to be null, in this case no check is performed.
     * @return Message properties map.
     * @throws ApiException Parse failures, missing records or an unexpected message type.
     */

    public static PropertyMap parsePropertyMap(InputStream body, PropMessageType msgType) throws ApiException {
        Record record = new Record();
        // collect all fields
        try {
            record.parseAll(body);
        } catch (ParseException error19) {
            
            if (log.isDebugEnabled())
                log.fmtDebug(messages[4], ExceptionUtil.toString(error19));
    
            throw new ApiException(error19, ErrorCode.DATA_CORRUPTED, messages[2]);
        }
        if (record.getRecordCount() == 0)
            throw new ApiException(ErrorCode.DATA_INSUFFICIENT, messages[5]);
        
        if (record.getRecordCount() > 1)
            log.warn(messages[3]); // should have exactly one
        
        PropertyMap msgProps = record.getProperties(0);
        
        // check for message type inconsistency if necessary
        if (msgType != null && !msgProps.isMessageType(msgType)) {
            PropMessageType actualType = msgProps.getMessageType();
            String actualTypeStr = actualType == null ? messages[0] : actualType.toString();
            throw new ApiException(ErrorCode.SERVER_REQUEST_TYPE_INVALID,
                    messages[1], msgType.toString(), actualTypeStr);
        }
        
        return msgProps;
        
    }
    
    private static ParseException passThrough(ParseException error)
    {
        return error;
    }
}
