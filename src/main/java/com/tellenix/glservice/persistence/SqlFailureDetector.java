/*
 * Decides whether a throwable, or any throwable in its cause chain, signals a lost database
 * connection. An EclipseLink DatabaseException counts when it reports a communication failure; an
 * SQLException with error code 0 counts when its rendered text contains one of three marker
 * strings. The marker strings and the logger are both set in the static initializer, and must be
 * ready before isConnectionFailure runs.
 */
package com.tellenix.glservice.persistence;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;

import java.sql.SQLException;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Utility for detecting database connection failures.
 *
 */
public class SqlFailureDetector {
    private static final FormatLogger logger;
    
    /**
     * Holds four strings: indices 0, 2 and 3 are matched against SQLException text, and index 1 is
     * the trace format pattern.
     */
    private static final String[] errorMarkers;

    static {
        // Decodes two blocks of length-prefixed segments, each block XOR-masked with its own key
        String[] decoded = new String[4];
        // Next free slot in the four-slot decoded array.
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first segment in the current block; each later length is read from the
        // character that follows a segment.
        char segmentLength = '#';
        // Starts one before the block because the loop increments it to step over the length
        // character before each segment.
        int position = -1;
        int key = 78;
        boolean secondBlock = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask repeats every seven characters within a segment.
                switch (index % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                // XOR with key ^ mask is its own inverse, so the same step both masks and unmasks.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Moves to the next length character; if it is still inside the block, its value
            // becomes the next segment length.
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // Switches to the second block, with its own data, first segment length and key.
            data = "";
            dataLength = "".length();
            segmentLength = '\r';
            position = -1;
            key = 25;
            secondBlock = true;
        }
        errorMarkers = decoded;
        logger = FormatLogger.getLogger(SqlFailureDetector.class);
    }
    
    private SqlFailureDetector() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Determines if the provided exception represents a database connection failure.
     *
     * @param error source exception to evaluate
     * @return true if exception indicates connectivity problem
     */
    public static boolean isConnectionFailure(Throwable error) {
        if (error instanceof DatabaseException) {
            DatabaseException dbErr = (DatabaseException) error;
            if (dbErr.isCommunicationFailure()) {
                return true;
            }
        }
        
        if (error instanceof SQLException) {
            String errMsg = ExceptionUtil.toString(error);
            SQLException sqlErr = (SQLException) error;
            
            // Markers are only checked when the driver reports no vendor error code.
            if (sqlErr.getErrorCode() == 0) {
                if (errMsg.contains(errorMarkers[3])) {
                    return true;
                }
                if (errMsg.contains(errorMarkers[0])) {
                    return true;
                }
                if (errMsg.contains(errorMarkers[2])) {
                    return true;
                }
            }
            
            if (logger.isTraceEnabled()) {
                // Traces the error code, SQL state and rendered text of each SQLException that was
                // not matched.
                logger.fmtTrace(errorMarkers[1], sqlErr.getErrorCode(), 
                                sqlErr.getSQLState(), ExceptionUtil.toString(error));
            }
        }
        
        // Recurses through causes until a match is found or the chain ends with null.
        Throwable nested = error.getCause();
        return (nested != null) ? isConnectionFailure(nested) : false;
    }
}
