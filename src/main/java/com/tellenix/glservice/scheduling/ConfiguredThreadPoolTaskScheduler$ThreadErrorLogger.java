/*
 * A Spring ErrorHandler that logs failures thrown by scheduled tasks. It passes each one to
 * LogHelpers and adds a trace entry with the full throwable only when trace logging is on. Its two
 * message texts are built once at class load into a static array.
 */
package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.LogHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ErrorHandler;

/**
 * Error logger.
 */
class ConfiguredThreadPoolTaskScheduler$ThreadErrorLogger implements ErrorHandler
{

    /** Slf4j logger */
    private static final Logger logger = LoggerFactory
        .getLogger(ConfiguredThreadPoolTaskScheduler$ThreadErrorLogger.class);

    @Override
    public void handleError(final Throwable t) {
        // LogHelpers decides how the failure is reported, using the second message of the table.
        LogHelpers.logPossibleDatabaseException(logger, messages[1], t);
        // The guard skips the trace call when trace is off. Passing the throwable keeps its stack
        // trace in the log.
        if (logger.isTraceEnabled()) {
            logger.trace(messages[0], t);
        }
    }
    
    private static final String[] messages;
    static {
        String[] decodedArray = new String[2];
        int decodedCnt = 0;
        String encValue = "";
        int index = -1;
        char ch = 23;
        int key = 98;
        // Reads segments that each start with their length. ch holds the current length, the
        // character after each segment gives the next one, and the loop stops once the index
        // passes the end.
        for (;;) {
            if (encValue.isEmpty()) break;
            index++;
            String str = encValue.substring(index, index + ch);
            
            int offset = 7;
            char[] data;
            int i = 0; for (data = str.toCharArray(); i < data.length; i++) {
                int mod = i % offset;
                int neededChar = mod == 0 ? 99 : mod == 1 ? 105 : mod == 2 ? 10 : mod == 3 ? 26 : mod == 4 ? 3 : mod == 5 ? 66 : 77;
                
                // Each character is XOR-ed with the key and a value from a seven-entry cycle
                // picked by position modulo 7.
                data[i] = ((char)(data[i] ^ key ^ neededChar));
            }
            String decVal = new String(data).intern();
            decodedArray[(decodedCnt++)] = decVal;
            
            if ((index += ch) >= encValue.length()) {
                break;
            }
            ch = encValue.charAt(index);

        }

        messages = decodedArray;
    }
}
