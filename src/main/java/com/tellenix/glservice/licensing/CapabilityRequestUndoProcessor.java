/*
 * Reverses an earlier metered capability request, identified by its correlation id, and records
 * the result on a LicensingOutcome. The dispatch method finds the single old client and checks
 * each of its usages against feature kind, start, expiry, undo interval and used count. Each usage
 * that passes is turned into a negative FeatureEntry delta and run through the injected
 * LicensingOperations helper. That helper fills shared lists of updated feature slices and usages
 * to save. If no errors were recorded, the old client is marked undone, any concurrent usage moves
 * to a new client, and the clients, slices and usages are saved at the end.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.exceptions.ClientException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.request.ClientRequest;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Spring-wired processor whose collaborators arrive through setter injection, so every setter must
 * have run before dispatch is called.
 */
public class CapabilityRequestUndoProcessor implements CapabilityRequestProcessor
{
    private static FormatLogger logger = FormatLogger.getLogger(CapabilityRequestUndoProcessor.class);
    
    private DbService dbService;
    
    /**
     * Per-request bean that supplies the server instance, the client request, the request
     * timestamp, the served features and the factory for the new client.
     */
    private GlsRequest requestBean;
    
    private GlsUsageRepository usageRepository;

    private GlsFeatureSliceRepository featureSliceRepository;
    
    private LicensingConfiguration configuration;
    
    /**
     * Helper whose applyContext applies each undo delta; it shares the slice and usage lists built
     * in dispatch.
     */
    private LicensingOperations processFeatureRequestParameterHelper;

    private RulesCache rulesCache;

    private GlsClientRepository clientRepository;
    
    private AnchorManager anchorMgr;
    
    /**
     * Message texts looked up by fixed index; the indices used below are 0 to 5, so the table is
     * sized to six.
     */
    private static final String[] MESSAGES;

