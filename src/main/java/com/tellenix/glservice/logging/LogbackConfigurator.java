/*
 * Loads a Joran XML configuration from a stream into the shared Logback context, resetting that
 * context first and reporting failures instead of throwing them. The constructor binds the
 * context, a named logger and a configurator together, and configure then clears that logger's
 * appenders and runs the configurator. When a failure is caused by a missing file, a message goes
 * through the named logger if it has an appender, and otherwise to standard error.
 */
package com.tellenix.glservice.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

class LogbackConfigurator {
    private final LoggerContext context;
    private final Logger logger;
    private final JoranConfigurator configurator;

    public LogbackConfigurator() {
        // The cast holds only when Logback is the SLF4J binding; with any other binding it throws
        // ClassCastException.
        context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset discards the appenders, levels and properties of the shared context, so each new
        // instance starts from an empty configuration.
        context.reset();
        logger = (Logger) LoggerFactory.getLogger(strings[1]);
        configurator = new JoranConfigurator();
        configurator.setContext(context);
    }

    public void configure(InputStream configuration) {
        // Clears appenders left on this logger by an earlier configure call on the same instance,
        // so a second run does not stack duplicates.
        logger.detachAndStopAllAppenders();
        try {
            configurator.doConfigure(configuration);
        } catch (JoranException ex) {
            Throwable cause = ex.getCause();
            // Only a FileNotFoundException cause whose message contains this table entry gets the
            // extra message; every other failure goes straight to the status dump.
            if (cause instanceof FileNotFoundException && cause.getMessage().contains(strings[0])) {
                // hasNext shows whether the partly applied configuration already gave this logger
                // an appender that can carry the error.
                if (logger.iteratorForAppenders().hasNext()) {
                    logger.error(strings[2]);
                }
                else {
                    System.err.println(strings[3]);
                }
            }
            // Runs for every JoranException and prints Logback's status list only when it holds
            // warnings or errors.
            StatusPrinter.printInCaseOfErrorsOrWarnings(context);
        }
    }

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        if (encodedLength == 0) { java.util.Arrays.fill(decoded, ""); strings = decoded; } else
        decoding:
        while (true) {
            // Each chunk is decoded in place: character i is XORed with key ^ mask, where mask is
            // one of seven constants picked by i % 7, and the result is interned into the next
            // slot.
            int key = 32;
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
                                // The character after each chunk holds the next chunk's length,
                                // and the increment at the top of the loop steps past it.
                                if ((position += chunkLength) < encodedLength) {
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
                                // When the first source runs out, decoding moves to a second
                                // source with its own length and key in mode 0; when that source
                                // ends, the table is stored and the loop is left.
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0015';
                                position = -1;
                                break;
                        }
                        key = 90;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 'E';
                            break;
                        case 1:
                            mask = '\001';
                            break;
                        case 2:
                            mask = '.';
                            break;
                        case 3:
                            mask = '0';
                            break;
                        case 4:
                            mask = '\006';
                            break;
                        case 5:
                            mask = '|';
                            break;
                        default:
                            mask = '\016';
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
