/*
 * Raises simulated database failures on request, active only under the integration profile.
 * throwDbError compares a caller-supplied error class name, ignoring case, against entries of the
 * string table built at class load. For the first match it throws an EclipseLink DatabaseException
 * carrying a fixed or random error code. A MutableBoolean owned by the caller limits this to one
 * throw: the first call sets it, and any call that finds it already set returns a fixed message
 * instead.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.DbErrorHandler;
import com.tellenix.glservice.db.LicensingTransaction;

import java.sql.SQLException;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.springframework.context.annotation.Profile;

@Profile("integration")
public class DBErrorServiceBean implements DbErrorHandler {

    /**
     * Read by throwDbError at fixed positions for the match keys, SQL reasons, SQL states, causes
     * and return values, so the order of entries decides which key maps to which error.
     */
    private static final String[] messages;

    // Decodes the string table used by this class.
    static {
        // Sized for 28 entries, one more than the highest index, 27, that throwDbError reads.
        String[] decoded = new String[28];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Length of the first chunk; each later chunk's length is the char stored just before it,
        // read at the end of the previous chunk.
        char chunkLength = '\u0016';
        int offset = -1;
        outer: while (true) {
            int key = 9;
            offset++;
            // Stops once the next chunk would run past the input, publishing the entries filled so
            // far.
            if (offset + chunkLength > encodedLength) { messages = decoded; break; }
            String chunk = encoded.substring(offset, offset + chunkLength);
            int state = -1;
            while (true) {
                int currentState = state;
                int unusedState = state;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int pos = 0;
                while (true) {
                    int limit = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = limit;
                    if (limit <= pos) {
                        String text = new String(buffer).intern();
                        int limitCopy = charCount;
                        // State -1 marks the first input; when it runs out, the code switches to
                        // the second input with key 115 and state 0, whose end finishes the outer
                        // loop.
                        switch (currentState) {
                            case 0:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                messages = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u0011';
                                offset = -1;
                                break;
                        }
                        key = 115;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        state = 0;
                        break;
                    }
                    char[] target = buffer;
                    int charKey = currentKey;
                    int index = pos;
                    char original = target[index];
                    int salt;
                    // Each char is XORed with the current key and a salt picked by its position
                    // modulo 7, so the salt pattern repeats every seven chars.
                    switch (pos % 7) {
                        case 0:
                            salt = 16;
                            break;
                        case 1:
                            salt = 118;
                            break;
                        case 2:
                            salt = 103;
                            break;
                        case 3:
                            salt = 18;
                            break;
                        case 4:
                            salt = 11;
                            break;
                        case 5:
                            salt = 73;
                            break;
                        default:
                            salt = 50;
                            break;
                    }
                    target[index] = (char) (original ^ (charKey ^ salt));
                    pos++;
                }
            }
        }
    }

    /**
     * Reuses EclipseLink's not-connected exception as a carrier and overwrites its error code, so
     * handlers that read getErrorCode see only the requested code.
     */
    private DatabaseException createDatabaseException(int errorCode) {
        DatabaseException ex = DatabaseException.databaseAccessorNotConnected();
        ex.setErrorCode(errorCode);
        return ex;
    }

    @LicensingTransaction
    @Override
    public String throwDbError(String errorClass, MutableBoolean secondPass) throws Exception {
        // A retry with the same flag object lands here and returns normally, so a caller's retry
        // path sees one failure followed by a normal return.
        if (secondPass.isTrue())
            return messages[27];

        // Set before any matching, so even a name that matches no case marks the flag, and a
        // second call then returns messages[27] rather than messages[15].
        secondPass.setTrue();
        // Each error case throws a simulated database exception with its own error code
        if (errorClass.equalsIgnoreCase(messages[3])) {
            throw DatabaseException.sqlException(new SQLException(messages[17], messages[9], 101, new Exception(messages[10])));
        }
        if (errorClass.equalsIgnoreCase(messages[20])) {
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[25], 601, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[23])) {
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[5], 1205, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[11])) {
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[5], 3960, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[14])) {
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[5], 3961, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[22])) {
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[1], 11, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[13])) {
            throw createDatabaseException(23505);
        }
        if (errorClass.equalsIgnoreCase(messages[4])) {
            throw createDatabaseException(2601);
        }
        if (errorClass.equalsIgnoreCase(messages[16])) {
            throw createDatabaseException(1222);
        }
        if (errorClass.equalsIgnoreCase(messages[18])) {
            throw createDatabaseException(601);
        }
        if (errorClass.equalsIgnoreCase(messages[2])) {
            throw createDatabaseException(1205);
        }
        if (errorClass.equalsIgnoreCase(messages[24])) {
            throw createDatabaseException(3960);
        }
        if (errorClass.equalsIgnoreCase(messages[6])) {
            // The upper bound is exclusive, so the code falls in 501 to 599.
            throw createDatabaseException(ThreadLocalRandom.current().nextInt(501, 600));
        }
        if (errorClass.equalsIgnoreCase(messages[26])) {
            // Draws 401 to 415 and passes it as the SQLException vendor code, not as the SQL state
            // string.
            int sqlState = ThreadLocalRandom.current().nextInt(401, 416);
            throw DatabaseException.sqlException(new SQLException(messages[8], messages[21], sqlState, new Exception(messages[7])));
        }
        if (errorClass.equalsIgnoreCase(messages[0])) {
            // The only case whose cause is an ArithmeticException rather than a plain Exception.
            throw DatabaseException.sqlException(new SQLException(messages[19], messages[12], 8115, new ArithmeticException(messages[7])));
        }

        // Reached when no key matches; the flag stays set from above.
        return messages[15];
    }

}