    // decodes the message table
    static
    {
        // The loop reads length-prefixed chunks: each chunk is XOR-ed with the current key
        // combined with a mask that cycles every seven characters, and the character after a chunk
        // gives the next chunk's length. When the first block runs out, decoding restarts once on
        // a second block with its own start length and key, then stops.
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0018';
        int position = -1;
        int key = 41;
        boolean secondBlock = false;
        while (encodedLength > 0)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 106;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock)
            {
                break;
            }
            secondBlock = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u001b';
            position = -1;
            key = 45;
        }
        MESSAGES = decoded;
    }
    
    @Autowired
    public void setAnchorMgr(AnchorManager anchorMgr)
    {
        this.anchorMgr = anchorMgr;
    }
    
    @Autowired
    public void setDbService(DbService dbService)
    {
        this.dbService = dbService;
    }
    
    @Autowired
    public void setRequestBean(GlsRequest requestBean)
    {
        this.requestBean = requestBean;
    }

    @Autowired
    public void setFeatureSliceRepository(GlsFeatureSliceRepository featureSliceRepository)
    {
        this.featureSliceRepository = featureSliceRepository;
    }

    @Autowired
    public void setUsageRepository(GlsUsageRepository usageRepository)
    {
        this.usageRepository = usageRepository;
    }

    @Autowired
    public void setConfiguration(LicensingConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * The qualifier selects which LicensingOperations bean is injected, because more than one may
     * exist.
     */
    @Autowired
    @Qualifier("reqparamhelper")
    public void setProcessFeatureRequestParameterHelper(LicensingOperations processFeatureRequestParameterHelper)
    {
        this.processFeatureRequestParameterHelper = processFeatureRequestParameterHelper;
    }
    
    @Autowired
    public void setRulesCache(RulesCache rulesCache)
    {
        this.rulesCache = rulesCache;
    }

    @Autowired
    public void setClientRepository(GlsClientRepository clientRepository)
    {
        this.clientRepository = clientRepository;
    }
    
    /**
     * Returns null after reporting clientNotFound when no client has the correlation id. It throws
     * when several clients match, when the stored host id differs from the request's, or when the
     * client is already undone, so a non-null result is always a single client that has not been
     * undone.
     */
    private GlsClient findClient(GlsServerInstance serverInstance, ClientRequest request, LicensingOutcome licenseResult) throws FlxException
    {
        GlsClient result;
        List<GlsClient> clients;
        GlsClient oldClient;
        
        result = null;
        clients = dbService.findClientsByCorrelationId(serverInstance, request.getCorrelationId());
        if (clients.isEmpty())
        {
            licenseResult.clientNotFound(request.getCorrelationId());
        }
        else
        {
            if (clients.size() != 1)
            {
                throw new ClientException(MESSAGES[1]);
            }
            oldClient = clients.get(0);
            // hostid for the request should always be the same for capability requests
            if (0 != oldClient.getHostid().compareTo(request.getGlsRequestHostId()))
            {
                throw new ErrorCodeException(ErrorCode.REQUEST_HOST_ID_MISMATCH, 
                                             MESSAGES[0], 
                                             new Object[]{oldClient.getHostid(),
                                                          request.getGlsRequestHostId()});
            }
            if (oldClient.getUndone())
            {
                // undone already - return failure
                throw new ClientException(MESSAGES[3]);
            }
            result = oldClient;
        }
        return result;
    }

    /**
     * All reads and writes below run in one licensing transaction, and the repository saves happen
     * only at the end of a successful pass.
     */
    @LicensingTransaction
    @Override
    public void dispatch(LicensingOutcome outcome) throws FlxException
    {
        GlsClient oldClient;
        ClientRequest request;
        GlsServerInstance serverInstance;
        GlsClient newClient;
        Date now;
        List<GlsUsage> clientUsages, usages;
        List<GlsFeatureSliceEntity> fsUpdatedList;
        Date undoLimit;
        FeatureEntry delta;
        GlsFeatureSlice featureSlice;
        AtomicLong remainingConsumption;
        LicensingContext context;
        Timestamp newExpires;
        List<GlsUsageEntity> usagesToSave;
        LicenseExpiryCalculator expiryCalculator;
        ModelResult modeledResult;
        boolean allClientsUndone;
        
        serverInstance = requestBean.getServerInstance();
        request = requestBean.getClientRequest();

        // The anchor increment is registered before any lookup so that it is tied to this
        // transaction. The callback receives a Throwable and logs it with the message at index 4.
        AnchorSynchronizer.incrementAnchorOnCommit(anchorMgr, (throwable) -> {
        	logger.fmtError(MESSAGES[4], new Object[]{ExceptionUtil.toString(throwable)});
        });

        oldClient = findClient(serverInstance, request, outcome);
        if (oldClient != null)
        {
            now = requestBean.getTimestamp().toDate();
            // The new client starts with expiry set to now and concurrent usage returned. Both
            // values are overwritten near the end once the copied concurrent usage is known.
            newClient = requestBean.createNewRequestClient();
            newClient.setExpires(now);
            newClient.setConcurrentReturned(true);
            serverInstance.join(newClient);
            
            // With no usages at all, the outcome reports nothing to undo, and the method returns
            // before any save.
            usages = dbService.loadUsages(oldClient.getUsages());
            
            if (usages.isEmpty())
            {
                outcome.nothingToUndo(oldClient);
                return;
            }

            fsUpdatedList = new ArrayList<>();
            usagesToSave = new ArrayList<>();
            for (GlsUsage usage : usages) 
            {
                GlsFeature feature;

                feature = usage.getFeature();
                
                // Only normal features can be undone; other kinds are reported, and the loop moves
                // on to the next usage.
                if (feature.getFeatureKind() != FeatureKind.NORMAL_FEATURE)
                {
                    outcome.unsupportedFeatureKind(oldClient, feature);
                    continue;
                }
                
                // the feature must have started and must not have expired
                Date starts = feature.getStarts();
                if (starts != null && now.before(starts)) 
                {
                    outcome.featureNotStarted(oldClient, feature);
                    continue;
                }
                
                if (now.after(feature.getExpiry())) 
                {
                    outcome.featureExpired(oldClient, feature);
                    continue;
                }
                
                // undo is only allowed within the metered undo interval
                int mui = feature.getMeteredUndoInterval();
                // An interval of 0 or below means undo is not permitted for this feature.
                if (mui < 1) 
                {
                    outcome.undoNotAllowed(oldClient, feature);
                    continue;
                }
                
                // The deadline is the usage's consumed time plus the interval, computed by
                // DateConversions.addInterval. A request timestamp after that deadline is rejected
                // for this usage only.
                undoLimit = DateConversions.addInterval(usage.getConsumedTime().toDate(), 
                                                        mui);
                if (now.after(undoLimit))
                {
                    outcome.undoIntervalExceeded(oldClient, feature);
                    continue;
                }
                
                // need to check that we have enough units of consumption to undo
                // (don't allow to cause negative usage for feature version)
                long useCount = usage.getUseCount();
                // Example: a usage of 5 against a feature with 3 used is reported as insufficient
                // and skipped, while a usage of 3 against 3 used passes.
                if (useCount > feature.getUsed())
                {
                    outcome.insufficientUsage(oldClient, feature, useCount);
                    continue;
                }
                
                outcome.featureUndone(feature, useCount);
                
                // The delta carries the negated use count in the third argument and the count
                // itself in the fifth. For a count of 4 these are -4 and 4, so applying it reduces
                // the feature's usage by 4.
                delta = new FeatureEntry(feature.getFeatureName(),
                                              feature.getFeatureVersion(),
                                              0 - usage.getUseCount(),
                                              0L,
                                              usage.getUseCount(),
                                              false);
                // attach the feature slice, if it's defined
                featureSlice = usage.getFeatureSlice();
                if (featureSlice != null)
                {
                    delta.addSliceId(featureSlice.getId());
                    delta.setSlices(Collections.singletonList(featureSlice));
                }
                
                // Starts at the full use count and is handed to the helper through the context.
                remainingConsumption = new AtomicLong(usage.getUseCount());
                
                // The default modeled result comes from message index 2. It is recomputed from the
                // rules cache only when the usage has a slice whose requested amount is below its
                // slice size.
                modeledResult = ModelResult.of(MESSAGES[2]);
                if (featureSlice != null && featureSlice.getRequested() < featureSlice.getSlice())
                {
                    modeledResult = rulesCache.computeModeledResult(serverInstance, newClient);
                }
                
                // A fresh calculator is built for each usage from the request timestamp and server
                // instance.
                expiryCalculator = new LicenseExpiryCalculator(configuration,  
                                                               requestBean.getTimestamp().toDate(),
                                                               requestBean.getServerInstance(),
                                                               0,
                                                               null);
                // apply the undo delta through the usage request processing
                context = new LicensingContext(requestBean.getServerInstance(),
                                               newClient,
                                               outcome,
                                               fsUpdatedList,
                                               usagesToSave,
                                               expiryCalculator,
                                               delta,
                                               remainingConsumption,
                                               requestBean.getTimestamp(),
                                               modeledResult);
                processFeatureRequestParameterHelper.applyContext(context);
            }
            
            // exit immediately if there was problem
            if (!outcome.getErrors().isEmpty())
            {
                return;
            }
            
            // copy concurrent usage into the new client
            // ensure that new client expiration is maximized
            newExpires = requestBean.getTimestamp();
            clientUsages = oldClient.getUsages();
            // Concurrent usage is copied only when the old client still held it. Usages with a
            // count below 1 are left out, and each one kept is added to the served features and
            // cloned onto the new client.
            if (!oldClient.getConcurrentReturned())
            {
                for (GlsUsage usage : dbService.findConcurrentUsages(oldClient))
                {
                    // skip usages without a use count
                    if (usage.getUseCount() < 1)
                    {
                        continue;
                    }
                    requestBean.getServedFeatures().addUsage(usage.getFeature(), 
                                                           usage.getUseCount(), 
                                                           0L,
                                                           usage.getExpirationTime());
                    // The new client's expiry becomes the latest of the request time and every
                    // copied expiration. For example, a request at 12:00 with usages expiring
                    // 13:00 and 12:30 gives 13:00.
                    newExpires = Timestamp.max(new Timestamp[]{newExpires, usage.getExpirationTime()});
                    GlsUsageEntity usageEntity = new GlsUsageEntity();
                    usageEntity.setClient(newClient);
                    usageEntity.setFeatureSlice(usage.getFeatureSlice());
                    usageEntity.setFeature(usage.getFeature());
                    usageEntity.setUseCount(usage.getUseCount());
                    usageEntity.setExpirationTime(usage.getExpirationTime());
                    
                    usagesToSave.add(usageEntity);
                }
            }
            // True only when none of the old client's usages are still pending.
            allClientsUndone = dbService.findPendingUsages(clientUsages).isEmpty() ? true 
                    : false;
            
            // mark old client undone
            oldClient.setUndone(true);
            oldClient.setConcurrentReturned(true);
            oldClient.setDoNotDelete(false);
            oldClient.setExpires(now);
            
            newClient.setExpires(newExpires.toDate());
            // The new client is flagged as having returned concurrent usage only when no
            // concurrent usage was served to it.
            newClient.setConcurrentReturned(!requestBean.getServedFeatures().hasConcurrentUsage());
            // doNotDelete is true only when there is no concurrent usage and some pending usage
            // remains; either condition alone makes it false.
            newClient.setDoNotDelete(requestBean.getServedFeatures().hasConcurrentUsage() || allClientsUndone ? false : true);
            newClient.setReservationUpdateTime(serverInstance.getLastReservationTime());

            // Both clients are cast to GlsClientEntity for the repository, so they must be entity
            // instances.
            clientRepository.save((GlsClientEntity) oldClient);
            clientRepository.save((GlsClientEntity) newClient);
            // The slices gathered across all usages are saved in one batch after useMemento is
            // called on each, followed by the collected usage entities.
            fsUpdatedList.forEach(GlsFeatureSliceEntity::useMemento);
            featureSliceRepository.saveAllInBatch(fsUpdatedList);
            usageRepository.saveAllInBatch(usagesToSave);
            
            // The completion log line ends with the correlation id of the undone request.
            logger.info(MESSAGES[5] + request.getCorrelationId());
        }
    }

}
