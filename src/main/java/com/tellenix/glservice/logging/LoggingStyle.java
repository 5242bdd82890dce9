package com.tellenix.glservice.logging;

/**
 * The ways the service writes its log, each a logback configuration on the class path that
 * {@link LoggingBootstrap#configureFromResource(String)} loads.
 * <p>
 * The configurations write to the file named by the system property {@code LOG_FILE} (Spring Boot's
 * name for it), or {@code glservice.log} in the temporary directory when it is not set; the rolling
 * styles keep 31 days.
 */
public enum LoggingStyle {
    /** Plain text to the console, without timestamps: the system journal adds its own. */
    SYSTEMD("logback-systemd.xml"),
    /** One JSON object a line, to one file. */
    JSON("logback-json.xml"),
    /** One JSON object a line, to a file that rolls over daily. */
    JSON_ROLLOVER("logback-json-rollover.xml"),
    /** Plain text to a file that rolls over daily. */
    DAILY_ROLLOVER("logback-daily-rollover.xml"),
    /** Plain text to one file. */
    CONTINUOUS("logback-continuous.xml");

    private final String configuration;

    LoggingStyle(String fileName) {
        this.configuration = "com/tellenix/glservice/logging/" + fileName;
    }

    /**
     * @return the class path resource of the style's logback configuration
     */
    public String getConfiguration() {
        return configuration;
    }
}
