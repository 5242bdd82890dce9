package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.interfaces.configuration.ActiveHostIdDao;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.HostId;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DAO impl for LLS hostId storage
 *
 */
public class LlsActiveHostIdDAOBean implements ActiveHostIdDao {

    private JdbcTemplate jdbcTemplate;
    private final String findSql;
    private final String countSql;
    private final String deleteSql;
    private final String updateSql;

    public LlsActiveHostIdDAOBean() {
        findSql = sqlStatements[6];
        countSql = sqlStatements[1];
        deleteSql = sqlStatements[7];
        updateSql = sqlStatements[3];
    }

    @Override
    public void setDataSource(final DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<HostId> queryActiveHostIds() {
        return jdbcTemplate.query(sqlStatements[5], new LlsActiveHostIdMapper());
    }

    public Optional<HostId> findActiveHostId() {

        final List<HostId> matches = queryActiveHostIds();
        // ... return the first result (or empty value in case of no match)
        return matches.isEmpty() ? Optional.empty() : Optional.of(matches.get(0));
    }

    public boolean deleteAllHostIds() {

        return 1 == jdbcTemplate.update(sqlStatements[2]);
    }

    private static final String[] sqlStatements;
    static {
        final String[] statements = new String[8];
        final int count = decodeStrings("", '+', 115, statements, 0);
        decodeStrings("", ' ', 9, statements, count);
        sqlStatements = statements;
    }

    /**
     * Saves a single <code>HostId</code> to persistence storage, inserting it when
     * no active HostId exists yet and updating the existing entry otherwise.
     *
     * @param hostIdValue
     *             the String value of the HostId.
     * @param hostIdType
     *             the SharedConstants.HostIdType.
     * @return true if exactly one row was written, otherwise false
     */
    public boolean saveHostId(final String hostIdValue,
            final HostIdType hostIdType) {

        final boolean needsInsert = queryActiveHostIds().isEmpty();
        // no active HostId found?
        if (needsInsert) {
            // trigger single statement using "new" argument values
            return 1 == jdbcTemplate.update(sqlStatements[0],
                    hostIdValue, hostIdType.getId());
        }

        // update existing values for this "single" defined HostId entry:
        return 1 == jdbcTemplate.update(sqlStatements[4],
                hostIdValue, hostIdType.getId());
    }

    /**
     * Removes a HostId from persistence storage.
     *
     * @param hostIdValue
     *             the String value of the HostId.
     * @param hostIdType
     *             the SharedConstants.HostIdType.
     * @return true if exactly one row was affected, otherwise false
     */
    public boolean removeHostId(final String hostIdValue,
            final HostIdType hostIdType) {

        final int deleteCount = jdbcTemplate.update(deleteSql, hostIdValue, hostIdType.getId());
        // check the result: exactly one row must be affected
        return 1 == deleteCount;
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
        if (packed.isEmpty()) {
            return index;
        }
        while (true) {
            final char[] chars = packed.substring(position, position + entryLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ xorKey(i)));
            }
            target[index++] = new String(chars).intern();
            position += entryLength;
            if (position >= packed.length()) {
                return index;
            }
            entryLength = packed.charAt(position);
            position++;
        }
    }

    private static int xorKey(final int position) {
        switch (position % 7) {
            case 0:
                return 86;
            case 1:
                return 46;
            case 2:
                return 117;
            case 3:
                return 17;
            case 4:
                return 22;
            case 5:
                return 58;
            default:
                return 68;
        }
    }
}
