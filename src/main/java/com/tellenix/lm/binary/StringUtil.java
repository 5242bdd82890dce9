package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.resources.Resources;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Miscellaneous string utilities.
 */
public class StringUtil {
    
    /**
     * Converts comma separated string to list of longs.
     * 
     * @param string string with comma delimited values
     * @return list of long values
     */
    public static List<Long> toListOfLong(String string) {
        List<Long> list = new ArrayList<Long>();
        // Null or whitespace-only input gives an empty list. Entries are not trimmed, so "1, 2"
        // throws NumberFormatException.
        if (!isEmpty(string)) {
            for (String each : string.split(",")) {
                list.add(Long.parseLong(each));
            }
        }
        return list;
    }

    /**
     * Converts list of long values to string with comma separated values.
     * 
     * @param numbers list of long values
     * @return comma separated string
     */
    public static String toString(List<Long> numbers) {
        StringBuilder builder = new StringBuilder();
        // No trailing comma is added, and an empty list gives "".
        for (int i = 0; i < numbers.size(); i++) {
            builder.append(numbers.get(i));
            if (i < numbers.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Returns {@code true} if string is {@code null} or empty.
     * 
     * @param string string to check
     * @return {@code true} if string is {@code null}, empty, or only contains whitespace.
     */
    public static boolean isEmpty(String string) {
        // Whitespace-only strings count as empty too.
        return (string == null) || (string.trim().length() == 0);
    }
    
    /**
     * Converts byte array to hexadecimal string.
     * 
     * @param bytes byte array
     * @return hexadecimal string, not {@code null}
     */
    public static String toHex(byte[] bytes) {
        return toHexBuffer(bytes).toString();
    }

    /**
     * Converts byte array to hexadecimal string and appends as text value if 
     * value is text compatible.
     * 
     * @param bytes byte array
     * @return hexadecimal string, not {@code null}
     */
    public static String toHexWithText(byte[] bytes) {
        StringBuffer buf = toHexBuffer(bytes);

        // Decoded with the platform default charset. Text is appended only when every character is
        // a tab or printable ASCII, with at most one trailing NUL. Example: "abc" gives "616263
        // (abc)".
        String text = new String(bytes);
        if (text.matches("[\\t -~]*\\x00?")) {
            buf.append(" (").append(text).append(")");
        }
        
        return buf.toString();
    }

    /**
     * Converts hex characters to byte array.
     * 
     * @param hexString hexadecimal characters
     * @return bytes, or {@code null} on error
     */
    public static byte[] fromHex(String hexString) {
        // For odd-length input the last substring call throws and null is returned. Non-hex pairs
        // also give null.
        byte[] bytes = new byte[hexString.length() / 2]; 
        for (int i = 0; i < hexString.length(); i += 2) {
            try {
                bytes[i / 2] = (byte)Integer.parseInt(hexString.substring(i, i + 2), 0x10);
            }
            catch (Exception e) {
                return null;
            }
        }
        
        return  bytes;
    }
    
    /**
     * Returns binary content for input that is either hex string or text.
     * 
     * @param string hex or text string
     * @return bytes, {@code null} on malformed hex
     */
    public static byte[] fromHexOrText(String string) {
        byte[] bytes;
        // Only a case-insensitive "0x" prefix followed by hex digits is decoded as hex. Anything
        // else becomes bytes in the platform default charset.
        if (string.matches("(?i:0x[0-9a-f]+)")) {
            bytes = fromHex(string.substring(2));
        }
        else {
            bytes = string.getBytes();
        }
        
        return bytes;
    }
    
    /**
     * Resolver utility that converts string to an enumeration instance.
     * 
     * @param <T> enumeration class
     */
    private static class EnumResolver<T extends Enum> {
        
        private Class<T> enumClass;

        /**
         * Creates a new instance.
         * 
         * @param enumClass enumeration type to resolve
         */
        public EnumResolver(Class<T> enumClass) {
            this.enumClass = enumClass;
        }

        /**
         * Parses string to enumeration instance.
         * 
         * @param input string input
         * @return enumeration instance
         * @throws IllegalArgumentException no match
         */
        public Enum parse(String input) {
            // The match is exact and case-sensitive on the constant name.
            return Enum.valueOf(enumClass, input);
        }
        
    }

    /**
     * Converts string to instance of enumeration class.
     * 
     * @param enumType enum class
     * @param value enum name
     * @return enum instance
     * @throws IllegalArgumentException no match
     */
    public static Enum toEnum(Class enumType, String value) {
        return new EnumResolver<>(enumType).parse(value);
    }
    
    /**
     * Converts enum instance to user friendly string.
     * 
     * @param enumInstance enum instance
     * @return user friendly string
     */
    public static String fromEnum(SharedConstants.EnumBase enumInstance) {
        // Resource text for the key takes precedence. Without it, the constant name is converted
        // to camel case.
        String text = Resources.getStringNull(enumInstance.getKey());
        if (text == null) {
            text = toCamelCase(enumInstance.toString());
        }
        return text;
    }
    
    /**
     * Converts a upper case enum value like "MODE_PERMANENT" to a camel case
     * equivalent like "ModePermanent".
     * 
     * @param string string to convert
     * @return camel case equivalent 
     */
    public static String toCamelCase(String string) {
        StringBuffer buf = new StringBuffer();
        for (String word : string.split("_")) {
            // "ID" stays upper case, so "HOST_ID_TYPE" becomes "HostIDType".
            if (word.equals("ID")) {
                buf.append(word);
            }
            else {
                // The first character is kept as is and the rest is lowercased: "MODE_PERMANENT"
                // becomes "ModePermanent".
                buf.append(word.substring(0, 1));
                if (word.length() > 1) {
                    buf.append(word.substring(1).toLowerCase());
                }
            }
        }
        return buf.toString();
    }
    
    /**
     * Converts byte array to hexadecimal string.
     * 
     * @param bytes byte array
     * @return hexadecimal string, not {@code null}
     */
    private static StringBuffer toHexBuffer(byte[] bytes) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps negative bytes to two digits, and single digits are zero-padded: 0x0A
            // gives "0a", -1 gives "ff".
            String string = Integer.toHexString((int)bytes[i] & 0xFF);
            if (string.length() == 1) {
                buf.append('0');
            }
            buf.append(string);
        }
        return buf;
    }
    
// UUID utilities

    /*
     * UUID pattern.
     */
    private static Pattern uuidPattern = Pattern.compile("(?i:([0-9a-f]{8})-?([0-9a-f]{4})-?([0-9a-f]{4})-?([0-9a-f]{4})-?([0-9a-f]{12}))");
    
    /**
     * Converts binary representation of UUID to a recommended format hex string. 
     * The recommended format is {@code 01234567-0123-0123-0123-0123456789ab}.
     * 
     * @param bytes UUID binary
     * @return hex string or {@code null} if input is {@code null}
     */
    public static String toUUID(byte[] bytes) {
        // 16 bytes give 32 hex digits, which are formatted with hyphens. Other lengths come back
        // as unhyphenated hex.
        return bytes == null ? null : toUUID(toHex(bytes));
    }
    
    /**
     * Converts UUID hex string to a recommended format hex string. The recommended format 
     * is {@code 01234567-0123-0123-0123-0123456789ab}.
     * 
     * <p>
     * Leaves invalid format unchanged.
     * 
     * @param uuidHexString hex string in unknown format
     * @return hex string or {@code null} if input is {@code null}
     */
    public static String toUUID(String uuidHexString) {
        if (uuidHexString == null) {
            return null;
        }
        
        // Accepts the five groups with or without hyphens, in either case. The output is always
        // lower case 8-4-4-4-12.
        Matcher m = uuidPattern.matcher(uuidHexString);
        if (m.matches()) {
            return m.group(1).toLowerCase() + '-' + m.group(2).toLowerCase() + '-' + m.group(3).toLowerCase() + '-' + m.group(4).toLowerCase() + '-' + m.group(5).toLowerCase();
        }
        
        return uuidHexString;
    }
    
    /**
     * Converts UUID hex string to binary.
     * 
     * @param uuidString string in any format
     * @return binary, or {@code null} if input is {@code null}
     * @throws FlxException malformed UUID hex input
     */
    public static byte[] fromUUID(String uuidString) throws FlxException {
        if (uuidString == null) {
            return null;
        }
        
        // Hyphens are removed anywhere and no length of 32 is enforced. Any even count of two or
        // more digits is accepted, so "ab-cd" gives two bytes.
        String digits = uuidString.replace("-", "");
        if (!digits.matches("[\\dA-Fa-f]*")) {
            throw new FlxException("flxErr.uuidNotHex", uuidString);
        }
        // Checking the length first keeps fromHex from returning null for odd input.
        if ((digits.length() < 2) || (digits.length() % 2 != 0)) {
            throw new FlxException("flxErr.uuidBadLength", uuidString);
        }
        
        return fromHex(digits);
    }

// Interval utilities

    /*
     * Duration units.
     */
    private static Map<String, Integer> durationUnits = new LinkedHashMap<String, Integer>();
    static {
        // The LinkedHashMap keeps the units in insertion order, from week down to second.
        durationUnits.put("w", 60 * 60 * 24 * 7);  // Week
        durationUnits.put("d", 60 * 60 * 24);      // Day
        durationUnits.put("h", 60 * 60);           // Hour
        durationUnits.put("m", 60);                // Minute
        durationUnits.put("s", 1);                 // Second
    }

    /**
     * Converts string duration to integer seconds value.
     * 
     * @param string duration string
     * @param keywordType keyword type
     * @return integer duration
     * @throws FlxException parse error
     */
    public static Integer fromDuration(String string, String keywordType) throws FlxException {
        return new Interval(string, keywordType).getSeconds();
    }
    
    /**
     * Converts seconds integer value to string duration. 
     * 
     * @param interval duration as integer seconds value
     * @return duration string
     */
    public static String toDuration(Integer interval) {
        return new Interval(interval).toString();
    }
        
    /**
     * Converts seconds integer value to a display string duration.
     * 
     * @param interval duration as integer seconds value
     * @return duration string
     */
    public static String toDurationDisplay(Integer interval) {
        return new Interval(interval).toDisplayString();
    }
    
// Http utilities

    /**
     * Performs an HTTP header encoding.
     * 
     * @param string text to convert
     * @return header encoded text
     */
    public static String encodeHttpHeader(String string) {
        try {
            // URLEncoder turns spaces into '+', and decodeHttpHeader reverses this.
            return URLEncoder.encode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Require UTF-8
            return string;
        }
    }
    
    /**
     * Performs an HTTP header decoding.
     * 
     * @param string text to convert
     * @return header decoded text
     */
    public static String decodeHttpHeader(String string) {
        try {
            return URLDecoder.decode(string, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Require UTF-8
            return string;
        }
    }

// URL utilities

    /**
     * HTTP regular expression pattern.
     */
    private static Pattern urlPattern = Pattern.compile("^https?://.*", Pattern.CASE_INSENSITIVE);

    /**
     * Determines if text is an HTTP URL.
     * 
     * @param string text to convert
     * @return {@code true} if HTTP URL
     */
    public static boolean isUrl(String string) {
        // Null gives false. Only http or https at the start matches, in any case.
        return string == null ? false : urlPattern.matcher(string).matches();
    }
    
}
