/*
 * Implements a Liquibase custom precondition that, on PostgreSQL, runs a count query parameterized
 * by a constraint name and a table name. Both names must be set through the setters before check
 * runs, and a missing name is reported as a precondition error. On PostgreSQL a zero count fails
 * the precondition, MSSQL and H2 pass without any check, and any other database is an error. All
 * message and query text comes from an array filled when the class loads.
 */
package com.tellenix.glservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.core.H2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomPreconditionErrorException;
import liquibase.exception.CustomPreconditionFailedException;
import liquibase.precondition.CustomPrecondition;

public class FKConstraintExistsPrecondition implements CustomPrecondition {
    private String tableName = null;
    private String constraintName = null;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }

    @Override
    public void check(Database database) throws CustomPreconditionFailedException, CustomPreconditionErrorException {
        if (tableName == null) {
            throw new CustomPreconditionErrorException(messages[1]);
        }
        if (constraintName == null) {
            throw new CustomPreconditionErrorException(messages[3]);
        }
        if (database instanceof PostgresDatabase) {
            JdbcConnection conn = ((JdbcConnection) database.getConnection());
            Connection jdbc = conn.getWrappedConnection();
            ResultSet rs = null;
            String sql = messages[5];
            // The constraint name binds to the first placeholder and the table name to the second,
            // so the packed query must use that order.
            try (PreparedStatement stmnt = jdbc.prepareStatement(sql)) {
                stmnt.setString(1, constraintName);
                stmnt.setString(2, tableName);
                rs = stmnt.executeQuery();
                rs.next();
                long count = rs.getLong(1);
                // A zero count is a failure, not an error, so Liquibase treats it as the
                // precondition not being met rather than as a broken check.
                if(count == 0){
                    throw new CustomPreconditionFailedException(messages[4]+constraintName+messages[6]);
                }
            } catch (SQLException ex) {
                // The failed exception thrown above is not a SQLException, so only driver errors
                // land here and become precondition errors.
                throw new CustomPreconditionErrorException(messages[2]+ex.getLocalizedMessage());
            }
        } else if (database instanceof MSSQLDatabase) {
            // nothing to check for this database
        } else if (database instanceof H2Database) {
            // nothing to check for this database
        } else {
            throw new CustomPreconditionErrorException(messages[0] + database.getClass().getName());
        }
    }

    private static final String[] messages;

    // decodes the two packed message blocks
    static {
        String[] decoded = new String[7];
        // The returned count makes the second block write after the first, filling one shared
        // seven-slot array.
        int count = unpackMessages("", '\u001a', 93, decoded, 0);
        unpackMessages("", 'e', 72, decoded, count);
        messages = decoded;
    }

    /**
     * Decodes one packed block; each segment after the first is preceded by its length.
     *
     * @return the index after the last decoded message
     */
    private static int unpackMessages(String packed, char firstLength, int base, String[] target, int start) {
        int count = start;
        int packedLength = packed.length();
        char segmentLength = firstLength;
        int index = -1;
        // A block with no characters decodes nothing and leaves the start index unchanged.
        if (packedLength == 0) return count;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 19;
                        break;
                    case 5:
                        key = 125;
                        break;
                    default:
                        key = 113;
                        break;
                }
                // Each character is XORed with the block's base combined with a key that repeats
                // every seven positions, so each block decodes with its own base.
                chars[pos] = (char) (chars[pos] ^ (base ^ key));
            }
            target[count++] = new String(chars).intern();
            index += segmentLength;
            if (index >= packedLength) {
                return count;
            }
            // The character after a segment gives the next segment's length, and the increment at
            // the top of the loop steps past it.
            segmentLength = packed.charAt(index);
        }
    }
}
