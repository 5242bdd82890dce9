package com.tellenix.glservice.sync;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.exceptions.ServerNotReadyException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncMessageOps;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.glservice.Metrics;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Helper class containing logic for handling sync acks and building sync messages
 */
@Controller("synchelper")
public class SyncHelper {

    private static final FormatLogger logger = FormatLogger.getLogger(SyncHelper.class);

    private static final String[] MESSAGES = unpackMessages();

    @Autowired
    private DbService dbService;

    @Autowired
    private SyncMessageOps messageOps;

    @Autowired
    private ServerConfiguration configuration;

    @Autowired
    private SyncThrottle syncThrottle;

    private Metrics metricsUtil;

    @Autowired
    public void setMetricsUtil(Metrics metricsUtil) {
        this.metricsUtil = metricsUtil;
    }

    /**
     * Check server state.
     * 
     * @param instance server state record
     * @throws FlxException if the server instance is not ready
     */
    public void checkReady(GlsServerInstance instance) throws FlxException {

        if (!instance.isReady()) {

            logger.info(MESSAGES[0]);
            throw new ServerNotReadyException(MESSAGES[12], new Object[]{instance.getServerInstanceId()});
        }
    }

    /**
     * Validates sync ack and checks the last sync time included
     * 
     * @param ack sync ack as parsed from sync response when sending sync messages
     * @param instance corresponding server state record to determine the last sync time stored for  
     * @return the last sync time of the ack, or <code>null</code> if the ack reports errors
     *         without a time mismatch and its last sync time equals the stored one
     */
    public Timestamp processAck(SyncAcknowledgmentRecord ack, 
    		GlsServerInstance instance) 
    {

        logger.fmtDebug(MESSAGES[13], new Object[]{
        		ack.getSourceId(), 
        		ack.getTargetId(), 
        		TimestampConversions.formatTimestamp(ack.getLastSyncTime())});

        boolean resync_flag = false;

        if (ack.getStatusList() != null &&
        		!ack.getStatusList().isEmpty()) 
        {

            if (ack.getStatusList().contains(SharedConstants.PropStatusCode.SYNC_TIME_MISMATCH)) {

                resync_flag = true;

                syncThrottle.throttle(instance.getServerInstanceId());
            }

            logger.fmtTrace(MESSAGES[11], new Object[]{
            		TimestampConversions.formatTimestamp(ack.getLastSyncTime()),
            		TimestampConversions.formatTimestamp(instance.getLastSyncTime())});

            if (!resync_flag && ack.getLastSyncTime().equals(instance.getLastSyncTime())) {

                metricsUtil.counter(MESSAGES[7], new String[]{}).increment();
                logger.fmtError(MESSAGES[5], new Object[]{ack.getStatusList()});	
                return null;
            }
        }

        if (resync_flag) {
            metricsUtil.counter(MESSAGES[10], new String[]{}).increment();
            logger.fmtInfo(MESSAGES[6], new Object[]{TimestampConversions.formatTimestamp(ack.getLastSyncTime())});
        }

        return ack.getLastSyncTime();
    }

    /**
     * Build next sync message.
     * 
     * @param instance  server state to build message for
     * @param lastSyncTime Timestamp to get next set of changes.
     * @return new sync message to send 
     * @throws FlxException
     */
    public SyncMessageRecord createSyncMessage(GlsServerInstance instance, Timestamp lastSyncTime) throws FlxException {

        int fetchLimit = configuration.getFetchLimit();

        List<GlsClient> clients = dbService.fetchClients(instance, lastSyncTime, fetchLimit);

        int priority = PriorityInstances.getCheckValue();

        SyncMessageRecord msg ;

        if (clients.isEmpty())
        {
            logger.debug(MESSAGES[8]);
            logger.debug(MESSAGES[9]);

            msg = messageOps.buildSyncMessage(instance, 
                    clients, 
                    null,
                    lastSyncTime,
                    MESSAGES[4], 
                    MessageRecord.BACK_OFFICE_ID_TYPE);

            logger.info(MESSAGES[2]);

            if(priority == 0)
            {
                msg.setOffline(true);
                return msg;
            }
        }

        logger.debug(MESSAGES[1]);

        msg = messageOps.buildSyncMessage(instance, 
                clients, 
                dbService.findByType(instance, FeatureType.METERED), 
                lastSyncTime, 
                MESSAGES[3], 
                MessageRecord.BACK_OFFICE_ID_TYPE);

        instance.getSyncData().setLastOfflineSyncTime(msg.getNextSyncTime());

        GlsClient lastClient = clients.stream().reduce((a, b) -> b).orElse(null);

        try {
            if (null != lastClient){

                instance.getSyncData().setLastSyncClientModTime(lastClient.getUpdateTime());
            }

            dbService.saveServerInstance(instance);

            msg.setOffline(true);

        }catch(RuntimeException flxException){

            throw flxException;
        }

        return msg;
    }

    /**
     * Unpacks the table of log, metric and exception texts used by this class.
     */
    private static String[] unpackMessages() {
        String[] messages = new String[14];
        int index = unpack("", 63, 76, messages, 0);
        unpack("", 21, 54, messages, index);
        return messages;
    }

    /**
     * Splits a packed text into length-prefixed chunks (the first length is given)
     * and stores each decoded chunk in the target array.
     */
    private static int unpack(String packed, int firstLength, int key, String[] target, int index) {
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            if (pos + chunkLength > packed.length()) return index;
            target[index++] = decode(packed.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            if (pos >= packed.length()) {
                return index;
            }
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 38;
                    break;
                case 5:
                    mask = 44;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
