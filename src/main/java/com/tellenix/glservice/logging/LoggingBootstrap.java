/*
 * Sets up application logging in stages. initialize routes java.util.logging into SLF4J and
 * publishes system properties, and setUtcTimestamps and setLogFile publish more of them. The
 * configure methods hand a Logback configuration stream to a fresh LogbackConfigurator. Threshold
 * helpers parse and apply a LogLevel. All property names and messages are read by index from a
 * string table that the static block builds when the class loads.
 */
package com.tellenix.glservice.logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class LoggingBootstrap {
    public static void configure(InputStream inputStream) {
        new LogbackConfigurator().configure(inputStream);
    }

    public static void initialize(String appName) {
        // Route java.util.logging through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        // Let every JUL record reach the bridge; filtering is left to the SLF4J side.
        Logger.getLogger("").setLevel(Level.FINEST);

        setProperty(strings[13], strings[29]);
        setProperty(strings[21], appName);

        String envValue = System.getenv(strings[27]);
        // A blank or unset variable is stored as an empty value because System.setProperty throws
        // on a null value.
        if (StringUtils.isBlank(envValue)) {
            envValue = "";
        }
        setProperty(strings[18], envValue);

        // The property named by entry 6 gets its default only when the one named by entry 30 is
        // unset.
        if (getProperty(strings[30]) == null) {
            setProperty(strings[6], strings[9]);
        }
    }

    /**
     * Chooses UTC or local timestamps unless the choice was already made by a system property.
     *
     * @param isUTC Whether logging shall be made with UTC timestamps
     */
    public static void setUtcTimestamps(boolean isUTC) {
        // The choice is written only when the property read here is unset.
        String val = getProperty(strings[26]);
        if (val == null) {
            setProperty(strings[11], isUTC ? strings[34] : strings[25]);
        }
    }

    /**
     * Sets the system properties that place the log file below the given directory.
     *
     * @param loggingDirectory Directory where the log file is placed
     * @param isCLS            Selects the log file name prefix
     * @param isJSON           Whether the JSON variant of the log file name is used
     */
    public static void setLogFile(String loggingDirectory, boolean isCLS, boolean isJSON) {
        // Long.getLong reads a system property as a number and falls back to 31 when it is absent
        // or not a valid long; the result is republished as text under another name.
        Long numericSetting = Long.getLong(strings[22], 31l);
        setProperty(strings[12], numericSetting.toString());

        String copiedSetting = getProperty(strings[0], "");
        setProperty(strings[24], copiedSetting);

        String settingWithDefault = getProperty(strings[31], strings[16]);
        setProperty(strings[5], settingWithDefault);

        // A blank configured name means the file name is built from the flags: for example, isCLS
        // true and isJSON false join entries 20, 28, 19 and 4, placed in loggingDirectory as an
        // absolute path. The early return skips the suffix and directory checks below.
        String logFile = getProperty(strings[10]);
        if (StringUtils.isBlank(logFile)) {
            String classifier = isCLS ? strings[20] : strings[17];
            String formatPart = isJSON ? strings[2] : strings[19];
            logFile = new File(loggingDirectory, classifier + strings[28] + formatPart + strings[4]).getAbsolutePath();
            setProperty(strings[7], logFile);
            return;
        }

        // A name that lacks the suffix gets it appended once.
        if (!logFile.endsWith(strings[32])) {
            logFile += strings[32];
        }
        // startsWith is a plain string prefix test. With loggingDirectory /var/log, /var/logs/a is
        // kept as it is, while /tmp/a becomes /var/log/tmp/a, because File joins even an absolute
        // child under the parent.
        if (!logFile.startsWith(loggingDirectory)) {
            logFile = new File(loggingDirectory, logFile).getAbsolutePath();
        }
        setProperty(strings[7], logFile);
    }

    public static void configureFromFile(File logspec) {
        // Every exception, including a missing or unreadable file, is printed to standard error
        // and not rethrown; the stream is closed either way.
        try (InputStream resource = Files.newInputStream(logspec.toPath())) {
            configure(resource);
        } catch (Exception ex) {
            System.err.println(strings[15] + ex.getLocalizedMessage());
        }
    }

    public static void configureFromResource(String resourcePath) {
        // getResourceAsStream reports a missing resource as null, so the null check is the only
        // not-found path; the IOException can only come from closing the stream.
        try (InputStream resource = LoggingBootstrap.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (resource != null) {
                configure(resource);
            } else {
                System.err.println(strings[1]);
            }
        } catch (IOException ex) {
            System.err.println(strings[3]);
        }
    }

    public static boolean isFinerThanDebug(final LogLevel level) {
        // A numeric value below DEBUG's counts as finer.
        return level.getValue() < LogLevel.DEBUG.getValue();
    }

    /**
     * @param level a threshold, or null if none is configured
     * @return whether the threshold is the default one (INFO) or none
     */
    public static boolean isDefaultLevel(final LogLevel level) {
        return level == null || level == LogLevel.INFO;
    }

    public static void logWithLevel(final LogLevel level) {
        LogLevelSetter.configure(level, LoggerFactory.getLogger(strings[14]));
    }

    public static Optional<LogLevel> parseThreshold(final String logThreshold) {
        // Because the default passed here is null, any name for which fromName returns its default
        // ends as an empty Optional.
        LogLevel result = LogLevel.fromName(logThreshold, null);
        if (result != null) {
            if (isFinerThanDebug(result)) {
                // levels finer than DEBUG are refused when the implementation version lacks the expected suffix
                String implVer = LoggingBootstrap.class.getPackage().getImplementationVersion();
                // A null implementation version, as when the package manifest gives none, lets the
                // finer level through.
                if (implVer != null && !implVer.endsWith(strings[23])) {
                    result = null;
                }
            }
        }
        return result != null ? Optional.of(result) : Optional.empty();
    }

    /** Sets a system property; one whose name is absent (hidden, empty) is skipped. */
    private static void setProperty(String name, String value) {
        if (!StringUtils.isEmpty(name)) {
            System.setProperty(name, value);
        }
    }

    /** Reads a system property; one whose name is absent (hidden, empty) reads as the default. */
    private static String getProperty(String name, String... def) {
        // Without a default, a missing property reads as null: getProperty(name) gives null, while
        // getProperty(name, "") gives "".
        String value = StringUtils.isEmpty(name) ? null : System.getProperty(name);
        return value != null || def.length == 0 ? value : def[0];
    }

    /**
     * Read by position, in the order the static block fills it, so each index used above depends
     * on that order.
     */
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // Each chunk is decoded in place by XORing character i with key ^ mask, with mask chosen
        // from seven constants by i % 7; the text is interned into the next slot.
        String[] decoded = new String[35];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0014';
        // state is zeroed before decoding, so getStateCode returns 14 from class load until
        // setState changes it.
        setState(0);
        int position = -1;
        if (encodedLength == 0) { java.util.Arrays.fill(decoded, ""); strings = decoded; } else
        decoding:
        while (true) {
            int key = 30;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    // The character after each chunk holds the next chunk's
                                    // length, and the increment at the top of the loop steps past
                                    // it.
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break decoding;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue decoding;
                                }
                                // When the first source runs out, decoding resumes on a second
                                // source with its own length and key in mode 0, whose end stores
                                // the table and leaves the loop.
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '&';
                                position = -1;
                                break;
                        }
                        key = 114;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = '\031';
                            break;
                        case 1:
                            mask = 'T';
                            break;
                        case 2:
                            mask = 't';
                            break;
                        case 3:
                            mask = '\033';
                            break;
                        case 4:
                            mask = 'E';
                            break;
                        case 5:
                            mask = 'p';
                            break;
                        default:
                            mask = '\013';
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    private static int state;



    public static void setState(int value)
    {
        state = value;
    }

    public static int getState()
    {
        return state;
    }

    public static int getStateCode()
    {
        // Maps state 0 to 14 and any other value to 0.
        return getState() == 0 ? 14 : 0;
    }

}
