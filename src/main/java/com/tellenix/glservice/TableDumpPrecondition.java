/*
 * Liquibase custom precondition that reads every row of one named table through the database's
 * JDBC connection and writes each row to the log as a map from column name to value, without
 * judging the data. Each value is converted by its JDBC type code: booleans stay booleans, integer
 * types widen to long, dates and times become their string form, text and CLOBs become strings,
 * binary becomes hex prefixed with '$', and any other type becomes a marker plus the numeric type
 * code. The table name must be set before check runs. Log and query text come from STRINGS, which
 * the static initializer fills when the class loads.
 */
package com.tellenix.glservice;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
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

public class TableDumpPrecondition implements CustomPrecondition {

    private static final Logger log = LoggerFactory.getLogger(TableDumpPrecondition.class);

    private static final String[] STRINGS;

    /**
     * Stays null until setTableName is called; check treats null as a configuration error.
     */
    private String tableName = null;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String theTable) {
        tableName=theTable;
    }

    @Override
    public void check(Database database) throws CustomPreconditionFailedException, CustomPreconditionErrorException {

        // Rejects a missing table name before any connection or statement is opened.
        if (tableName == null) throw new CustomPreconditionErrorException(STRINGS[0]);

        log.info(STRINGS[2]+tableName);

        // The cast requires a JDBC-backed connection; any other connection type throws
        // ClassCastException, which the catch below rewraps. Try-with-resources closes the
        // statement, and under JDBC closing a statement also closes its open ResultSet.
        try (Statement queryStmt = ((JdbcConnection) database.getConnection()).createStatement()) {

            // The query text is STRINGS[3] with the table name appended directly after it.
            String queryString = STRINGS[3] + tableName;
            ResultSet resultSet =queryStmt.executeQuery(queryString);

            int rowNum = 0;
            while (resultSet.next())
            {
                int columnCount = resultSet.getMetaData().getColumnCount();

                // A new map per row, so each log line carries only that row's columns.
                Map<String, Object> rowDataMap = new HashMap<>();

                // JDBC column indexes are 1-based, so the loop runs from 1 to columnCount
                // inclusive.
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = resultSet.getMetaData().getColumnName(i);

                    // The column named STRINGS[7] is left out of every logged row.
                    if (STRINGS[7].equals(columnName)) continue;

                    int type = resultSet.getMetaData().getColumnType(i);

                    switch(type) {
                        case Types.BOOLEAN:
                        case Types.BIT:
                            rowDataMap.put(columnName, resultSet.getBoolean(i));
                            break;

                        case Types.BIGINT:
                        case Types.TINYINT:
                        case Types.SMALLINT:
                        case Types.INTEGER:
                        case Types.NUMERIC:
                            // All integer widths are read with getLong, so integer map values
                            // share one Java type.
                            rowDataMap.put(columnName, resultSet.getLong(i));
                            break;

                        case java.sql.Types.DATE:
                            Date date = resultSet.getDate(i);
                            // A SQL NULL stays a real null rather than the text "null"; a date
                            // renders as yyyy-mm-dd.
                            rowDataMap.put(columnName, date == null ? null : date.toString());
                            break;
                        case java.sql.Types.TIME:
                        case Types.TIME_WITH_TIMEZONE:
                            Time time = resultSet.getTime(i);
                            rowDataMap.put(columnName, time == null ? null : time.toString());
                            break;
                        case java.sql.Types.TIMESTAMP:
                        case Types.TIMESTAMP_WITH_TIMEZONE:
                            Timestamp timestamp = resultSet.getTimestamp(i);
                            rowDataMap.put(columnName, timestamp == null ? null : timestamp.toString());
                            break;
                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.NCHAR:
                        case Types.NVARCHAR:
                        case Types.LONGNVARCHAR:
                            rowDataMap.put(columnName, resultSet.getString(i));
                            break;

                        case Types.BINARY:
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BLOB:
                            byte[] blob = resultSet.getBytes(i);
                            // Bytes {0x0A, 0xFF} become "$0aff", since encodeHexString writes
                            // lowercase hex. A SQL NULL becomes STRINGS[5] instead.
                            String hexValue = blob==null?STRINGS[5]:'$'+Hex.encodeHexString(blob);
                            rowDataMap.put(columnName, hexValue);
                            break;
                        case Types.NCLOB:
                        case Types.CLOB: rowDataMap.put(columnName, resultSet.getString(i)); break;

                        case Types.NULL: rowDataMap.put(columnName, null); break;

                        case Types.ARRAY:
                        case Types.DATALINK:
                        case Types.DECIMAL:
                        case Types.DISTINCT:
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.JAVA_OBJECT:
                        case Types.OTHER:
                        case Types.REAL:
                        case Types.REF:
                        case Types.REF_CURSOR:
                        case Types.ROWID:
                        case Types.SQLXML:
                        case Types.STRUCT:
                        // The explicit cases above this label add no special handling; they and
                        // any unknown code all store STRINGS[4] followed by the numeric type code.
                        // For example, DOUBLE (code 8) stores STRINGS[4] + "8".
                        default:
                            rowDataMap.put(columnName, STRINGS[4]+type+"");
                    }
                }

                // rowNum is pre-incremented, so the first row is logged as row 1. The three
                // arguments fill the SLF4J placeholders in STRINGS[1].
                log.info(STRINGS[1], tableName, ++rowNum, rowDataMap);
            }

        } catch (Exception e) {
            // Every exception, including SQL errors and a failed cast, becomes a precondition
            // error carrying the original cause.
            throw new CustomPreconditionErrorException(STRINGS[6], e);
        }

    }

    // Decodes the string table used by this class.
    static {
        // Eight slots, matching indexes 0 to 7 as read in check.
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // A char used as an int length, so each chunk's size is a character code.
        char chunkLength = '2';
        int pos = -1;
        outer:
        while (!packed.isEmpty()) {
            // The first chunk of each outer pass uses key 120; the follow-up chunk in stage 0 uses
            // key 81.
            int key = 120;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 23;
                            break;
                        case 2:
                            mask = 32;
                            break;
                        case 3:
                            mask = 87;
                            break;
                        case 4:
                            mask = 55;
                            break;
                        case 5:
                            mask = 94;
                            break;
                        default:
                            mask = 117;
                            break;
                    }
                    // Each character is XORed with key XOR a mask picked by position mod 7. For
                    // example, position 8 gives 8 % 7 = 1, so mask 23.
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        // The character right after a chunk gives the next chunk's length; running
                        // past packedLength ends decoding.
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = '\u001c';
                        pos = -1;
                        break;
                }
                key = 81;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
        // Assigned once, so the final field is set before check can run.
        STRINGS = decoded;
    }
}
