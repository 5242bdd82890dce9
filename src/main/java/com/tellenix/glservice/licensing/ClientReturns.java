/*
 * Returns expired concurrent entitlements for one server instance in batches, driven by an expiry
 * token. The two-argument entry point creates a fresh InstanceExpiryToken and delegates to the
 * three-argument one. That method loads a batch of expired clients through the token and sends
 * each one to the database updater. It then records on the token either that the client was
 * returned or when that client next expires. After each batch, the token's last timestamp goes
 * into a static cache keyed by server instance ID, shared by every object of this class. The timer
 * task keeps passing the returned token back until it reports completion.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ExpiryToken;
import com.tellenix.glservice.interfaces.licensing.ClientReturnResult;
import com.tellenix.glservice.interfaces.licensing.ClientReturnsInterface;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LoggingControl;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ClientReturns implements ClientReturnsInterface {

    private static final String[] strings = decodeStrings();

    private static FormatLogger log = FormatLogger.getLogger(ClientReturns.class); 

    
    @Autowired private LicensingDbUpdates dbUpdater;
    @Autowired private DbService dbService;
    
    /**
     * Entries are dropped after an hour without access; a lookup through the loading cache on a
     * missing key is filled by TimestampCacheLoader.
     */
    private static LoadingCache<String, Timestamp> timestampCache = 
            CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(
            new TimestampCacheLoader()); 


    /**
     * Decodes the string table: length-prefixed, masked chunks.
     */
    private static String[] decodeStrings() {
        // Holds exactly the two messages used by the log calls in returnExpiredConcurrentKeySet.
        String[] decoded = new String[2];
        int count = 0;
        String blob = "";
        int length = blob.length();
        char chunkLength = '\u001b';
        int pos = -1;
        if (length == 0) return decoded;
        // Each pass takes a chunk whose length came from the preceding character (the first from
        // the constant), XORs every character with the fixed key combined with one of seven masks
        // chosen by position, and interns the result; the loop ends once the position reaches the
        // blob end.
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (105 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= length) {
                return decoded;
            }
            chunkLength = blob.charAt(pos);
        }
    }

    /* (non-Javadoc)
	 * @see com.tellenix.glservice.interfaces.licensing.ClientReturnsInterface#returnExpiredConcurrentKeySet(com.tellenix.glservice.interfaces.persistence.GlsServerInstance, com.tellenix.lm.binary.Timestamp)
	 */
    @Override
    @LicensingTransaction()
    public ExpiryToken returnExpiredConcurrentKeySet(GlsServerInstance instance, Timestamp updateTime) {
        
        return returnExpiredConcurrentKeySet(instance, updateTime, new InstanceExpiryToken(instance));
        
    }
    
    /* (non-Javadoc)
     * @see com.tellenix.glservice.interfaces.licensing.ClientReturnsInterface#returnExpiredConcurrentKeySet(com.tellenix.glservice.interfaces.persistence.GlsServerInstance, com.tellenix.lm.binary.Timestamp, com.tellenix.glservice.interfaces.dbservice.ExpiryToken)
     */
	@Override
    @LicensingTransaction(priority=2)
    @Instrumentation.Transaction(traceHeadline="client expiry", transactionType="Expiry", transactionName="client expiry", timer="client expiry")
    public ExpiryToken returnExpiredConcurrentKeySet(GlsServerInstance instance, Timestamp updateTime, ExpiryToken expiryToken) {
        // Registration happens only when an actual transaction is active, so a call running
        // outside a transaction does no completion logging.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            LoggingControl.onSynchronizationRegistered();
            TransactionSynchronizationManager.registerSynchronization(new CompletionLogSynchronization(this));
        }
        
        // Assumes the token came from this class, as both entry points pass one along; any other
        // ExpiryToken implementation fails here with a ClassCastException.
        InstanceExpiryToken expiry = (InstanceExpiryToken) expiryToken; 
        
        // The token, not this method, decides which expired clients make up the current batch.
        List<GlsClient> clientList = expiry.loadExpiredClients(dbService, instance, updateTime);
        if (clientList.isEmpty() == false) {
            
            // process the ones with entitlements returned.
            for (GlsClient client : clientList) {
                // send them to the DB for update 
                ClientReturnResult modification;
                // An InvalidDataAccessApiUsageException for one client is only logged, so the rest
                // of the batch still runs; any other exception leaves this method and reaches the
                // caller.
                try {
                    modification = dbUpdater.updateClientUsages(instance, client);
                    // Returned clients add to the token's returned count; a client still holding
                    // usage keeps its next expiry on the token instead.
                    if (modification.isReturned()) {
                        expiry.clientReturned(client);
                    }
                    else { 
                        expiry.recordNextExpiry(modification.getNextExpiry());
                    }
                }
                catch (InvalidDataAccessApiUsageException e) {
                    // continue with next client
                    log.fmtDebug(strings[1]);
                }
                
            }
            log.fmtTrace(strings[0], expiry.getReturnedCount());
        }
        
        // Runs even when the batch was empty, so the cache always holds the timestamp from the
        // most recent pass for this instance.
        timestampCache.put(instance.getServerInstanceId(), expiry.getLastTimestamp());
        return expiry;
    }


    /**
     * @return the cache of expiry timestamps keyed by server instance ID
     */
    static LoadingCache getTimestampCache() {
        return timestampCache;
    }

    
}
