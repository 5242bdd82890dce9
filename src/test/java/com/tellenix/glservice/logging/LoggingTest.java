/*
 * Runs once for each listed logging style. Each run points the LOG_FILE system property at a temp
 * file, loads that style's configuration and logs one formatted message. The JSON styles are then
 * checked for their level and message fields, and the others for the INFO level and the logger
 * name in the text line.
 */
package com.tellenix.glservice.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The logging bootstrap loads each file style's logback configuration, and a message logged
 * through FormatLogger lands formatted in the file the configuration writes.
 */
class LoggingTest {

    @TempDir
    Path folder;

    @AfterEach
    void forgetLogFile() {
        // Cleared after each run so the path into a deleted temp folder does not leak into later
        // tests.
        System.clearProperty("LOG_FILE");
    }

    @ParameterizedTest
    @EnumSource(value = LoggingStyle.class, names = {"CONTINUOUS", "DAILY_ROLLOVER", "JSON", "JSON_ROLLOVER"})
    void formattedMessageLandsInTheConfiguredFile(LoggingStyle style) throws Exception {
        Path logFile = folder.resolve("glservice.log");
        // Set before the configuration loads, because logback resolves the LOG_FILE variable when
        // it reads the configuration.
        System.setProperty("LOG_FILE", logFile.toString());

        LoggingBootstrap.configureFromResource(style.getConfiguration());
        // The placeholders {0}, {1} and {2} take f1, 2.0 and host-7, giving the exact text the
        // assertions look for.
        FormatLogger.getLogger(LoggingTest.class).fmtInfo("Feature {0} {1} granted to {2}", "f1", "2.0", "host-7");

        String written = Files.readString(logFile);
        assertTrue(written.contains("Feature f1 2.0 granted to host-7"), written);
        if (style.name().startsWith("JSON")) {
            assertTrue(written.contains("\"level\":\"INFO\""), written);
            assertTrue(written.contains("\"message\":\"Feature f1 2.0 granted to host-7\""), written);
        } else {
            assertTrue(written.contains(" INFO  [") && written.contains("LoggingTest"), written);
        }
    }
}
