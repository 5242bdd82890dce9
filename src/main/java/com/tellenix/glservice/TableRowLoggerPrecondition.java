/*
 * Implements a Liquibase custom precondition that reads every row of one named table and writes
 * each row to the log as a map from column name to a printable value; it never reports failure,
 * and signals an error only for a missing table name or any exception during the read. The static
 * initializer builds a pool of eight encoded strings, and decodeString turns an entry into plain
 * text on first use and caches it in a second array shared by all instances. check uses those
 * strings for its log messages, the query prefix, the one column it skips and its placeholders.
 * setTableName must run before check, because check rejects a null name.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomPreconditionErrorException;
import liquibase.exception.CustomPreconditionFailedException;
import liquibase.precondition.CustomPrecondition;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase creates this object, sets its parameters and then calls check, so the only
 * per-instance state is the table name.
 */
public class TableRowLoggerPrecondition implements CustomPrecondition {
    /**
     * Assigned last in the static initializer, after both string arrays exist; check is the only
     * reader.
     */
    private static final Logger logger;
    /**
     * Starts as null, and check throws an error exception until a name has been set.
     */
    private String tableName = null;
    /**
     * Encoded entries filled once by the static initializer; decodeString reads them by index and
     * never changes this array.
     */
    private static final String[] lookupStrings;
    /**
     * Cache parallel to lookupStrings and the same length (eight), where a null slot means that
     * entry is not decoded yet.
     */
    private static final String[] decodedStrings;

