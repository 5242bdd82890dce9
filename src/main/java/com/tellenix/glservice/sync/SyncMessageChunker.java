/*
 * Batches client ID and update-time records and hands each batch, with the session state given at
 * construction, to a SyncChunkSource through fetchSyncChunks. Callers add records one at a time or
 * from a stream, then call flush to pass on the remainder. A batch is cut only when it is full and
 * the incoming update time is not equal (by !=) to the last pending one, so records sharing an
 * update time stay together and a batch may exceed recordCount.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.exceptions.GlsSyncException;
import com.tellenix.glservice.exceptions.ReservationException;
import com.tellenix.glservice.interfaces.persistence.GlsClientIdAndUpdateTime;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.FlxRuntimeException;

import java.util.LinkedList;
import java.util.stream.Stream;

public class SyncMessageChunker {

    private static final FormatLogger logger = FormatLogger.getLogger(SyncMessageChunker.class);

    private static final String errorMessage = decode("", 21);

    private final SyncChunkSource consumer;
    private final int recordCount;
    private LinkedList<GlsClientIdAndUpdateTime> pendingClients = new LinkedList<>();
    private SyncSessionState instanceDetails;

    public SyncMessageChunker(SyncChunkSource consumer, int recCount, SyncSessionState instanceDetails) {
        this.recordCount = recCount;
        this.consumer = consumer;
        this.instanceDetails = instanceDetails;
    }

    /**
     * Stream.forEach cannot throw checked exceptions, so each add failure is rethrown unchecked: a
     * ReservationException is logged and becomes GlsSyncException, and any other FlxException
     * becomes FlxRuntimeException keeping its key and arguments.
     */
    public void addAll(Stream<GlsClientIdAndUpdateTime> clients) {
        clients.forEach(c -> {
            try {
                add(c);
            }catch (ReservationException rex)
            {
                logger.fmtError(errorMessage, new Object[]{ExceptionUtil.toString(rex)});
                throw new GlsSyncException();
            }
            catch (FlxException ex) {
                throw new FlxRuntimeException(ex, ex.getKey(), ex.getArguments());
            }
        });
    }

    /**
     *  Add new record of client ID and change date-time
     *
     * @param clientRec
     * @throws FlxException
     */
    public void add(GlsClientIdAndUpdateTime clientRec) throws FlxException {

        boolean currentPendingFilled = (pendingClients.size() >= recordCount);

        // Example with recordCount 2 and update times 5, 5, 5, 7: the third 5 finds the batch full
        // but equal to the last, so it joins; then 7 cuts the batch of three and starts a new one.
        if (currentPendingFilled
                && clientRec.getUpdateTime()
                != pendingClients.peekLast().getUpdateTime()) {

            consumer.fetchSyncChunks(pendingClients, instanceDetails);
            // A new list is made instead of calling clear(), because the consumer was just given
            // the old list object.
            pendingClients = new LinkedList<>();
        }

        pendingClients.add(clientRec);
    }

    /**
     * End of frame. If frame is not empty, give it to consumer.
     *
     * @throws FlxException
     */
    public void flush() throws FlxException {

        // pendingClients is not reset here, so flush belongs after the last add.
        if (!pendingClients.isEmpty()) {
            consumer.fetchSyncChunks(pendingClients, instanceDetails);
        }
    }

    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 68;
                    break;
                case 4:
                    mask = 3;
                    break;
                case 5:
                    mask = 16;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
