package com.tellenix.glservice.db;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Provides a RowMapper that builds a Feature from the bytes in the first column
 * of a row, returning null if the bytes cannot be read as a Feature.
 */
class FeatureRowMapper implements RowMapper<Feature> {

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    @Override
    public Feature mapRow(ResultSet rs, int rowNum) throws SQLException {
        try {
            return new Feature(rs.getBytes(1));
        } catch (FlxException ex) {
            return null;
        }
    }
}
