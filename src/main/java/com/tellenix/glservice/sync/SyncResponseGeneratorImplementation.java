package com.tellenix.glservice.sync;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.interfaces.sync.SyncMessageOps;
import com.tellenix.glservice.interfaces.sync.SyncResponseGenerator;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.SyncRequestRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default implementation of processing synchronization requests.
 */
public class SyncResponseGeneratorImplementation implements SyncResponseGenerator {

    private static final FormatLogger LOG;

    @Autowired
    private SyncMessageOps message;

    @Autowired
    private DbService dbService;

    private static final String[] messages;

    // decodes the packed message texts chunk by chunk
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int offset = -1;
        while (true) {
            offset++;
            if (offset + chunkLength > packedLength) break;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (5 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        messages = decoded;
        LOG = FormatLogger.getLogger(SyncResponseGeneratorImplementation.class);
    }

    /**
     * Process a client/server synchronization request and produce a sync response message.
     *
     * @param instance The sync server instance.
     * @param props The client/server synchronization request.
     * @return The client/server synchronization response message.
     * @throws FlxException
     */
    @LicensingTransaction
    public MessageRecord generate(GlsServerInstance instance, PropertyMap props) throws FlxException {

        final SyncRequestRecord request = new SyncRequestRecord(props);
        final int mode = PriorityInstances.getLevel();
        if (LOG.isDebugEnabled()) LogFormatter.logSyncRequest(LOG, request);
        final Timestamp requestSyncTime = request.getLastSyncTime();

        // store the request's sync time when it is newer than the last
        // server-to-server sync time of the server instance.
        final Timestamp lastServerToServerSyncTime = instance.getLastServerToServerSyncTime();
        if (lastServerToServerSyncTime == null || requestSyncTime.compareTo(lastServerToServerSyncTime) > 0) {
            final GlsServerInstanceSyncData instancData = instance.getSyncData();
            LOG.fmtTrace(messages[1],
                    new Object[]{TimestampConversions.formatTimestamp(requestSyncTime)});
            instancData.setLastServerToServerSyncTime(requestSyncTime);
            instance = this.dbService.saveServerInstance(instance);
        }

        // query for records to send
        final List grantMetadataList = this.dbService.findClientsForSync(
                instance, requestSyncTime, request.getMaxRecords());

        // query for tags
        final List tags = this.dbService.findByType(instance, FeatureType.METERED);

        // generate a response based on the request parameters
        final SyncMessageRecord response = this.message.buildSyncMessage(instance, grantMetadataList, tags,
                requestSyncTime, request.getSourceId(), request.getSourceIdType());
        final String format = messages[0];
        for (ClientSync msg : response.getClients()) {
            LogFormatter.logClientSync(LOG, format, msg);
            if (mode == 0) break;
        }

        return response;
    }
}
