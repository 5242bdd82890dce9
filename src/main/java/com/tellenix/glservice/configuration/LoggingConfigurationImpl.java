/*
 * Configures Logback from the servlet context, system properties, environment variables, feature
 * toggles and ServiceConfiguration. setServletContext picks the logging directory and Logback
 * configuration file. The @PostConstruct method initializeLogging stores the bean in a static
 * field, applies the threshold and sets up GELF, either through system properties or by attaching
 * a GelfLogbackAppender under the FilteringAppender. The static instance lets the ConfigService
 * listeners and validator reach this bean later to reapply the threshold or rebuild the Graylog
 * appender. Property, profile and logger names come from a string table built once at class load.
 * A static AppenderSlot array, when set, changes how appenders are searched and whether the named
 * appender is detached.
 */
package com.tellenix.glservice.configuration;

import biz.paluch.logging.gelf.logback.GelfLogbackAppender;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.AppenderAttachable;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.interfaces.configuration.LoggingConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.logging.AppenderSlot;
import com.tellenix.glservice.logging.FilteringAppender;
import com.tellenix.glservice.logging.GelfEndpoint;
import com.tellenix.glservice.logging.JsonLogging;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.logging.LoggingBackend;
import com.tellenix.glservice.logging.LoggingMetrics;
import com.tellenix.glservice.logging.LoggingBootstrap;
import com.tellenix.glservice.types.FeatureToggle;
import com.tellenix.lm.bs.service.ConfigService;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.web.context.ServletContextAware;

/**
 * Programmatic configuration of logging: the logging directory and log file, the logging threshold
 * and the Graylog appender with its host and port.
 */
public class LoggingConfigurationImpl implements ServletContextAware, LoggingConfiguration {

    /**
     * Name of the appender that configureGraylogAppender detaches, taken from the string table
     * once the table is filled.
     */
    private static final String detachedAppenderName;
    @Autowired
    private ServiceConfiguration serviceConfig;
    @Autowired
    private Metrics metricsUtil;
    @Autowired
    private Environment environment;
    /**
     * Context path and server info are captured in setServletContext; until then the empty path
     * and null info make logServerInfo log nothing.
     */
    private String contextPath = "";
    private String serverInfo = null;
    /**
     * Set in initializeLogging and read by the config listeners through getInstance; it is null
     * before that.
     */
    private static LoggingConfigurationImpl instance;

    /**
     * Validator for the Graylog endpoint setting, handed out through getValidator.
     */
    private static final ConfigService.Validator<GlsProvider> validator;

    /**
     * Shared slot array, null by default. When non-null, findAppender examines only the first
     * appender at each level, and configureGraylogAppender always adds a new GELF appender and
     * then detaches the named one.
     */
    private static AppenderSlot[] appenders;

