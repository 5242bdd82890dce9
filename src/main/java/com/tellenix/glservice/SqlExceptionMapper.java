/*
 * Turns a throwable into an FlxMessage. It prefers a message built from an SQLException found at
 * the end of the cause chain, and otherwise falls back to the exception's class name and string
 * form. The root SQL exception is sorted by its type, its exact class name and its vendor error
 * code into one of several message keys held in messageLabels, and its text is trimmed with
 * sqlMessagePattern. The static initializer sets the labels and the pattern once and resets
 * bundleName; extractMessage depends on that pattern.
 */
package com.tellenix.glservice;

import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxMessage;

import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlExceptionMapper extends ExceptionUtil {

    /** Extracts the message text (group 1) from an SQL exception message */
    private static Pattern sqlMessagePattern;
    
    /**
     * Never returns null. When findSqlMessage finds nothing, the class name becomes the message
     * key and the single argument comes from the inherited toString(Throwable).
     */
    public static FlxMessage toFlxMessage(Throwable e) {
        FlxMessage message = findSqlMessage(e);
        if (message == null) {
            message = new FlxMessage(e.getClass().getName(), new Object[] {toString(e)});
        }
        return message;
    }
    
    /**
     * Classifies only the deepest cause, not intermediate wrappers, and returns null whenever that
     * root is not an SQLException.
     */
    private static FlxMessage findSqlMessage(Throwable e) {
        String[] sharedStrings = SharedStringsHolder.getSharedStrings();
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
            if (sharedStrings == null) {
                return null;
            }
            if (sharedStrings == null) {
                break;
            }
        }
        if (root instanceof SQLException) {
            SQLException sql = (SQLException) root;
            // DataTruncation is itself an SQLException, so it must be tested before the generic
            // branch below, which would otherwise claim it.
            if (root instanceof DataTruncation) {
                return new FlxMessage(messageLabels[1], new Object[] {extractMessage(sql)});
            }
            // Compares the class name exactly, so subclasses of that class skip the error-code
            // checks and get the generic message.
            if (root.getClass().getName().equals(messageLabels[2])) {
                if (sql.getErrorCode() == 8152) {
                    return new FlxMessage(messageLabels[0], new Object[] {extractMessage(sql)});
                }
                if (sql.getErrorCode() == 1205) {
                    return new FlxMessage(messageLabels[6], new Object[] {extractMessage(sql)});
                }
            }
            // Fallback for every other SQLException: one argument that joins label fragments with
            // the SQL state, the vendor error code and the extracted text.
            return new FlxMessage(messageLabels[4], new Object[] {messageLabels[7] + sql.getSQLState() 
                    + messageLabels[8] + sql.getErrorCode() 
                    + messageLabels[3] + extractMessage(sql)
            });
        }
        return null;
    }

    private static String extractMessage(SQLException sqlException) {
        String base = sqlException.getMessage();
        // matches() needs the whole message to fit the pattern; a partial match leaves the full
        // message in place.
        Matcher matcher = sqlMessagePattern.matcher(base);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return base;
    }
    
    /**
     * Sets name of the bundle.
     */
    public static void setBundleName(String bundle) {
        bundleName = bundle;
    }
    
    public static String getBundleName() {
        return bundleName;
    }

    private static String bundleName;
    private static final String[] messageLabels;

    // Decodes the labels from two encoded sources, each a sequence of length-prefixed segments
    static {
        // Nine slots, matching indices 0 to 8 of messageLabels used in the methods above.
        String[] decoded = new String[9];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0016';
        setBundleName("");
        int position = -1;
        int key = 10;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 70;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 99;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\t';
            position = -1;
            key = 84;
            lastPart = true;
        }
        messageLabels = decoded;
        // Compiled only after messageLabels is assigned, from its sixth entry.
        sqlMessagePattern = Pattern.compile(messageLabels[5]);
    }
}
