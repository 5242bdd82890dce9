/*
 * Builds one signed sync message for a server instance. The instance's signing provider supplies
 * the signer, signing id and shared secret, and the license configuration supplies the client cap
 * and the near-cap threshold. The header is built first, then each client and each metered feature
 * is appended, and the finished message is logged only when debug logging is on.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.ClientConversions;
import com.tellenix.glservice.interfaces.DbService;
import com.tellenix.glservice.interfaces.LicenseConfiguration;
import com.tellenix.glservice.interfaces.ServerHostIdProvider;
import com.tellenix.glservice.interfaces.SigningProvider;
import com.tellenix.glservice.interfaces.SyncMessageSource;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MeteredUsageSummary;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Builds a signed sync message for a server instance from its clients and metered features.
 */
public class DefaultSyncMessageSource implements SyncMessageSource {

    private static final FormatLogger LOG = FormatLogger.getLogger(DefaultSyncMessageSource.class);

    @Autowired
    private DbService dbService;

    @Autowired
    private SyncMessageBuilder syncMessageBuilder;
    @Autowired
    private ClientConversions clientConversions;
    @Autowired
    private ServerHostIdProvider srvrHostids;
    @Autowired
    private LicenseConfiguration configuration;

    /**
     * Create a single sync message out of the client data in the argument list.
     * 
     * @throws FlxException 
     */
    @Override
    public SyncMessageRecord createSyncMessage(GlsServerInstance serverInstance,
                                            List<GlsClient> clients,
                                            List<GlsFeature> meteredFeatures,
                                            Timestamp lastSync,
                                            String targetIdentifier,
                                            SharedConstants.HostIdType targetHostIdType)
                                            throws FlxException {
        // The signer, signing id and shared secret all come from the one provider looked up for
        // this instance, and the signer is requested for the CLIENT_SERVER signature type.
        SigningProvider provider = dbService.getSigningProvider(serverInstance);
        Signer signer = provider.getSigner(SignatureType.CLIENT_SERVER);
        String signingId = provider.getSigningId();
        final String sharedConsumerSecret = provider.getSharedConsumerSecret();
        List<HostId> srvrHostIdList = srvrHostids.getServerHostIds(serverInstance);
        
        // server client limit and the near-cap count derived from it as a percentage
        int srvrCountLimit = configuration.getClientCountLimit(serverInstance);
        // Multiplies in long so a large limit times the percent cannot overflow int before
        // dividing; integer division truncates, e.g. limit 500 at 90 percent gives 45000 / 100 =
        // 450, and limit 333 gives 29970 / 100 = 299.
        int nearClientCapCount = (int) ((long) srvrCountLimit * configuration.getNearCapPercent(serverInstance) / 100L);
                
        // Build the message header, then add the clients and metered usage one by one
        SyncMessageRecord message = syncMessageBuilder.newBuilder(signer, signingId)
                            .withTargetId(targetIdentifier)
                            .withTargetIdType(targetHostIdType)
                            .withLastSyncTime(lastSync)
                            .withSharedSecret(sharedConsumerSecret)
                            .withServerHostIds(srvrHostIdList)
                            .withClientCountLimit(srvrCountLimit)
                            .withNearCapCount(nearClientCapCount)
                            .withHostUuid(serverInstance.getHostUUID())
                            .build();
        try {
            for (GlsClient client : clients) {
                // Every client is converted with the first server host id, so the host id list
                // must be non-empty whenever clients is non-empty, or get(0) throws
                // IndexOutOfBoundsException; a null clients list throws before any client is
                // added.
                message.addClient(clientConversions.convertClient(serverInstance, srvrHostIdList.get(0), client));
            }
        } catch (FlxException ex) {
            // passThrough returns the same object, so the caller receives the original
            // FlxException with its key and arguments unchanged.
            throw passThrough(ex);
        }

        // A null feature list is accepted and adds no usage summaries, the same as an empty list.
        if (meteredFeatures != null) {
            try {
                for (GlsFeature feature : meteredFeatures) {
                    message.addMeteredUsageSummary(new MeteredUsageSummary(feature.getFeatureId(), feature.getUsed()));
                }
            } catch (FlxException ex) {
                throw passThrough(ex);
            }
        }

        // The message goes to the log helper only when debug is enabled, so the logging work and
        // any FlxException it raises happen only at that level.
        if (LOG.isDebugEnabled()) {
            try {
                LogHelpers.logSyncMessage(LOG, message);
            } catch (FlxException ex) {
                throw passThrough(ex);
            }
        }
        return message;
    }
    
    /*****
     * Returns the exception unchanged so it can be rethrown.
     * @param fex the exception
     * @return the exception object
     */
    private static FlxException passThrough(FlxException fex) {
        return fex;
    }    
}
