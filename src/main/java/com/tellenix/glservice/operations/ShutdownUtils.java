/*
 * Provides the service's single shutdown path. It logs a line, then stops Logback and closes
 * standard output and error unless the verbose system property is true. After that it either
 * throws BeanCreationException, so that Spring aborts while building the context, or exits the
 * JVM. The exit goes through SpringApplication.exit when a context was registered, and is a plain
 * System.exit(0) otherwise. hook performs only the logging teardown and does not exit.
 */
package com.tellenix.glservice.operations;

import ch.qos.logback.classic.LoggerContext;

import com.tellenix.glservice.logging.FormatLogger;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

public class ShutdownUtils {

    private static final String[] strings;

    // Strings are stored XOR-encoded
    static {
        // Holds three strings, decoded the same way as the two-part table in the connection
        // builder but with a single part.
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u001f';
        // This works even though codeTable is declared further down, because that field has no
        // initializer to reset it afterwards.
        setCodeTable(new int[4]);
        int position = -1;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (46 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Stops once past the end; otherwise the next character gives the next chunk length.
            if ((position += chunkLength) >= dataLength) {
                break;
            }
            chunkLength = data.charAt(position);
        }
        strings = decoded;
    }

    private static final FormatLogger log = FormatLogger.getLogger(ShutdownUtils.class);

    /**
     * Stays null until registerSpringContext runs, which makes shutdown take the plain
     * System.exit(0) path.
     */
    private static ApplicationContext context = null;

    /**
     * How a shutdown is asked for: a normal one, or one while the Spring context is still being
     * created, which fails the bean being created instead of exiting.
     */
    public enum ShutdownHint {
        NORMAL,
        SHUTDOWN_DURING_CONTEXT_CREATION;

        /**
         * Volatile, so a value written on one thread is seen by readers on other threads.
         */
        private static volatile boolean flagged;

        public static boolean isFlagged() {
            return flagged;
        }

        public static void setFlagged(boolean value) {
            flagged = value;
        }
    }

    public static void registerSpringContext(ApplicationContext springContext) {
        context = springContext;
    }

    /**
     * Logs the line at error level, then runs a normal shutdown.
     */
    public static void shutdown(String fatalLogLine) {
        log.error(fatalLogLine);
        ShutdownUtils.shutdown();
    }

    public static void shutdown(ShutdownHint hint) {
        shutdownLogging(strings[0]);

        // Throwing here lets the failure travel out of bean creation instead of calling
        // System.exit.
        if (hint == ShutdownHint.SHUTDOWN_DURING_CONTEXT_CREATION)
            throw new BeanCreationException(strings[1]);

        if (context != null) {
            try {
                // SpringApplication.exit closes the context and returns an exit code, with the
                // lambda supplying 0 as the default. A RuntimeException during exit leads to exit
                // code 1 instead.
                int code = SpringApplication.exit(context, () -> 0);
                System.exit(code);
            } catch (RuntimeException ise) {
                log.error(ise.getMessage());
                System.exit(1);
            }
        } else {
            System.exit(0);
        }
    }

    public static void shutdown() {
        shutdown(ShutdownHint.NORMAL);
    }

    /**
     * Set true only when the named system property equals "true", ignoring case. It is declared
     * after the static block, so strings is already filled when this runs.
     */
    private static final boolean verbose = Boolean.getBoolean(strings[2]);  //Used to allow for debugging output

    private static void shutdownLogging(String line) {
        if (line != null)
            log.info(line);

        // Verbose mode leaves logging and the standard streams open.
        if (verbose) return;

        // Shutdown logging system
        try {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        } catch (Exception ignored) {
            // Failures while stopping the logger context are ignored
        }

        // After these closes, any later print to standard output or error produces no output.
        System.out.close();
        System.err.close();
    }

    public static void hook() {
        shutdownLogging(null);
    }

    /**
     * Stores the given array itself and makes no copy; getCodeTable returns that same reference.
     */
    public static void setCodeTable(int[] codeTableNEW) {
        codeTable = codeTableNEW;
    }

    public static int[] getCodeTable() {
        return codeTable;
    }

    private static int[] codeTable;


}
