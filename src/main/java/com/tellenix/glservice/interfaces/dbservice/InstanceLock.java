/*
 * Wraps an InstanceMutex so that a lock on one server instance can be held for the length of a
 * try-with-resources block. The constructor tries to acquire the lock at once, but only if the
 * mutex supports the given MutexType. It waits 2 seconds for EXPIRY and 5 minutes for any other
 * type, and records the outcome in a final LockResult. isAcquired reports that outcome. close
 * releases only a lock this object actually obtained. Acquire and release failures are logged or
 * turned into a result; they are not thrown to the caller.
 */
package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.exceptions.OptimisticLockRetryException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;

import org.springframework.dao.TransientDataAccessException;

/**
 * "AutoCloseable" wrapper for InstanceMutex. <p/> Acquires the lock on creation and holds it until close method is called.
 */
public class InstanceLock implements AutoCloseable {

    /**
     * Lock timeout for mutex types other than EXPIRY
     */
    private static final long LONG_TIMEOUT = 300000L; // 5 MINUTES
    /**
     * Lock timeout for EXPIRY
     */
    private static final long SHORT_TIMEOUT = 2000L; // 2 second

    /**
     * The mutex, instance and type are kept so that close can release the same lock it acquired
     * and name it in the log.
     */
    private final InstanceMutex mutex;
    private final GlsServerInstance serverInstance;
    private final MutexType type;
    /**
     * Assigned exactly once, at the end of the constructor; it decides both isAcquired and whether
     * close does anything.
     */
    private final LockResult result;
    /**
     * Filled once by the static initializer below; the trace and error logs in this class pick
     * formats by index 0 to 5.
     */
    private static final String[] MESSAGES;
    // Decodes the log message formats
    static {
        String[] strings = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = ',';
        int pos = -1;
        int key = 58;
        boolean lastPart = false;
        while (true) {
            pos++;
            if (pos + chunkLength > dataLength) break;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 6;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '*';
            pos = -1;
            key = 16;
            lastPart = true;
        }
        MESSAGES = strings;
        LOGGER = FormatLogger.getLogger(InstanceLock.class);
    }

    /**
     * Try to acquire given mutex. <p/>
     *
     * @param instanceMutex Instance Mutex for given instance to lock
     * @param instance server instance to lock
     * @param mType Type of mutex to lock
     */
    public InstanceLock(InstanceMutex instanceMutex, GlsServerInstance instance, MutexType mType) {
        int fields = MutexType.enter();
        this.mutex = instanceMutex;
        this.serverInstance = instance;
        this.type = mType;
        // Starting as NOT_ACQUIRED means a RuntimeException caught below, which does not set a
        // result, still leaves the lock unacquired.
        LockResult tempResult = LockResult.NOT_ACQUIRED;
        // A mutex that does not handle this type yields IGNORED rather than a failure.
        if (instanceMutex.supports(mType)) {
            // For example, MutexType.EXPIRY waits at most 2000 ms, while every other type waits up
            // to 300000 ms.
            long timeout = (mType == MutexType.EXPIRY) ? SHORT_TIMEOUT : LONG_TIMEOUT;
            try {
                if (instanceMutex.acquire(instance, timeout)) {
                    tempResult = LockResult.ACQUIRED;
                } else {
                    tempResult = LockResult.NOT_ACQUIRED;
                }
            } catch (OptimisticLockRetryException | TransientDataAccessException optEx) {
                tempResult = LockResult.NOT_ACQUIRED;
            } catch (RuntimeException rtEx) {
                // Any other runtime error is logged with the mutex type, and the result remains
                // NOT_ACQUIRED.
                LOGGER.fmtError(MESSAGES[3], mType, ExceptionUtil.toString(rtEx));
            }
            if (fields == 0) {
                FormatLogger.setLoggers(new FormatLogger[5]);
                tempResult = LockResult.IGNORED;
            }
        } else {
            tempResult = LockResult.IGNORED;
        }
        result = tempResult;
        // IGNORED locks write no trace, because nothing was attempted.
        if (result == LockResult.ACQUIRED) {
            LOGGER.fmtTrace(MESSAGES[4],
                mType.name(),
                instance.getServerInstanceId());
        } else if (result == LockResult.NOT_ACQUIRED) {
            LOGGER.fmtTrace(MESSAGES[1],
                mType.name(),
                instance.getServerInstanceId());
        }
    }

    /**
     * Did we actually acquired a lock
     *
     * @return true if yes otherwise false
     */
    public boolean isAcquired() {
        int fields = MutexType.depth();
        // IGNORED counts as acquired, so callers go on when the mutex does not support the type;
        // only a failed attempt returns false.
        boolean acquired = (result != LockResult.NOT_ACQUIRED);
        if (FormatLogger.getLoggers() != null) {
            MutexType.setDepth(1 + fields);
        }
        return acquired;
    }

    /**
     * Release the lock.
     */
    @Override
    public void close() {
        int fields = MutexType.depth();
        // IGNORED and NOT_ACQUIRED locks hold nothing, so for them close is a no-op and is
        // harmless to call.
        if (result == LockResult.ACQUIRED) {
            try {
                // A false return from release is logged as an error, not thrown.
                if (!mutex.release(serverInstance)) {
                    LOGGER.fmtError(MESSAGES[2], type.name(), serverInstance.getServerInstanceId());
                    if (fields == 0) {
                        return;
                    }
                }
                LOGGER.fmtTrace(MESSAGES[0], type.name(), serverInstance.getServerInstanceId());
            } catch (Exception ex) {
                LOGGER.fmtError(MESSAGES[5], type.name(), serverInstance.getServerInstanceId(), ExceptionUtil.toString(ex));
            }
        }
    }
    /**
     * This field is declared here but assigned in the static initializer above, after MESSAGES.
     */
    private static FormatLogger LOGGER;
}
