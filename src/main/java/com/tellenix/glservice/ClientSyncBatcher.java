package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.GlsServiceException;
import com.tellenix.glservice.exceptions.SyncFailureException;
import com.tellenix.glservice.interfaces.persistence.GlsClientIdAndUpdateTime;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.FlxRuntimeException;

import java.util.LinkedList;
import java.util.stream.Stream;

/**
 * Collects client records into batches and hands each batch to a {@link BatchSender}.
 * A batch is only closed between records with different update times.
 */
public class ClientSyncBatcher {

    private static final FormatLogger LOG = FormatLogger.getLogger(ClientSyncBatcher.class);
 
    private final BatchSender batchSender;
    private final int batchSize;
    private SyncSession instanceDetails;

    private LinkedList<GlsClientIdAndUpdateTime> pendingRecords = new LinkedList<>();

    public ClientSyncBatcher(BatchSender batchSender, int batchSize, SyncSession instanceDetails) {
        this.batchSize = batchSize;
        this.batchSender = batchSender;
        this.instanceDetails = instanceDetails;
    }

    /**
     * <p>Processes all clients one by one, grouping them into batches that are sent as we go.
     * <p>
     * A service error aborts the whole stream with a {@link SyncFailureException}.
     */
    public void processAll(Stream<GlsClientIdAndUpdateTime> clients) {
        clients.forEach(t -> {
            try {
                this.addRecord(t);
            } catch (GlsServiceException ex) {
                LOG.fmtError(errorFormat, ExceptionUtil.toString(ex));
                // The stream cannot be resumed; returning normally would make the operation look successful.
                throw new SyncFailureException();
            } catch (FlxException ex) {
                throw new FlxRuntimeException(ex, ex.getKey(), ex.getArguments());
            }
        });
    }

    /**
     * <p>Adds a client record to the pending batch. When the batch has reached the batch size and the
     * record's update time differs from the last pending one, the pending batch is sent first.
     * 
     * @throws FlxException 
     */
    public void addRecord(GlsClientIdAndUpdateTime clientRec) throws FlxException {
        try {
            if (pendingRecords.size() >= batchSize && clientRec.getUpdateTime() != pendingRecords.peekLast().getUpdateTime()) {
                batchSender.sendBatch(pendingRecords, instanceDetails);
                pendingRecords = new LinkedList<>();
            }
            pendingRecords.add(clientRec);
        } catch (FlxException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Sends any remaining pending records; to be called at the end of the stream.
     * 
     * @throws FlxException
     */
    public void flush() throws FlxException {
        try {
            if (pendingRecords.isEmpty() == false) {
                batchSender.sendBatch(pendingRecords, instanceDetails);
            }
        } catch (FlxException ex) {
            throw passThrough(ex);
        }
    }
 
    /* 
     * Returns the exception unchanged so it can be rethrown.
     */
    private static FlxException passThrough(FlxException fex) {
        return fex;
    }
    
    private static final String errorFormat = "";
}