    /**
     * Names for properties, profiles, loggers and log messages, looked up by position.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[33];
        int count = 0;
        // The slot array starts cleared, so the first setServletContext and any findAppender call
        // see null until setServletContext installs one.
        setAppenders(null);
        // two packed blocks; every entry is its length followed by its encoded characters
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 6;
        int key = 106;
        boolean secondBlock = false;
        int pos = -1;
        // The loop runs only when the packed text has characters.
        if (packedLength > 0)
        while (true) {
            pos++;
            // The first entry uses the preset chunk length; each later entry starts one past its
            // length character, which the increment at the top of the loop skips.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 53;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                // Each character is XORed with the block key combined with a mask that cycles
                // every seven positions.
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            // When more text remains, the character at pos holds the next entry's length.
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // After the first block, the state is reset for the second block, which has its own
            // key and starting length; after the second block, decoding stops.
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = 5;
            key = 27;
            secondBlock = true;
            pos = -1;
        }
        strings = decoded;
        // Read only after the table is assigned, since the name comes from it.
        detachedAppenderName = strings[3];
        validator = new LoggingConfigurationImpl$1();
    }

    /**
     * Returns the first system property, or the second one when the first is unset; returns null
     * when neither is set.
     */
    private static String readLoggingProperty() {
        String property = System.getProperty(strings[10]);
        if (property == null) {
            property = System.getProperty(strings[16]);
        }
        return property;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        // The profile counts only when its name has text and the environment accepts it.
        boolean profileActive = (org.springframework.util.StringUtils.hasText(strings[0]) && environment.acceptsProfiles(Profiles.of(strings[0])));

        // Server info and context path are stored even when the file setup below is skipped,
        // because logServerInfo needs them.
        this.serverInfo = servletContext.getServerInfo();
        final String realPath = servletContext.getRealPath("");
        // Read once here, so the array installed at the end of this method affects only later
        // calls.
        AppenderSlot[] appenders = getAppenders();

        this.contextPath = servletContext.getContextPath();

        // File-based configuration needs the profile, a real path on disk and a non-empty context
        // path.
        if (profileActive
                && realPath != null
                && contextPath != null
                && !contextPath.isEmpty()
                && !"".equals(contextPath)) {

            // An existing property is kept. Otherwise the directory is, in order of preference,
            // the configured one, the system property plus a suffix, or the web app's real path
            // plus a suffix. The result is published as a system property for the file setup
            // below.
            if (System.getProperty(strings[5]) == null) {
                // Use the configured logging directory; otherwise derive one from the
                // system property or from the web application path.
                String loggingDir = this.serviceConfig.getLoggingDirectory();
                if (StringUtils.isBlank(loggingDir)) {

                    String loggingRootDir = readLoggingProperty();
                    if (StringUtils.isBlank(loggingRootDir)) {
                        loggingRootDir = realPath + strings[23];
                    } else {
                        loggingRootDir = loggingRootDir + strings[31];
                    }
                    loggingDir = loggingRootDir;
                }

                System.setProperty(strings[32], loggingDir);
            }

            final String loggingFileName;

            // Docker logging with no slot array takes one file, and JSON file logging with no slot
            // array takes another; every other case takes the third. When JSON is on, the log file
            // is first set in JSON mode, and with a slot array present it is then set again in
            // plain mode.
            if (FeatureToggle.ENABLE_DOCKER_LOGGING.isEnabled() && appenders == null) {
                loggingFileName = strings[7];
            } else {
                boolean jsonFile = FeatureToggle.ENABLE_JSON_FILE.isEnabled();
                if (jsonFile) {
                    JsonLogging.init();
                    LoggingBootstrap.setLogFile(System.getProperty(strings[32]), true, true);
                }
                if (jsonFile && appenders == null) {
                    loggingFileName = strings[19];
                } else {
                    LoggingBootstrap.setLogFile(System.getProperty(strings[32]), true, false);
                    loggingFileName = strings[26];
                }
            }

            // The configuration file is resolved under a directory of the web app's real path.
            final File fileLogDirectory = new File(servletContext.getRealPath(strings[27]), loggingFileName);

            LoggingBootstrap.configureFromFile(fileLogDirectory);

            // logWithLevel runs only when a non-blank property yields a level from parseThreshold.
            String property = System.getProperty(strings[14]);
            if (!StringUtils.isBlank(property)) {
                LoggingBootstrap.parseThreshold(property)
                        .ifPresent(LoggingBootstrap::logWithLevel);
            }

            // When the environment variable matches, ignoring case, one named logger is raised to
            // Level.ALL.
            if (isVerboseLoggingRequested()) {
                Logger logger = (Logger) loggerNamed(strings[2]);
                if( logger != null )
                    logger.setLevel(Level.ALL);
            }
        }

        // When an AppenderSlot is current, a fresh five-slot array replaces the shared one,
        // switching later findAppender and configureGraylogAppender calls to their slot behaviour.
        if (AppenderSlot.current() != null) {
            setAppenders(new AppenderSlot[5]);
        }
    }

    private static boolean isVerboseLoggingRequested() {
        final String env = System.getenv(strings[9]);

        // An unset variable means false.
        return env != null && env.equalsIgnoreCase(strings[29]);
    }

    @PostConstruct
    public void initializeLogging() {
        // Published first so the ConfigService listeners can reach this bean.
        instance = this;
        applyLoggingThreshold();
        // The appender path runs only when the system-property GELF setup returns false.
        if (!tryConfigureGelf()) {
            configureGraylogAppender();
        }
        logServerInfo();
        logActiveProfiles();
        LoggingMetrics.register(metricsUtil);
    }

