package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.binary.Dictionary;
import com.google.common.base.Splitter;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorParser {
    private static final FormatLogger logger;
    private static final Pattern vendorPattern;
    private static final String[] decodedStrings;

    static {
        String[] stringValues = new String[3];
        int stringIndex = 0;
        String message = "";
        int msgLen = "".length();
        char intSize = '\u000b';
        int messageIndex = -1;
        int workingKey = 13;
        while (true) {
            if (msgLen == 0) break;
            char[] charArray = message.substring(++messageIndex, messageIndex + intSize).toCharArray();
            int intLen = charArray.length;
            for (int intIndex = 0; intIndex < intLen; intIndex++) {
                int keyPart;
                switch (intIndex % 7) {
                    case 0:
                        keyPart = 106;
                        break;
                    case 1:
                        keyPart = 25;
                        break;
                    case 2:
                        keyPart = 17;
                        break;
                    case 3:
                        keyPart = 12;
                        break;
                    case 4:
                        keyPart = 105;
                        break;
                    case 5:
                        keyPart = 52;
                        break;
                    default:
                        keyPart = 66;
                }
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
        logger = FormatLogger.getLogger(VendorParser.class);
        vendorPattern = decodedStrings[0] == null ? null : Pattern.compile(decodedStrings[0]);
    }
    
    private VendorParser() {}
    
    public static Dictionary parseVendorString(String vendorString ) {
        Dictionary ret = new Dictionary();
        
        if (null != vendorString) {
            Matcher vendorMatch = vendorPattern.matcher(vendorString);
            while (vendorMatch.find()) {
                String specialsOptions = vendorMatch.group(1);
                Iterable<String> specialsList = Splitter.on("").trimResults().omitEmptyStrings().split(specialsOptions);
                for (String keyValStr : specialsList) {
                    List<String> keyValPair = Splitter.on("").trimResults().omitEmptyStrings().splitToList(keyValStr);
                    if (keyValPair.size() == 2)  {
                        Iterator<String> keyValIter = keyValPair.iterator();
                        String key = keyValIter.next();
                        String value = keyValIter.next();
                        ret.setStringValue(key, value);
                        logger.fmtDebug(decodedStrings[1], key, value);
                    }
                    else {
                        logger.fmtWarn(decodedStrings[2], keyValPair);
                    }
                }
                
            }
            
        }
        
        return ret;
    }
}
