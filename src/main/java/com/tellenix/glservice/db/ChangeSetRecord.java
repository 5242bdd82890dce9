/*
 * Holds one change set table row as seven immutable strings, built either from arguments or from a
 * JDBC ResultSet. The static initializer fills messages before any constructor or toString runs,
 * because class loading completes it first. Both the column labels for the ResultSet constructor
 * and the text fragments for toString come from that array.
 */
package com.tellenix.glservice.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the contents of several columns of a Liquibase change set row. The class is
 * a simple data holder; it has a constructor that takes an argument list, one that
 * initializes itself from a {@code ResultSet}, and a {@code toString} implementation.
 * 
 * @see ChangeSetRecordMapper
 */
@SuppressWarnings("PackageVisibleField")
class ChangeSetRecord {

    /**
     * Every field is public and final, so it is set exactly once, by the argument constructor.
     */
    public final String id;
    public final String dateExecuted;
    public final String execType;
    public final String md5sum;
    public final String liquibaseVersion;
    public final String contexts;
    public final String labels;
    /**
     * Has 14 slots. The ResultSet constructor and toString read them by fixed index, not in array
     * order.
     */
    private static final String[] messages;

    static {
        // Column names and labels are stored encoded and decoded once when the class is loaded.
        String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The char value '\t' is 9, so the first chunk is 9 characters long. After each chunk, the
        // next character gives the length of the following chunk.
        int partLength = '\t';
        int key = 15;
        boolean lastBlock = false;
        int index = -1;
        while (!encoded.isEmpty()) {
            // Moves past the length character, or from -1 to 0 on the first pass.
            index++;
            char[] chars = encoded.substring(index, index + partLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 100;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // XOR with key ^ mask, where mask repeats every 7 positions; applying the same XOR
                // again restores the original character.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += partLength;
            // If characters remain, the one at index holds the next chunk's length.
            if (index < encodedLength) {
                partLength = encoded.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Starts a second block with key 13 and a first length of 10. Because lastBlock is now
            // true, running out of characters in this block ends the loop.
            encoded = "";
            encodedLength = encoded.length();
            partLength = '\n';
            key = 13;
            lastBlock = true;
            index = -1;
        }
        messages = decoded;
    }

    private static String nullToEmpty(final String concern) {
        return (concern == null) ? "" : concern;
    }

    public ChangeSetRecord(final String id, final String dateExecuted,
            final String execType, final String md5sum, final String liquibaseVersion,
            final String contexts, final String labels) {
        this.id = id;
        this.dateExecuted = dateExecuted;
        this.execType = execType;
        this.md5sum = md5sum;
        this.liquibaseVersion = liquibaseVersion;
        // Only contexts and labels turn null into an empty string; the other five fields may stay
        // null.
        this.contexts = nullToEmpty(contexts);
        this.labels = nullToEmpty(labels);
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    public ChangeSetRecord(final ResultSet rs) throws SQLException {
        // Reads seven columns by label and passes them to the argument constructor in field order,
        // so contexts and labels get the same null handling.
        this(rs.getString(messages[11]),
                rs.getString(messages[13]),
                rs.getString(messages[10]),
                rs.getString(messages[1]),
                rs.getString(messages[0]),
                rs.getString(messages[7]),
                rs.getString(messages[9]));
    }

    @Override
    public String toString() {
        // Each field value is preceded by a fragment from messages and followed by a single quote,
        // and the text ends with '}'.
        return new StringBuilder().append(messages[4]).append(id)
                .append('\'').append(messages[2]).append(dateExecuted).append('\'')
                .append(messages[3]).append(execType).append('\'')
                .append(messages[12]).append(md5sum).append('\'')
                .append(messages[6]).append(liquibaseVersion).append('\'')
                .append(messages[5]).append(contexts).append('\'')
                .append(messages[8]).append(labels).append('\'')
                .append('}').toString();
    }
}
