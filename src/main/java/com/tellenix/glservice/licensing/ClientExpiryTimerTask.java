package com.tellenix.glservice.licensing;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.db.FreeSpaceMonitor;
import com.tellenix.glservice.exceptions.ConflictException;
import com.tellenix.glservice.exceptions.OptimisticLockRetryException;
import com.tellenix.glservice.exceptions.ServiceBusyDataAccessException;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ExpiryToken;
import com.tellenix.glservice.interfaces.licensing.ClientExpiryController;
import com.tellenix.glservice.interfaces.licensing.ClientReturnsInterface;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.scheduling.AbstractConfiguredTimer;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * GLS timer task to expire all floating concurrent licenses based on timestamps
 */
public class ClientExpiryTimerTask extends AbstractConfiguredTimer implements ClientExpiryController {

    private static final String[] strings = decodeStrings();

    private static final FormatLogger log = FormatLogger.getLogger(ClientExpiryTimerTask.class);
    
    private static final String timerName = strings[0];
    private static final int defaultInterval = 30;
    
    
    @Autowired private DbService dbService;
    @Autowired private GlsClientRepository clientRepository;
    @Autowired private LicensingReservations licReservations;
    @Autowired (required=false) private SingleInstanceConfig ssInstance;
    @Autowired private LicensingConfiguration configuration;
    @Autowired private ClientReturnsInterface clientReturns;
    @Autowired (required=false) private FreeSpaceMonitor freeSpaceMonitor;
    
    private Metrics metrics;
    
    @Autowired
    public void setMetricsUtil(Metrics metricsUtil){
    	this.metrics = metricsUtil;
    }

    public ClientExpiryTimerTask() {

        super(strings[7], strings[2], defaultInterval);

    }

    /**
     * Decodes the string table: two length-prefixed, masked blocks with different keys.
     */
    private static String[] decodeStrings() {
        String[] decoded = new String[17];
        int count = 0;
        count = decodeBlock("", '\u000e', 53, decoded, count);
        decodeBlock("", '\u001c', 94, decoded, count);
        return decoded;
    }

    private static int decodeBlock(String blob, char firstLength, int key, String[] decoded, int count) {
        int length = blob.length();
        char chunkLength = firstLength;
        int pos = -1;
        if (length == 0) return count;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int mask;
                switch (n % 7) {
                    case 0:
                        mask = 105;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 67;
                        break;
                    case 5:
                        mask = 88;
                        break;
                    default:
                        mask = 71;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= length) {
                return count;
            }
            chunkLength = blob.charAt(pos);
        }
    }
    
    /**
     * Retrieves the instance IDs to check for client expiry. If in single-instance mode,
     * that information is obtained from configuration. Otherwise, it is fetched from the
     * database.
     * 
     * @return List of instances to check
     */
    private List<String> listInstanceIds() {
        List<String> instances;
        
        if (ssInstance != null) {
            instances = Collections.singletonList(ssInstance.getSingleInstanceId());
        }
        else {
            instances = clientRepository.findInstancesForClientExpiry(dbService.getCurrentTimestamp().getMilliseconds());
        }
        return instances;
    }
    
    /* (non-Javadoc)
     * @see com.tellenix.glservice.scheduling.AbstractConfiguredTimer#tick()
     */
	@Override
    @Instrumentation.Timer("clientExpiry")
	public void tick() {
        
	    
	    if (freeSpaceMonitor != null && freeSpaceMonitor.hasFreeSpace() == false) {
	        return;
	    }
	    
	    // get instances to work on.
        List<String> instList = listInstanceIds();
        for (String instanceId : instList) {
            
            try {
                GlsServerInstance instance = dbService.findServerInstance(instanceId);
                if (instance != null) {
                    expireInstance(instance);
                }
            }
            catch (ServiceBusyDataAccessException e) {
                // database busy; skip this instance
            } 
            catch (RuntimeException e) {
                if (log.isTraceEnabled()) {
                    log.trace(strings[12] + e.getLocalizedMessage());
                }
                else {
                    log.debug(strings[5] + ExceptionUtil.toString(e));
                }
            }

        }
	}

    /**
     * Performs expiry in one instance. Will skip if there is a usage lock on that instance.
     * <p>
     * Loads clients that have expired keys, and processes them in turn until none remain.
     * 
     * @param instance the server instance to expire clients in
     * @return true if expiry ran to completion, false if skipped or failed
     */
    private boolean expireInstance(GlsServerInstance instance) {

        
        if (licReservations.hasPendingReservation(instance)) {
            // skip instance due to a lock. 
            log.fmtDebug(strings[4], instance.getServerInstanceId());
            return false;
        }
        
        try {
            LogContext.setInstance(instance);
           
            
            Stopwatch stopwatch = Stopwatch.createStarted();
            
            Timestamp updateTime = dbService.getCurrentTimestamp();
            
            int entitlementsReturned = 0;
            activeInstances.add(instance.getServerInstanceId());
            ExpiryToken token =  clientReturns.returnExpiredConcurrentKeySet(instance, updateTime);
            while (! token.isComplete()) {
                entitlementsReturned += token.getReturnedCount();
                token =  clientReturns.returnExpiredConcurrentKeySet(instance, updateTime, token);
                
            }
            
            long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
            if (strings[10] != null) {
                // no gauge is kept under an absent (hidden) name
                metrics.gauge(strings[10], (double)elapsed);
            }
            
            if (log.isTraceEnabled() && (elapsed > 100 || entitlementsReturned > 0)) {
                log.fmtTrace(strings[16], entitlementsReturned, elapsed);
            }
            return true;
        }
        catch (OptimisticLockRetryException o) {
            log.warn(strings[9]);
        }
        catch (Exception e) {
            LogFormatter.logException(log, strings[14], e);
            if (log.isTraceEnabled()) {
                log.trace(strings[13] + e.getClass() + " " + e.getLocalizedMessage() );
                Throwable cause = e.getCause();
                if (cause != null) {
                    log.trace(strings[8] + cause.getClass() + " " + cause.getLocalizedMessage() );
                }
            }
            // continue with next one.
        }
        finally {
            activeInstances.remove(instance.getServerInstanceId());
            LogContext.clear();
            
        }
        return false;
    }
    
    
    /* (non-Javadoc)
     * @see com.tellenix.glservice.interfaces.licensing.ClientExpiryController#getInterval()
     */
    @Override
    public int getInterval() {
        return configuration.getClientExpiryInterval(); 
    }
    
    /* (non-Javadoc)
     * @see com.tellenix.glservice.interfaces.licensing.ClientExpiryController#expireInstanceById(java.lang.String)
     */
    @Override
    public void expireInstanceById(String instanceID) {
        GlsServerInstance instance = dbService.findServerInstance(instanceID);
        if (instance == null) {
            return;
        }
        synchronized (activeInstances) {
            if (isInProgress(instance) == false) {
                // expiry not taking place for instance; run it now
                if (expireInstance(instance)) {
                    log.trace(strings[3]);
                    return;
                }
                log.debug(strings[15]);
                throw new ConflictException(strings[1], instanceID);
            } else {
                log.debug(strings[6]);
                throw new ConflictException(strings[11], instanceID);
            }
            
        }
        
    }
    
    private boolean isInProgress(GlsServerInstance i) {
        return activeInstances.contains(i.getServerInstanceId());
        
    }
    
    /** Tracks instances where expiry is running so that we can resolve conflicts in the scheduled timer checks. */
    private static final Set<String> activeInstances = Sets.newConcurrentHashSet();
    
}