    private void logServerInfo() {
        // A context path of "/" alone is one character and skips logging; "/app" logs.
        if (contextPath != null
                && contextPath.length() > 1
                && serverInfo != null) {
            org.slf4j.Logger logger = loggerNamed(strings[12]);
            if (logger != null) {
                logger.info(strings[6] + serverInfo);
            }
        }
    }

    private void logActiveProfiles() {
        org.slf4j.Logger logger = loggerNamed(strings[12]);
        if (logger != null) {
            logger.info(strings[22] + Arrays.toString(this.environment.getActiveProfiles()));
        }
    }

    private void applyLoggingThreshold() {
        org.slf4j.Logger logger = loggerNamed(strings[15]);
        if (logger != null) {
            LogLevel threshold = this.serviceConfig.getLoggingThreshold();
            // A default threshold becomes DEBUG when the package reports an implementation version
            // that does not end in the given suffix. With no version, or another threshold, the
            // value is applied unchanged.
            if (LoggingBootstrap.isDefaultLevel(threshold)) {
                String version = getClass().getPackage().getImplementationVersion();
                if (version != null
                        && !version.endsWith(strings[1])) {
                    threshold = LogLevel.DEBUG;
                }
            }
            LoggingBootstrap.logWithLevel(threshold);
        }
    }

    /**
     * Depth-first search for an appender whose class equals the type exactly, so subclasses do not
     * match. Nested AppenderAttachable appenders are searched before their siblings, and null is
     * returned when nothing matches.
     */
    private static <T extends Appender<ILoggingEvent>> T findAppender(Iterator<Appender<ILoggingEvent>> parentIter, Class<T> type) {
        Appender<ILoggingEvent> parent;
        Appender<ILoggingEvent> temp = null;
        AppenderSlot[] appenders = getAppenders();

        while (parentIter.hasNext()) {
            parent = parentIter.next();
            if (parent.getClass().equals(type)) {
                return (T) parent;
            }

            if (parent instanceof AppenderAttachable) {
                temp = findAppender(((AppenderAttachable<ILoggingEvent>) parent).iteratorForAppenders(), type);
                if (temp != null) {
                    return (T) temp;
                }
            }
            // With a slot array set, the search stops after the first appender at this level, so
            // only the first branch is examined.
            if (appenders != null) {
                break;
            }
        }
        return null;
    }

    /**
     * Starts the search at the logger's directly attached appenders.
     */
    private static <T extends Appender<ILoggingEvent>> T findAppender(Logger parent, Class<T> type) {
        Iterator<Appender<ILoggingEvent>> parentIter = parent.iteratorForAppenders();
        return findAppender(parentIter, type);
    }

    /**
     * Try to configure GELF through system properties. This requires the matching profile,
     * GELF as the selected logging backend and a configured Graylog server.
     *
     * @return true if GELF is configured this way, false otherwise.
     */
    boolean tryConfigureGelf() {
        // Uses a different profile from setServletContext.
        boolean profileActive = (org.springframework.util.StringUtils.hasText(strings[28]) && environment.acceptsProfiles(Profiles.of(strings[28])));

        if (!profileActive || LoggingBackend.current() != LoggingBackend.GELF) {
            return false;
        }
        // The host, the port as the decimal text of a short and the Graylog threshold name become
        // system properties, then the GELF backend's own level is applied.
        Optional<GelfEndpoint> optionalGraylog = getGraylogServer();
        if (optionalGraylog.isPresent()) {
            System.setProperty(strings[13], optionalGraylog.get().getHost());
            System.setProperty(strings[11], Short.toString(optionalGraylog.get().getPort()));
            System.setProperty(strings[24], this.serviceConfig.getGraylogThreshold().name());
            LoggingBootstrap.logWithLevel(LoggingBackend.GELF.getSetting());
            return true;
        }
        // Returns false for an unset or invalid host, which lets initializeLogging fall back to
        // configuring the appender directly.
        return false;
    }