    // Unpacks the length-prefixed, XOR-masked string segments into lookupStrings.
    static {
        // Eight slots, one for each string in the two packed blocks together; count is the next
        // free slot.
        String[] pool = new String[8];
        int count = 0;
        String packed = "";
        // The first segment's length is fixed (4 here, 6 in the second block); every later length
        // is read from the character just before its segment.
        int packedLength = packed.length();
        int segmentLength = 4;
        // Starts at -1 so the increment at the top of the loop lands on index 0 for the first
        // segment and, later, steps past each length character.
        int position = -1;
        int salt = 77;
        boolean secondBlock = false;
        while (true) {
            position++;
            // Takes exactly segmentLength characters after the current position as one encoded
            // string.
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int j = 0;
            do {
                int positionKey;
                // The mask cycles with period seven over the character index and is combined with
                // the block's salt; for example, in the first block (salt 77) the character at j =
                // 2 is XORed with 77 ^ 63 = 114.
                switch (j % 7) {
                    case 0:
                        positionKey = 43;
                        break;
                    case 1:
                        positionKey = 43;
                        break;
                    case 2:
                        positionKey = 63;
                        break;
                    case 3:
                        positionKey = 81;
                        break;
                    case 4:
                        positionKey = 16;
                        break;
                    case 5:
                        positionKey = 34;
                        break;
                    default:
                        positionKey = 58;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (salt ^ positionKey));
                j++;
            } while (j < chars.length);
            // Interning makes equal decoded texts share one String instance.
            pool[count++] = new String(chars).intern();
            position += segmentLength;
            // If characters remain in this block, the next character gives the following segment's
            // length, and the loop continues.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            // The second block has no successor, so finishing it ends the loop.
            if (secondBlock) {
                break;
            }
            // Resets every cursor for the second block with its own first length (6) and salt
            // (56), so the two blocks decode with different masks.
            packed = "";
            packedLength = packed.length();
            segmentLength = 6;
            position = -1;
            salt = 56;
            secondBlock = true;
        }
        lookupStrings = pool;
        decodedStrings = new String[8];
        // The logger is named after EntityRegistry, not this class, so these messages appear under
        // that category in the log configuration.
        logger = LoggerFactory.getLogger(EntityRegistry.class);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Every problem surfaces as CustomPreconditionErrorException, never as
     * CustomPreconditionFailedException, so this precondition cannot report a plain failed
     * condition.
     */
    @Override
    public void check(Database database) throws CustomPreconditionFailedException, CustomPreconditionErrorException {
        // Fetched before the null check; its only effect on the result is the early return inside
        // the row loop.
        BaseEntity[] entities = EntityRegistry.getEntities();
        // Thrown outside the try block, so it reaches Liquibase directly instead of being wrapped
        // by the catch below.
        if (this.tableName == null) {
            throw new CustomPreconditionErrorException(decodeString(-28978, -19229));
        }

        logger.info(decodeString(-28981, 31459) + this.tableName);

        // Only the Statement is a resource here; under JDBC, closing a Statement also closes its
        // current ResultSet. The cast to JdbcConnection throws ClassCastException for any other
        // connection type, and the catch below wraps it.
        try (Statement statement = ((JdbcConnection) database.getConnection()).createStatement()) {
            // The table name is appended to the decoded query prefix exactly as given, with no
            // quoting.
            ResultSet rs = statement.executeQuery(decodeString(-28984, 18996) + this.tableName);

            // Counts only rows that are logged; it is pre-incremented at the log call, so the
            // first row is logged as 1.
            int rowCount = 0;

            while (rs.next()) {
                // Metadata is read again for every row, although the column count is the same for
                // the whole result set.
                int columnCount = rs.getMetaData().getColumnCount();
                Map<String, Object> rowData = new HashMap<>();
                // When the registry returns a non-null array, the method returns on the first row
                // and logs no row data; rows are logged only when it returns null, and with an
                // empty table the loop never runs.
                if (entities != null) {
                    return;
                }

                // JDBC column indices are 1-based, so the loop runs from 1 up to and including
                // columnCount.
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = rs.getMetaData().getColumnName(i);
                    // One column, chosen by exact and case-sensitive name match, is left out of
                    // every row map.
                    boolean isHandled = decodeString(-28977, 32690).equals(columnName);
                    if (isHandled) continue;

                    int columnType = rs.getMetaData().getColumnType(i);
                    // Maps the JDBC type code to a Java value the logger can print, so each map
                    // value is a Long, String, Boolean or null.
                    switch (columnType) {
                        // All integer-like codes, NUMERIC included, are read as long, so a NUMERIC
                        // value with a fraction loses it, and an SQL NULL reads as 0 because
                        // getLong returns 0 for NULL.
                        case Types.TINYINT:
                        case Types.BIGINT:
                        case Types.NUMERIC:
                        case Types.INTEGER:
                        case Types.SMALLINT:
                            rowData.put(columnName, rs.getLong(i));
                            break;
                        case Types.VARCHAR:
                        case Types.NVARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.LONGNVARCHAR:
                        case Types.CHAR:
                        case Types.NCHAR:
                            rowData.put(columnName, rs.getString(i));
                            break;
                        case Types.DATE:
                            // Date and time values become their toString text; the null test keeps
                            // an SQL NULL as a null map value and avoids calling toString on null.
                            rowData.put(columnName, rs.getDate(i) == null ? null : rs.getDate(i).toString());
                            break;
                        case Types.TIME:
                        case Types.TIME_WITH_TIMEZONE:
                            rowData.put(columnName, rs.getTime(i) == null ? null : rs.getTime(i).toString());
                            break;
                        case Types.TIMESTAMP:
                        case Types.TIMESTAMP_WITH_TIMEZONE:
                            rowData.put(columnName, rs.getTimestamp(i) == null ? null : rs.getTimestamp(i).toString());
                            break;
                        case Types.BINARY:
                        case Types.VARBINARY:
                        case Types.LONGVARBINARY:
                        case Types.BLOB:
                            // Bytes are logged as lowercase hex through commons-codec; for
                            // example, the two bytes 0x0A 0xFF become "0aff", and a NULL column
                            // gets a decoded placeholder string instead.
                            byte[] bytes = rs.getBytes(i);
                            rowData.put(columnName, bytes == null ? decodeString(-28980, 2246) : "" + Hex.encodeHexString(bytes));
                            break;
                        case Types.NCLOB:
                        case Types.CLOB:
                            rowData.put(columnName, rs.getString(i));
                            break;
                        case Types.NULL:
                            rowData.put(columnName, null);
                            break;
                        // getBoolean returns false for SQL NULL, so a NULL flag column is logged
                        // as false.
                        case Types.BIT:
                        case Types.BOOLEAN:
                            rowData.put(columnName, rs.getBoolean(i));
                            break;
                        default:
                            // Any unmapped type is logged as a decoded prefix followed by its
                            // numeric type code; for example, a column of type Types.ARRAY gives
                            // the prefix followed by "2003".
                            rowData.put(columnName, decodeString(-28982, 3189) + columnType + "");
                            break;
                    }
                }

                // Uses SLF4J's parameterized form, so the decoded format string supplies three
                // placeholders for table name, row number and row map, and the map's toString runs
                // only when INFO is enabled.
                logger.info(decodeString(-28979, -23915), this.tableName, ++rowCount, rowData);
            }
        } catch (Exception e) {
            // Catches Exception, so SQL errors, the connection cast and metadata problems all
            // become one error exception, with the cause attached.
            throw new CustomPreconditionErrorException(decodeString(-28983, -9223), e);
        }
    }

