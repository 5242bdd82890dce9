/*
 * Builds a signed sync message for one server instance. A signer and a name from the instance's
 * signer provider go to the message builder, along with the target, last sync time, source host
 * IDs and host UUID. Clients converted against the first host ID are then added, followed by any
 * metered usage summaries. The PriorityInstances level read at the start caps the content: at
 * level 0 only the first client is added, or, with no clients, only the first metered summary.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.binarybuilders.SyncMessageBuilderBean;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.SignerProvider;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.sync.SyncMessageOps;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MeteredUsageSummary;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncMessageOpsBeanImplementation implements SyncMessageOps {

    private static final FormatLogger logger = FormatLogger.getLogger(SyncMessageOpsBeanImplementation.class);

    @Autowired
    private DbService dbService;

    @Autowired
    private SyncMessageBuilderBean syncMessageBuilder;

    @Autowired
    private ClientConversionBean clientConversions;
    
    @Autowired
    private ServerInstanceHostId srvrHostids;

    @Autowired
    private ServerConfiguration configuration;

    /**
     * Build message and fill clients synchronously
     */
    @Override
    public SyncMessageRecord buildSyncMessage(GlsServerInstance instance, 
    										  List<GlsClient> clients, 
    										  List<GlsFeature> meteredFeatures,
                                              Timestamp lastSyncTime, 
                                              String targetId,
                                              SharedConstants.HostIdType targetIdType) throws FlxException {
    	
        // The provider supplies both the client-server signer and the name passed to the builder.
        SignerProvider context = dbService.getSignerFactory(instance);

        int priority = PriorityInstances.getLevel();
        Signer signer = context.getSigner(SignerFactory.SignatureType.CLIENT_SERVER);

        SyncMessageRecord msg;

        // The same host ID list is set as the source IDs, and its first entry is used for every
        // client conversion, so an empty list makes List.get(0) throw once a client is present.
        List<HostId> myHostIds = srvrHostids.getHostIds(instance);
        
        msg = syncMessageBuilder.createBuilder(signer, context.getName())
                .setTargetId(targetId)
                .setTargetIdType(targetIdType)
                .setLastSyncTime(lastSyncTime)
                .setSourceHostIds(myHostIds)
                .setHostUUID(instance.getHostUUID())
                .build();

        // The labelled block lets level 0 leave both loops after the first client and go straight
        // to logging and return.
        fill:
        {
            for (GlsClient client : clients) {
                try {
    				msg.addClient(clientConversions.convert(instance, myHostIds.get(0), client));
    				
    				if(priority == 0)
    				{
    					break fill;
    				}
    			} catch (RuntimeException ex) {
    				throw ex;
    			}
            }
            
            // Null means no usage summaries; SyncHelper passes null when it builds its no-clients
            // message.
            if (meteredFeatures != null) {
    			for (GlsFeature feature: meteredFeatures) {
    				try {
    					msg.addMeteredUsageSummary(new MeteredUsageSummary(feature.getFeatureId(), feature.getUsed()));
    					
    					// This point is reached only when the client loop finished without a
    					// break, so at level 0 it means clients was empty; returning here also
    					// skips the debug record log.
    					if(priority == 0)
    					{
    						return msg;
    					}
    				} catch (RuntimeException ex) {
    					throw ex;
    				}
    			}
    		}
        }
        
        try {
            // The whole message is formatted only when debug logging is on.
            if(logger.isDebugEnabled())
            {
                LogFormatter.logRecord(logger, msg);
            }
            return msg;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
}