    /**
     * Empty for a null or empty host, or when GelfEndpoint rejects it with
     * IllegalArgumentException.
     */
    private Optional<GelfEndpoint> getGraylogServer() {
        final String graylogHostConfig = this.serviceConfig.getGraylogHost();
        if (graylogHostConfig != null && !graylogHostConfig.isEmpty()) {
            try {
                return Optional.of(new GelfEndpoint(graylogHostConfig));
            } catch (IllegalArgumentException ex) {
                // an invalid host counts as not configured
            }
        }
        return Optional.empty();
    }

    private void configureGraylogAppender() {
        Logger logger = (Logger) loggerNamed(strings[21]);
        AppenderSlot[] appenders = getAppenders();

        // With no server configured, control goes straight to detaching the named appender.
        Optional<GelfEndpoint> optionalGraylog = getGraylogServer();
        if (optionalGraylog.isPresent()) {
            LogLevel graylogLoggingThreshold = this.serviceConfig.getGraylogThreshold();
            // An existing GELF appender found here is updated with the new host and port and given
            // a threshold filter.
            GelfLogbackAppender gelfAppender = findAppender(logger, GelfLogbackAppender.class);
            FilteringAppender defaultAppender =  findAppender(logger, FilteringAppender.class);
            ThresholdFilter thresholdFilter = new ThresholdFilter();

            thresholdFilter.setLevel(graylogLoggingThreshold.name());
            if (gelfAppender != null) {
                gelfAppender.setGraylogHost(optionalGraylog.get().getHost());
                gelfAppender.setGraylogPort(optionalGraylog.get().getPort());
                gelfAppender.addFilter(thresholdFilter);
            }
            // A new GELF appender is built and nested under the filtering appender when none
            // exists or a slot array is set, and only if a FilteringAppender was found.
            if ((gelfAppender == null || appenders != null) && defaultAppender != null) {
                gelfAppender = new GelfLogbackAppender();
                gelfAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
                gelfAppender.setName(strings[20]);
                gelfAppender.setGraylogHost(optionalGraylog.get().getHost());
                gelfAppender.setGraylogPort(optionalGraylog.get().getPort());
                // The facility depends on whether a further profile is active.
                final String facility = (org.springframework.util.StringUtils.hasText(strings[18]) && environment.acceptsProfiles(Profiles.of(strings[18]))) ? strings[17] : strings[30];
                gelfAppender.setFacility(facility);
                gelfAppender.setIncludeFullMdc(false);
                gelfAppender.setDynamicMdcFields(strings[4]);

                gelfAppender.addFilter(thresholdFilter);
                gelfAppender.setVersion(strings[8]);
                gelfAppender.setExtractStackTrace(strings[25]);

                defaultAppender.addAppender(gelfAppender);
                // Started only after it is attached and fully configured.
                gelfAppender.start();
            }
            // Without a slot array, a configured server ends here and the named appender stays
            // attached; with one, control falls through and detaches it.
            if (appenders == null) {
                return;
            }
        }
        // Reached when no server is configured or a slot array is set.
        if (logger != null && strings[3] != null) {
            logger.detachAppender(strings[3]);
        }
    }

    /** The logger of that name; none where the name is absent (hidden). */
    private static org.slf4j.Logger loggerNamed(String name) {
        return name == null ? null : LoggerFactory.getLogger(name);
    }

    /**
     * Static accessors that let the config listeners reach the bean and its validator.
     */
    static LoggingConfigurationImpl getInstance() {
        return instance;
    }

    static ConfigService.Validator getValidator() {
        return validator;
    }

	/**
	 * The array is static, so every caller shares the same one.
	 */
	public static void setAppenders(AppenderSlot[] appenders) {
		LoggingConfigurationImpl.appenders = appenders;
	}

	public static AppenderSlot[] getAppenders() {
		return appenders;
	}
	
    /**
     * Static bridges that the listeners use to call the private instance methods.
     */
    static void applyLoggingThreshold(LoggingConfigurationImpl instance) {
        instance.applyLoggingThreshold();
    }

    static void configureGraylogAppender(LoggingConfigurationImpl instance) {
        instance.configureGraylogAppender();
    }
}
