/*
 * Works out which feature entries to hand back for one server instance's request. It first rejects
 * flag combinations the request may not carry, then converts the usages to records and picks an
 * allocator: LicenseAllocator when simple allocation is on, LicenseAllocator2 otherwise. That
 * allocator grants from the usages first. Only in simple allocation, or when the model result has
 * uncounted or uncapped usages, does it go on to build a fresh input list and pass it through
 * checkRequested and then reconcile. The injected request bean drives every branch.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class ServedFeatureResolver {
    
    private DbService dbService;
    private ReservationProcessingService reservationProcessingService;
    private GlsRequest requestBean;
    private LicenseAvailabilityService previewRequestProcessingHelper;
    /**
     * Created per resolver rather than injected; it converts the usages into records and sorts the
     * early-return result.
     */
    private UsageMerger usageConverter = new UsageMerger();
    /**
     * Indexed messages set once by the static block: index 0 is matched against the model name, 1
     * is the null-instance message, and 2 and 3 are the bad-request messages.
     */
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\f';
        int position = -1;
        int key = 34;
        boolean lastPart = false;
        while (length > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            length = "".length();
            chunkLength = ')';
            position = -1;
            key = 126;
            lastPart = true;
        }
        strings = decoded;
    }

//<editor-fold defaultstate="collapsed" desc="Setters">    
    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }
    
    @Autowired
    public void setReservationProcessingService(ReservationProcessingService reservationProcessingService) {
        this.reservationProcessingService = reservationProcessingService;
    }
    
    @Autowired
    public void setRequestBean(GlsRequest g) {
        this.requestBean = g;
    }
    @Autowired
    public void setPreviewRequestProcessingHelper(LicenseAvailabilityService h)
    {
        previewRequestProcessingHelper = h;
    }
//</editor-fold>    
    

    public Optional<List<FeatureEntry>> computeFeatureUsages(final GlsServerInstance t, List<MinimalUsageInfo> usages, 
            ModelResult modelResult, LicensingOutcome outcome, 
            Map<String, Long> featureCountMap, List<GlsReservationEntry> activeReservations) throws FlxException {

        // Spring's Assert.notNull throws IllegalArgumentException with strings[1] when t is null,
        // before the request bean is even looked at.
        Assert.notNull(t, strings[1]);
        
        Optional<List<FeatureEntry>> results = Optional.empty();
        // With no request bean there are no flags to branch on, so the method returns an empty
        // Optional instead of failing.
        if (null == requestBean) {
            return results;
        }

        CapRequestContext request = requestBean.getRequestContext();

        //Check if this is a preview request
        final boolean previewRequest = (request.getOperation() == SharedConstants.RequestOperation.PREVIEW);
        final boolean requestAllFeatures = requestBean.getRequestContext().isRequestAll();
        final boolean incrementalFeature = requestBean.getRequestContext().isIncremental();
        final boolean simpleAllocationEnabled = requestBean.isSimpleAllocationEnabled();
        
        // Incremental requests cannot be combined with simple allocation, so this combination is
        // rejected as a bad request.
        if ( incrementalFeature && simpleAllocationEnabled ) {
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, strings[3]);
        }
        // Request-all is allowed only for preview, so every request-all that reaches later code is
        // also a preview.
        if ( !previewRequest && requestAllFeatures ) {
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, strings[2]);
        }
        
        /*
        - convert list of usages to simple list of UsageRecord
        - call license allocator to return list of FeatureEntry.
        */
        List<UsageRecord> usageRecords = usageConverter.toUsages(usages);

        // This raw map is given to LicenseAllocator2 and later to the preview helper, so both work
        // on the same instance; under simple allocation only the helper gets it.
        Map featureUsageMap = new HashMap<>();
        Allocator allocator;
        if ( simpleAllocationEnabled) {
            allocator = new LicenseAllocator(requestBean, outcome, modelResult);
        } else {
            allocator = new LicenseAllocator2(requestBean, usageRecords, modelResult, outcome, incrementalFeature, featureUsageMap);
        }
    
        // STEP1 : ALLOCATE FROM REQUESTED USAGES
        List<FeatureEntry> list = allocator.grantFromUsages(usageRecords);
       
        // without simple allocation and without uncounted or uncapped usages the allocated entries are returned directly
        if ( !simpleAllocationEnabled && !modelResult.hasUncountedOrUncappedUsages()) {
            // Fast path: the entries granted in step one are sorted and returned, and the
            // requested-feature list is never read.
            return usageConverter.sortFeaturesDescending(list);
        }
        
        List<FeatureInfo> requestedInfos = request.getFeatures();
        // A missing list, or one holding a null element, yields an empty Optional and throws away
        // what step one granted.
        if ( requestedInfos == null ||  requestedInfos.contains(null)) {
            return Optional.empty();
        }
        
        // start with fresh list
        List<FeatureEntry> inputList = new ArrayList<>();
        
        Optional<List<FeatureEntry>> commitList = Optional.empty();
        // Only preview asks the helper for available licenses; when it finds some, they replace
        // the allocator's feature set before any later allocation step.
        if ( previewRequest ) {
            commitList = previewRequestProcessingHelper.getAvailableLicenses( t, modelResult, featureCountMap, activeReservations, featureUsageMap);
            if ( commitList.isPresent()) {
                allocator.setFeatures(commitList.get());
            }
        }        
        
        if ( requestedInfos.isEmpty()) {
            
            // Request-all takes the allocator's full allocation only when the helper found
            // licenses or simple allocation is on. Otherwise it falls through with an empty input
            // list to checkRequested and reconcile.
            if ( requestAllFeatures && (commitList.isPresent() || simpleAllocationEnabled)) {
                return allocator.allocate();
            } else if ( !requestAllFeatures && !incrementalFeature){
                
                List<FeatureInfo> r ;
                // Matching is case-insensitive. For that model the reserved features come from the
                // active reservations, and for any other model from the features in the model
                // result.
                if ( modelResult.getModelName().equalsIgnoreCase(strings[0])) {
                    // features of the active reservations
                    r = reservationProcessingService.getReservedFeatures(activeReservations);
                } else {
                    // features checked out by the model
                    r = modelResult.getFeatures();
                }

                // empty or partially null responses add nothing
                if ( !CollectionUtils.isEmpty(r) && !r.contains(null)) {
                    for ( FeatureInfo i : r ) {
                        FeatureEntry e = FeatureRecordFactory.create(i);
                        // Marks the entry as served for an empty request, so later steps can tell
                        // it from a feature the client named.
                        e.setServingReservedOnEmptyRequest(true);
                        inputList.add(e);
                    } // end looping over reserved features
                }
            } // end else not request all, non-incremental
        } else {
            // Each requested FeatureInfo becomes one entry, in the order given; duplicates are not
            // merged here.
            for ( FeatureInfo i : requestedInfos ) {
                FeatureEntry e = FeatureRecordFactory.create(i);
                inputList.add(e);
            } // end looping over requested features

        } // end some/all features requested 
        
        // The checked list replaces the input list, so reconcile sees only what checkRequested
        // kept or changed.
        inputList = allocator.checkRequested( inputList);
        
        Optional<List<FeatureEntry>> result2 = allocator.reconcile( inputList);
        return result2;
    }

    
}
