package com.tellenix.glservice.jconfig;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A data source that executes a statement against the database before closing the data source.
 */
class CleaningDataSource extends HikariDataSource {
    CleaningDataSource(final HikariConfig configuration) {
        super(configuration);
    }

    @Override
    public void close() {
        final JdbcTemplate template = new JdbcTemplate(this);
        try {
            template.execute(DataSourceSupport.closingStatement());
        } catch (final RuntimeException ignore) {
        }
        super.close();
    }
}
