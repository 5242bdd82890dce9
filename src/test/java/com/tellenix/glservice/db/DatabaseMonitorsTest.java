package com.tellenix.glservice.db;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.jconfig.UllsDatabaseBeanConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The database size monitor of the locally deployed server, as its configuration builds it, reports the
 * size of the H2 database file in the configured folder.
 * <p>
 * The free-space monitor (DatabaseFreeSpaceMonitorBean) has no test: its constructor builds its file system
 * root from a hidden string, so it can't be built here.
 */
class DatabaseMonitorsTest {

    @TempDir
    Path folder;

    @Test
    void sizeMonitorReportsTheDatabaseFileSize() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.singletonMap("database.directory", folder.toString())));
            context.register(UllsDatabaseBeanConfiguration.class);
            context.refresh();

            final Path databaseFile = new File(folder.toFile(), "database.mv.db").toPath();
            final long before = Files.size(databaseFile);
            final long reported = context.getBean(DbSizeMonitor.class).databaseSizeBytes();
            final long after = Files.size(databaseFile);
            assertTrue(before > 0);
            assertTrue(reported >= before && reported <= after, "reported " + reported + ", file " + before);
        }
    }
}