    // Decodes and caches an entry of lookupStrings; the first character selects the base key.
    private static String decodeString(int index, int key) {
        // The caller's index is XORed with a fixed mask and cut to 16 bits; for example, -28978 is
        // 0xFFFF8ECE as a 32-bit value, and 0xFFFF8ECE ^ 0xFFFF8ECC = 2. The eight calls in check
        // (-28977 to -28984) map to the distinct slots 0 to 7.
        int index_ = (index ^ 0xffff8ecc) & 0xffff;
        // Decodes at most once per slot; later calls return the cached interned string.
        if (decodedStrings[index_] == null) {
            // Works on a copy of the encoded characters, so lookupStrings keeps the encoded form.
            char[] table = lookupStrings[index_].toCharArray();
            int xorKey2;
            // The first encoded character, cut to one byte, selects a base key from a 256-entry
            // substitution table; a value of 255 falls to the default branch.
            switch (table[0] & 0xff) {
                case 0: xorKey2 = 87; break;
                case 1: xorKey2 = 90; break;
                case 2: xorKey2 = 236; break;
                case 3: xorKey2 = 54; break;
                case 4: xorKey2 = 175; break;
                case 5: xorKey2 = 129; break;
                case 6: xorKey2 = 114; break;
                case 7: xorKey2 = 173; break;
                case 8: xorKey2 = 130; break;
                case 9: xorKey2 = 148; break;
                case 10: xorKey2 = 197; break;
                case 11: xorKey2 = 10; break;
                case 12: xorKey2 = 177; break;
                case 13: xorKey2 = 171; break;
                case 14: xorKey2 = 253; break;
                case 15: xorKey2 = 219; break;
                case 16: xorKey2 = 207; break;
                case 17: xorKey2 = 59; break;
                case 18: xorKey2 = 14; break;
                case 19: xorKey2 = 109; break;
                case 20: xorKey2 = 154; break;
                case 21: xorKey2 = 86; break;
                case 22: xorKey2 = 155; break;
                case 23: xorKey2 = 247; break;
                case 24: xorKey2 = 116; break;
                case 25: xorKey2 = 82; break;
                case 26: xorKey2 = 12; break;
                case 27: xorKey2 = 181; break;
                case 28: xorKey2 = 205; break;
                case 29: xorKey2 = 179; break;
                case 30: xorKey2 = 20; break;
                case 31: xorKey2 = 123; break;
                case 32: xorKey2 = 28; break;
                case 33: xorKey2 = 172; break;
                case 34: xorKey2 = 23; break;
                case 35: xorKey2 = 137; break;
                case 36: xorKey2 = 192; break;
                case 37: xorKey2 = 251; break;
                case 38: xorKey2 = 52; break;
                case 39: xorKey2 = 140; break;
                case 40: xorKey2 = 67; break;
                case 41: xorKey2 = 149; break;
                case 42: xorKey2 = 118; break;
                case 43: xorKey2 = 218; break;
                case 44: xorKey2 = 157; break;
                case 45: xorKey2 = 0; break;
                case 46: xorKey2 = 102; break;
                case 47: xorKey2 = 162; break;
                case 48: xorKey2 = 22; break;
                case 49: xorKey2 = 94; break;
                case 50: xorKey2 = 84; break;
                case 51: xorKey2 = 121; break;
                case 52: xorKey2 = 70; break;
                case 53: xorKey2 = 202; break;
                case 54: xorKey2 = 156; break;
                case 55: xorKey2 = 83; break;
                case 56: xorKey2 = 101; break;
                case 57: xorKey2 = 79; break;
                case 58: xorKey2 = 186; break;
                case 59: xorKey2 = 213; break;
                case 60: xorKey2 = 72; break;
                case 61: xorKey2 = 165; break;
                case 62: xorKey2 = 167; break;
                case 63: xorKey2 = 120; break;
                case 64: xorKey2 = 8; break;
                case 65: xorKey2 = 184; break;
                case 66: xorKey2 = 1; break;
                case 67: xorKey2 = 237; break;
                case 68: xorKey2 = 169; break;
                case 69: xorKey2 = 233; break;
                case 70: xorKey2 = 68; break;
                case 71: xorKey2 = 97; break;
                case 72: xorKey2 = 131; break;
                case 73: xorKey2 = 232; break;
                case 74: xorKey2 = 2; break;
                case 75: xorKey2 = 199; break;
                case 76: xorKey2 = 250; break;
                case 77: xorKey2 = 64; break;
                case 78: xorKey2 = 222; break;
                case 79: xorKey2 = 225; break;
                case 80: xorKey2 = 152; break;
                case 81: xorKey2 = 41; break;
                case 82: xorKey2 = 104; break;
                case 83: xorKey2 = 132; break;
                case 84: xorKey2 = 18; break;
                case 85: xorKey2 = 243; break;
                case 86: xorKey2 = 141; break;
                case 87: xorKey2 = 204; break;
                case 88: xorKey2 = 144; break;
                case 89: xorKey2 = 255; break;
                case 90: xorKey2 = 113; break;
                case 91: xorKey2 = 91; break;
                case 92: xorKey2 = 211; break;
                case 93: xorKey2 = 5; break;
                case 94: xorKey2 = 73; break;
                case 95: xorKey2 = 96; break;
                case 96: xorKey2 = 15; break;
                case 97: xorKey2 = 163; break;
                case 98: xorKey2 = 89; break;
                case 99: xorKey2 = 187; break;
                case 100: xorKey2 = 203; break;
                case 101: xorKey2 = 170; break;
                case 102: xorKey2 = 166; break;
                case 103: xorKey2 = 231; break;
                case 104: xorKey2 = 3; break;
                case 105: xorKey2 = 47; break;
                case 106: xorKey2 = 16; break;
                case 107: xorKey2 = 139; break;
                case 108: xorKey2 = 21; break;
                case 109: xorKey2 = 242; break;
                case 110: xorKey2 = 223; break;
                case 111: xorKey2 = 95; break;
                case 112: xorKey2 = 127; break;
                case 113: xorKey2 = 241; break;
                case 114: xorKey2 = 98; break;
                case 115: xorKey2 = 63; break;
                case 116: xorKey2 = 226; break;
                case 117: xorKey2 = 57; break;
                case 118: xorKey2 = 105; break;
                case 119: xorKey2 = 49; break;
                case 120: xorKey2 = 38; break;
                case 121: xorKey2 = 88; break;
                case 122: xorKey2 = 249; break;
                case 123: xorKey2 = 147; break;
                case 124: xorKey2 = 178; break;
                case 125: xorKey2 = 55; break;
                case 126: xorKey2 = 240; break;
                case 127: xorKey2 = 19; break;
                case 128: xorKey2 = 60; break;
                case 129: xorKey2 = 34; break;
                case 130: xorKey2 = 228; break;
                case 131: xorKey2 = 37; break;
                case 132: xorKey2 = 212; break;
                case 133: xorKey2 = 62; break;
                case 134: xorKey2 = 128; break;
                case 135: xorKey2 = 33; break;
                case 136: xorKey2 = 24; break;
                case 137: xorKey2 = 119; break;
                case 138: xorKey2 = 75; break;
                case 139: xorKey2 = 9; break;
                case 140: xorKey2 = 40; break;
                case 141: xorKey2 = 32; break;
                case 142: xorKey2 = 216; break;
                case 143: xorKey2 = 158; break;
                case 144: xorKey2 = 185; break;
                case 145: xorKey2 = 31; break;
                case 146: xorKey2 = 254; break;
                case 147: xorKey2 = 66; break;
                case 148: xorKey2 = 198; break;
                case 149: xorKey2 = 193; break;
                case 150: xorKey2 = 183; break;
                case 151: xorKey2 = 134; break;
                case 152: xorKey2 = 145; break;
                case 153: xorKey2 = 74; break;
                case 154: xorKey2 = 201; break;
                case 155: xorKey2 = 69; break;
                case 156: xorKey2 = 229; break;
                case 157: xorKey2 = 230; break;
                case 158: xorKey2 = 27; break;
                case 159: xorKey2 = 111; break;
                case 160: xorKey2 = 78; break;
                case 161: xorKey2 = 135; break;
                case 162: xorKey2 = 125; break;
                case 163: xorKey2 = 112; break;
                case 164: xorKey2 = 45; break;
                case 165: xorKey2 = 133; break;
                case 166: xorKey2 = 122; break;
                case 167: xorKey2 = 182; break;
                case 168: xorKey2 = 246; break;
                case 169: xorKey2 = 44; break;
                case 170: xorKey2 = 108; break;
                case 171: xorKey2 = 80; break;
                case 172: xorKey2 = 235; break;
                case 173: xorKey2 = 151; break;
                case 174: xorKey2 = 142; break;
                case 175: xorKey2 = 191; break;
                case 176: xorKey2 = 29; break;
                case 177: xorKey2 = 238; break;
                case 178: xorKey2 = 117; break;
                case 179: xorKey2 = 208; break;
                case 180: xorKey2 = 164; break;
                case 181: xorKey2 = 6; break;
                case 182: xorKey2 = 30; break;
                case 183: xorKey2 = 224; break;
                case 184: xorKey2 = 200; break;
                case 185: xorKey2 = 17; break;
                case 186: xorKey2 = 234; break;
                case 187: xorKey2 = 106; break;
                case 188: xorKey2 = 174; break;
                case 189: xorKey2 = 168; break;
                case 190: xorKey2 = 56; break;
                case 191: xorKey2 = 42; break;
                case 192: xorKey2 = 215; break;
                case 193: xorKey2 = 248; break;
                case 194: xorKey2 = 76; break;
                case 195: xorKey2 = 210; break;
                case 196: xorKey2 = 214; break;
                case 197: xorKey2 = 209; break;
                case 198: xorKey2 = 221; break;
                case 199: xorKey2 = 153; break;
                case 200: xorKey2 = 71; break;
                case 201: xorKey2 = 103; break;
                case 202: xorKey2 = 53; break;
                case 203: xorKey2 = 245; break;
                case 204: xorKey2 = 81; break;
                case 205: xorKey2 = 190; break;
                case 206: xorKey2 = 61; break;
                case 207: xorKey2 = 189; break;
                case 208: xorKey2 = 124; break;
                case 209: xorKey2 = 161; break;
                case 210: xorKey2 = 194; break;
                case 211: xorKey2 = 176; break;
                case 212: xorKey2 = 195; break;
                case 213: xorKey2 = 136; break;
                case 214: xorKey2 = 35; break;
                case 215: xorKey2 = 146; break;
                case 216: xorKey2 = 13; break;
                case 217: xorKey2 = 11; break;
                case 218: xorKey2 = 220; break;
                case 219: xorKey2 = 180; break;
                case 220: xorKey2 = 217; break;
                case 221: xorKey2 = 252; break;
                case 222: xorKey2 = 159; break;
                case 223: xorKey2 = 65; break;
                case 224: xorKey2 = 160; break;
                case 225: xorKey2 = 110; break;
                case 226: xorKey2 = 143; break;
                case 227: xorKey2 = 93; break;
                case 228: xorKey2 = 100; break;
                case 229: xorKey2 = 4; break;
                case 230: xorKey2 = 50; break;
                case 231: xorKey2 = 244; break;
                case 232: xorKey2 = 138; break;
                case 233: xorKey2 = 196; break;
                case 234: xorKey2 = 48; break;
                case 235: xorKey2 = 239; break;
                case 236: xorKey2 = 36; break;
                case 237: xorKey2 = 126; break;
                case 238: xorKey2 = 25; break;
                case 239: xorKey2 = 7; break;
                case 240: xorKey2 = 58; break;
                case 241: xorKey2 = 150; break;
                case 242: xorKey2 = 51; break;
                case 243: xorKey2 = 107; break;
                case 244: xorKey2 = 77; break;
                case 245: xorKey2 = 26; break;
                case 246: xorKey2 = 46; break;
                case 247: xorKey2 = 115; break;
                case 248: xorKey2 = 99; break;
                case 249: xorKey2 = 227; break;
                case 250: xorKey2 = 188; break;
                case 251: xorKey2 = 206; break;
                case 252: xorKey2 = 92; break;
                case 253: xorKey2 = 39; break;
                case 254: xorKey2 = 85; break;
                default: xorKey2 = 43; break;
            }
            // The low byte of the caller's key minus the base key, kept in 0..255, seeds the
            // decoding of even positions; for example, key 2246 is 0x08C6, and with a base key of
            // 87 this gives 198 - 87 = 111.
            int decodeKey1 = (key & 0xff) - xorKey2;
            if (decodeKey1 < 0) {
                decodeKey1 += 256;
            }
            // The key's second byte seeds the odd positions in the same way; for key 2246 that
            // byte is 8, and 8 - 87 = -79 wraps to 177.
            int decodeKey2 = ((key & 0xffff) >>> 8) - xorKey2;
            if (decodeKey2 < 0) {
                decodeKey2 += 256;
            }
            // Even and odd positions use separate running keys, and after each character its key
            // is rotated right by three bits within one byte and XORed with the character just
            // decoded, so each character depends on every earlier character of the same parity.
            for (int i = 0; i < table.length; i++) {
                if (i % 2 == 0) {
                    table[i] = (char) (table[i] ^ decodeKey1);
                    decodeKey1 = ((decodeKey1 >>> 3 | decodeKey1 << 5) ^ table[i]) & 0xff;
                } else {
                    table[i] = (char) (table[i] ^ decodeKey2);
                    decodeKey2 = ((decodeKey2 >>> 3 | decodeKey2 << 5) ^ table[i]) & 0xff;
                }
            }
            // Stores the interned result in the slot, so later calls and equal texts elsewhere
            // share one instance.
            decodedStrings[index_] = new String(table).intern();
        }
        return decodedStrings[index_];
    }
}
