/*
 * Runs one sync pass for a server instance by streaming its clients from a database cursor into a
 * PagedSyncTask batcher, flushing and finishing pages as it goes. Each client is checked against
 * the closing flag, which handleContextClosedEvent sets when the Spring context shuts down. The
 * flag aborts the pass by throwing inside the forEach and also quiets errors raised during
 * shutdown. performBatchedSync returns the batcher's page count when any pages were produced, and
 * 0 when none were or an exception was caught.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.StackTraces;
import com.tellenix.glservice.db.ClientCursor;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.exceptions.GlsSyncException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogScope;
import com.tellenix.glservice.logging.ScopedLogContext;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.transaction.annotation.Propagation;

/**
 * Helper class that runs batched client synchronization for a server instance.
 */
public class SyncBatchRunner
{

    @Autowired
    private DbService dbService;
    /**
     * Set only by handleContextClosedEvent and read before each client, so a running sync stops at
     * the next client rather than at the end of the cursor.
     */
    private boolean closing = false;

    private static final FormatLogger logger = FormatLogger.getLogger(SyncService.class);

    /**
     * Indexed 0 to 4 by performBatchedSync for its log and exception messages; the static block
     * below fills it.
     */
    private static final String[] messages;
    static {
        String[] decoded = new String[5];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = 'Y';
        int position = -1;
        outer:
        while (true) {
            int key = 120;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int mask;
                    switch (n % 7) {
                        case 0:
                            mask = 59;
                            break;
                        case 1:
                            mask = 95;
                            break;
                        case 2:
                            mask = 21;
                            break;
                        case 3:
                            mask = 74;
                            break;
                        case 4:
                            mask = 75;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mask));
                }
                decoded[index++] = new String(chars).intern();
                if (stage == 0) {
                    if ((position += chunkLength) >= packedLength) {
                        messages = decoded;
                        break outer;
                    }
                    chunkLength = packed.charAt(position);
                } else {
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue outer;
                    }
                    // switch to the second packed string
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '&';
                    position = -1;
                }
                key = 47;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Records that the application context is closing so that a running sync stops.
     *
     * @param ignored The context closed event captured.
     */
    @EventListener
    public void handleContextClosedEvent(ContextClosedEvent ignored) {
        closing = true;
    }

    /**
     * Gets a cursor for all client table entries that need to be synched and
     * hands them in batches to the given batcher.
     *
     * @param instanceId Instance ID used for the logging scope.
     *
     * @param instance The server instance to sync.
     *
     * @param batcher The batcher the clients are added to.
     *
     * @param maxCount Number of clients after which the batcher's sync is finished.
     *
     * @return The batcher's page count after the sync, or 0 when it is 0 or an error occurred.
     */
    @LicensingTransaction(readOnly = true, propagation=Propagation.NEVER)
    public int performBatchedSync(String instanceId, GlsServerInstance instance, PagedSyncTask batcher,
                                  int maxCount) {
        Stopwatch sw = Stopwatch.createStarted();
        logger.trace(messages[4]);
        // Tags every log line written inside this block with the instance ID and an empty sync
        // scope value; the scope ends when the try-with-resources closes.
        try (ScopedLogContext context =
                 new ScopedLogContext(new LogScope[] {LogScope.INSTANCE.withValue(instanceId),
                                                      LogScope.SYNC.withValue("")})) {
            // The cursor gets the instance's last sync client modification time;
            // try-with-resources closes it even when an exception escapes the forEach.
            try (ClientCursor clients = dbService.openClientCursor(instance, instance.getLastSyncClientModTime())) {
                clients.getClients()
                       .forEach(client -> {
                           if (closing) {
                               // Throwing is the only way to leave forEach early; the
                               // GlsSyncException handler below logs it as a warning and the
                               // method returns 0.
                               throw new GlsSyncException(messages[3]);
                           }
                           // The batcher is asked before each client is added whether its pending
                           // batch must be flushed first.
                           if (batcher.canFlush(client)) {
                               batcher.flush();
                           }
                           int pageCount = batcher.getPageCount();
                           // With maxCount 5, finishSync runs when the page count reaches 5, 10
                           // and so on, before the next client is added. The zero check stops 0 %
                           // maxCount from finishing a sync before anything is paged. A maxCount
                           // of 0 throws ArithmeticException, which the generic handler logs
                           // before returning 0.
                           if (pageCount != 0
                               && pageCount % maxCount == 0) {
                               batcher.finishSync();
                           }
                           batcher.addClient(client);
                       });
                /*
                 * Finish any remaining batched clients.
                 */
                batcher.finishSync();
                // Whole seconds only: a 1.9-second sync is logged as 1.
                long elapsedSeconds = sw.elapsed(TimeUnit.SECONDS);
                // A page count of 0 after the final finishSync means nothing was paged, so only a
                // trace is logged and 0 is returned.
                if (batcher.getPageCount() != 0) {
                    logger.fmtInfo(messages[0],
                                   batcher.getClientCount(),
                                   batcher.getPageCount(),
                                   batcher.getAttemptCount(),
                                   elapsedSeconds);
                    return batcher.getPageCount();
                }
                logger.trace(messages[1]);
            }
        } catch (GlsSyncException ex) {
            logger.warn(StackTraces.toString(ex));
        } catch (JpaSystemException ex) {
            // Rethrown to the caller unless the context is closing; during shutdown it is dropped
            // and 0 is returned.
            if (!closing) {
                throw ex;
            }
        } catch (Exception ex) {
            // Logged as an error only while the context is still open; in both cases the method
            // returns 0.
            if (closing == false) {
                logger.error(messages[2] + StackTraces.toString(ex));
            }
        }
        return 0;
    }
    
}
