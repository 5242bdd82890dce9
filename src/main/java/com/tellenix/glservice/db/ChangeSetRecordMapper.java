package com.tellenix.glservice.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Provide a mapping of change set table rows to change set records.
 * @see ChangeSetRecord
 */
class ChangeSetRecordMapper implements RowMapper<ChangeSetRecord> {

    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    @Override
    public ChangeSetRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new ChangeSetRecord(rs);
    }

}
