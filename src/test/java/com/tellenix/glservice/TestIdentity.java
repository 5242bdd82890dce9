package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.CryptoType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.signer.HmacSigner;
import com.tellenix.lm.signer.RsaSigner;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * For the tests: what an accepted activation leaves with the server (the publisher identity, since
 * no setting holds one, and the back office's features), stored through the server's own services.
 */
public final class TestIdentity {

    private TestIdentity() {
    }

    /**
     * @param serverKeys the server's RSA key pair
     * @param backOffice the back office's keys (their public key is kept), or null
     * @param clientKeys the clients' symmetric key, or null
     * @return the identity record of the publisher "demo"
     */
    public static byte[] publisherIdentity(RsaSigner serverKeys, RsaSigner backOffice, HmacSigner clientKeys)
            throws FlxException {
        final PublisherIdentityRecord identity = new PublisherIdentityRecord();
        final Record.PropertyMap map = identity.addRecord(PropMessageType.INFORMATION);
        map.setStringValue(PropName.PUBLISHER_NAME, "demo");
        map.setIntValue(PropName.SIGNATURE_TYPE, CryptoType.RSA.getId());
        map.setIntValue(PropName.SIGNATURE_STRENGTH, serverKeys.getStrength());
        map.setBinaryValue(PropName.SERVER_PUBLIC_KEY, serverKeys.getPublicKey());
        map.setBinaryValue(PropName.SERVER_PRIVATE_KEY, serverKeys.getPrivateKey());
        if (backOffice != null) {
            map.setBinaryValue(PropName.PUBLIC_KEY, backOffice.getPublicKey());
        }
        if (clientKeys != null) {
            map.setBinaryValue(PropName.CLIENT_SYMMETRIC_KEY, clientKeys.getPrivateKey());
        }
        return identity.getBytes();
    }

    /**
     * Loads the back office's features into the partition p1 of the instance, as its capability
     * response is loaded.
     */
    public static void loadFeatures(StartedServer server, String instanceId, RsaSigner backOffice, Feature... features)
            throws Exception {
        final CapabilityResponseRecord response = new CapabilityResponseRecord(backOffice, 0);
        for (Feature feature : features) {
            response.addFeature(feature);
        }
        final Record parsed = new Record();
        parsed.parseAll(response.getBytes());
        final DbService db = server.bean(DbService.class);
        new TransactionTemplate(server.bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            final GlsServerInstance instance = db.findServerInstance(instanceId);
            server.bean(PartitioningService.class).savePartition(new GlsPartitionEntity(instance, "p1"));
            try {
                server.bean(RulesCache.class).update(instance, backOffice, db.getCurrentTimestamp(),
                        new CapabilityResponseRecord(parsed.getProperties(0)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
