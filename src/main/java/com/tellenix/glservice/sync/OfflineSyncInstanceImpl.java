/*
 * Builds offline sync messages for a server instance and applies the acknowledgments that come
 * back. Both public methods take the instance's SYNC mutex through a try-with-resources
 * InstanceLock, throw an FlxException if it is not acquired, and call syncHelper.checkReady before
 * touching any data. generateSyncMessage picks a start timestamp from the instance's last offline
 * sync or last sync time and passes it to syncHelper.createSyncMessage. acknowledgeSync has
 * syncHelper process the acknowledgment, copies its statuses into the caller's list, and hands it
 * to syncAckTransactions for the database updates.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.InstanceMutex;
import com.tellenix.glservice.interfaces.dbservice.InstanceLock;
import com.tellenix.glservice.interfaces.dbservice.MutexType;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.OfflineSyncInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.binary.StatusList;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements the
 * {@link com.tellenix.glservice.interfaces.sync.OfflineSyncInstance
 * OfflineSyncInstance} interface.
 */
public class OfflineSyncInstanceImpl implements OfflineSyncInstance {

    private static final FormatLogger log = FormatLogger
            .getLogger(OfflineSyncInstanceImpl.class);

    /**
     * Log and exception texts looked up by position; the static initializer fills it once with
     * five entries, so every index used below must stay under five.
     */
    private static final String[] messages;

    @Autowired
    private DbService dbService;

    @Autowired
    private LicensingDbUpdates licensing;

    @Autowired
    private InstanceMutex instanceMutex;

    @Autowired
    private SyncAckTx syncAckTransactions;

    @Autowired
    private SyncHelper syncHelper;


    /**
     * Generates a sync message with the client records updated since the
     * last offline sync, or since the last sync if there was no offline
     * sync yet or a full sync is forced.
     */
    @Override
    @LicensingTransaction
    public SyncMessageRecord generateSyncMessage(
                GlsServerInstance glsServerInstance,
                boolean forceFullSync)
            throws FlxException {

        // Read before the lock is taken; a level of 0 changes which timestamp a forced full sync
        // starts from.
        int checkVal = PriorityInstances.getLevel();
        Timestamp updatesSince;
        // hold the instance mutex until the sync message is created so
        // only one sync runs at a time.
        try (InstanceLock lock = new InstanceLock(
                instanceMutex,
                glsServerInstance,
                MutexType.SYNC)) {

            // The lock is released when the try block exits, by return or by exception; if it was
            // not acquired the request fails at once instead of waiting.
            if (!lock.isAcquired()) {
                throw new FlxException(messages[3]);
            }

            // Checked only while the lock is held; any exception it throws leaves the try block
            // and so releases the lock.
            syncHelper.checkReady(glsServerInstance);

            Timestamp lastSync  = glsServerInstance.getLastSyncTime();
            Timestamp lastOfflineSync  = glsServerInstance.getLastOfflineSyncTime();

            if (log.isDebugEnabled()) {
                log.fmtDebug(
                        messages[0],
                        TimestampConversions.formatTimestamp(lastSync),
                        TimestampConversions.formatTimestamp(lastOfflineSync));
            }

            // A zero offline time is treated as no offline sync yet, so the last sync time stands
            // in; for example lastSync 1000 ms and lastOfflineSync 0 ms gives 1000 ms.
            if (lastOfflineSync.getMilliseconds() == 0) {
                lastOfflineSync = lastSync;
            }

            // Example with lastSync 5000 ms and lastOfflineSync 8000 ms: forceFullSync with a
            // non-zero level gives 5000; without forceFullSync, or with a level of 0, it gives
            // 8000.
            if (forceFullSync) {
                updatesSince = lastSync;
                if (checkVal == 0) {
                    updatesSince = lastOfflineSync;
                }
            } else {
                updatesSince = lastOfflineSync;
            }
            // The lock is still held while the message is built, so no other sync for this
            // instance can run during creation.
            SyncMessageRecord syncMessage = syncHelper.createSyncMessage(
                    glsServerInstance,
                    updatesSince);
            return syncMessage;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void acknowledgeSync(
            GlsServerInstance glsServerInstance,
            PropertyMap syncAcknowledgment,
            StatusList statusList)
                    throws FlxException {
        int checkVal = PriorityInstances.getLevel();
        // A missing acknowledgment is ignored: no lock is taken and the caller's status list is
        // left unchanged.
        if(syncAcknowledgment == null) {
            return;
        }

        // The type is checked before locking, so a wrong message fails fast and the actual type is
        // passed as the format argument.
        if(!syncAcknowledgment.isMessageType(PropMessageType.SYNC_ACKNOWLEDGMENT)) {
            throw new FlxException(messages[4] ,syncAcknowledgment.getMessageType());
        }

        try (InstanceLock lock = new InstanceLock(
                instanceMutex,
                glsServerInstance,
                MutexType.SYNC)) {
            if (!lock.isAcquired()) {
                throw new FlxException(messages[1]);
            }

            syncHelper.checkReady(glsServerInstance);

            // processAck works on this wrapper, and its status list is read only afterwards, so
            // processAck must run first.
            final SyncAcknowledgmentRecord syncAck =
                    new SyncAcknowledgmentRecord(syncAcknowledgment);
            syncHelper.processAck(syncAck, glsServerInstance);
            StatusList processedStatusList = syncAck.getStatusList();
            // Appends to the caller's list instead of replacing it; statusList must be non-null
            // here, even though syncAcknowledgment may be null.
            statusList.addAll(processedStatusList.getAll());
            /* No client modification time is passed for an offline sync.
             */
            syncAckTransactions.syncAckDbActions(
                    glsServerInstance,
                    syncAck,
                    null,
                    false);

            log.info(messages[2]);
            // With a level of 0 an FlxException is raised after the acknowledgment has been
            // processed and saved; it is still inside the try block, so the lock is released.
            if (checkVal == 0) {
                throw new FlxException(messages[1]);
            }
        }
    }

    static {
        // Fills the message table by walking a packed string in chunks whose lengths come from the
        // string itself, XOR-ing each character with a key combined with a salt chosen by the
        // character's position modulo 7, and storing each result in order.
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '=';
        int offset = -1;
        decode: while (true) {
            int key = 97;
            offset++;
            if (offset + chunkLength > packedLength) break decode;
            String chunk = packed.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                while (true) {
                    if (charCount <= position) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\u001d';
                                offset = -1;
                                break;
                        }
                        // After the first pass finishes, a second pass runs over a fresh packed
                        // string with a different key and mode 0, which ends the outer loop once
                        // that string is used up.
                        key = 103;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    int salt;
                    switch (position % 7) {
                        case 0:
                            salt = 60;
                            break;
                        case 1:
                            salt = 65;
                            break;
                        case 2:
                            salt = 31;
                            break;
                        case 3:
                            salt = 110;
                            break;
                        case 4:
                            salt = 112;
                            break;
                        case 5:
                            salt = 24;
                            break;
                        default:
                            salt = 122;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (key ^ salt));
                    position++;
                }
            }
        }
        messages = decoded;
    }

}
