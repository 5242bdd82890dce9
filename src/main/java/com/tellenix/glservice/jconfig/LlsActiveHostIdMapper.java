/*
 * Turns each JDBC result row into a HostId for Spring's JdbcTemplate. It reads the host id text
 * and a numeric type code from two columns whose names are decoded once in a static block. It then
 * converts the code with HostIdType.findId and builds the result with HostId.newInstance.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result row to a {@code HostId}.
 *
 */
public class LlsActiveHostIdMapper implements RowMapper<HostId> {

    /**
     * Index 0 holds the host id column name and index 1 holds the type column name.
     */
    private static final String[] columnNames;

    @Override
    public HostId mapRow(final ResultSet resultSet, final int index) throws SQLException {
        final String hostIdString = resultSet.getNString(columnNames[0]);
        return HostId.newInstance(HostIdType.findId(resultSet.getInt(columnNames[1])), hostIdString);
    }

    static {
        final String[] names = new String[2];
        // The first entry's length comes from the char argument, here 19; later lengths are read
        // from the packed text itself.
        decodeStrings("", '\u0013', 20, names, 0);
        columnNames = names;
    }

    /**
     * Decodes a packed string table in which every entry after the first
     * is preceded by a character holding its length.
     */
    private static int decodeStrings(final String packed, final char firstLength, final int key,
            final String[] target, final int offset) {
        int index = offset;
        int entryLength = firstLength;
        int position = 0;
        if (packed.isEmpty()) return index;
        while (true) {
            // The XOR index i restarts at 0 for every entry, so each entry is keyed from its own
            // first character.
            final char[] chars = packed.substring(position, position + entryLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ xorKey(i)));
            }
            target[index++] = new String(chars).intern();
            position += entryLength;
            // The return value is the next free target index. Example: first length 3 and packed
            // "abc", then the char 2, then "de". Entry one is chars 0 to 2, then position becomes
            // 4 after reading the length, entry two is chars 4 and 5, and position 6 ends the
            // loop, returning offset plus 2.
            if (position >= packed.length()) {
                return index;
            }
            entryLength = packed.charAt(position);
            position++;
        }
    }

    /**
     * The key cycles every 7 positions, so position 9 maps to case 2.
     */
    private static int xorKey(final int position) {
        switch (position % 7) {
            case 0:
                return 55;
            case 1:
                return 123;
            case 2:
                return 69;
            case 3:
                return 24;
            case 4:
                return 117;
            case 5:
                return 83;
            default:
                return 65;
        }
    }

}
