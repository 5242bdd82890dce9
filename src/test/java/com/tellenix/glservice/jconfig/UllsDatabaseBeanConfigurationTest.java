package com.tellenix.glservice.jconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.db.DbSizeMonitor;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Scratch test: the database configuration builds the embedded H2 file database in the configured
 * folder, runs the changelog, and provides the entity manager factory and transaction manager.
 */
class UllsDatabaseBeanConfigurationTest {

    @TempDir
    Path folder;

    @Test
    void buildsDatabaseWithSchema() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.singletonMap("database.directory", folder.toString())));
            context.register(UllsDatabaseBeanConfiguration.class);
            context.refresh();

            final JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            final List<String> tables = jdbc.queryForList(
                    "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", String.class);
            assertTrue(tables.contains("GLS_SERVER_INSTANCE"));
            assertTrue(tables.contains("GLS_FEATURE_SLICE"));
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM SEQUENCE WHERE SEQ_NAME = ?", Integer.class, "GLS_SEQUENCE"));
            assertNotNull(context.getBean(EntityManagerFactory.class));
            assertNotNull(context.getBean(PlatformTransactionManager.class));
            assertTrue(new File(folder.toFile(), "database.mv.db").isFile());
        }
    }
}
