package com.tellenix.glservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.exceptions.RequestDeniedException;
import com.tellenix.glservice.interfaces.DatabaseService;
import com.tellenix.glservice.interfaces.ReservationDbService;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.RequestOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequest;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequestBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsClientService;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequestService;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSliceService;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceService;
import com.tellenix.glservice.interfaces.persistence.GlsUsageService;
import com.tellenix.glservice.interfaces.Configuration;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureKey;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import javax.inject.Provider;
import javax.persistence.EntityManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;

public class CapRequestService implements CapRequestApi {
  private static final FormatLogger LOG = FormatLogger.getLogger(CapRequestService.class);
  private static final String DECODED_TEXT_18;
  private static final String DECODED_TEXT_17;
  private static final String DECODED_TEXT_11;
  private static final String DECODED_TEXT_22;
  private PartitioningService partitioningService;
  protected Configuration configuration;
  private GlsFeatureSliceService featureSliceService;
  private GlsClientService clientService;
  private GlsRequestMappingService mappingService;
  private ReservationProcessingService reservationProcessingService;

  @Autowired
  public void setReservationProcessingService(ReservationProcessingService reservationProcessingService) {
    this.reservationProcessingService = reservationProcessingService;
  }

  private ReservationDbService reservationService;

  @Autowired
  public void setReservationService(ReservationDbService rService) {
    this.reservationService = rService;
  }

  private GlsServerInstanceService instanceService;

  @Autowired
  public void setInstanceService(GlsServerInstanceService instanceService) {
    this.instanceService = instanceService;
  }

  @Autowired
  public void setClientService(GlsClientService clientService) {
    this.clientService = clientService;
  }

  @Autowired
  public void setMappingService(GlsRequestMappingService mappingService) {
    this.mappingService = mappingService;
  }

  public void setDatabaseService(DatabaseService dbService) {
    this.databaseService = dbService;
  }

  @Autowired
  public void setPartitioningService(PartitioningService partitioningService) {
    this.partitioningService = partitioningService;
  }

  @Autowired
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
  }

  @Autowired
  public void setFeatureSliceService(GlsFeatureSliceService featureSliceService) {
    this.featureSliceService = featureSliceService;
  }

  protected Provider<LicenseRequest> requestBean;

  @Autowired
  public void setRequestBean(Provider<LicenseRequest> requestBean) {
    this.requestBean = requestBean;
  }

  private GlsUsageService usageService;

  @Autowired
  public void setUsageService(GlsUsageService usageService) {
    this.usageService = usageService;
  }

  private DatabaseService databaseService;

  private GlsDeniedRequestService deniedRequestService;

  @Autowired
  public void setGlsDeniedRequestService(GlsDeniedRequestService glsDeniedRequestService) {
    this.deniedRequestService = glsDeniedRequestService;
  }

  private EntityManager entityManager;
  @Autowired
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  private GlsUsageBuilderBean usageBuilder;

  @Autowired
  public void setUsageBuilder(GlsUsageBuilderBean glsUsageBuilderBean) {
    usageBuilder = glsUsageBuilderBean;
  }

  private GlsHostIdBuilderBean hostIdBuilder;

  @Autowired
  public void setGlsHostIdBuilderBean(GlsHostIdBuilderBean glsHostIdBuilderBean) {
    hostIdBuilder = glsHostIdBuilderBean;
  }

  private GlsDeniedRequestBuilderBean deniedRequestBuilder;

  @Autowired
  public void setGlsDeniedRequestBuilder(GlsDeniedRequestBuilderBean deniedRequestBuilderBean) {
    this.deniedRequestBuilder = deniedRequestBuilderBean;
  }

  @Override
  public void saveRequests(List<FeatureRequest2> requestParameterList, GlsClient newClient,
                                         GlsClient previousClient,
                                         RequestOutcome outcome,
                                         List<? extends GlsFeatureSlice> slicesToBePersisted,
                                         List<? extends GlsUsage> usagesToBePersisted,
                                         ExpiryCalculator expiryCalculator, ModelResult modelResult,
                                         List<GlsReservationEntry> reservationEntries, List<GlsDeniedRequest> deniedRequests) throws FlxException {
    // One list per feature name and version, handed to the partition filter
    Map<FeatureKey, List<GlsFeatureSlice>> groupedRequests = new HashMap<>();
    for(FeatureRequest2 request : requestParameterList) {
      boolean isReturn = request.getReturnCount() > 0L;
      List<GlsFeatureSlice> sliceList = groupedRequests.computeIfAbsent(new FeatureKey(request.getFeatureName(), request.getFeatureVersion()), key -> new ArrayList<>());
      Optional<List<GlsFeatureSlice>> allowedSlices;
      try {
        if(isReturn && !request.getSliceIds().isEmpty()){
          allowedSlices = partitioningService.findSlicesByIds(request.getSliceIds(), request.getFeatureName(), request.getFeatureVersion());
        }else if(!request.isRejectedByCheckoutFilter()) {
          allowedSlices = partitioningService.filterSlices(requestBean.get().getInstance(), modelResult.getModel(), request.getFeatureName(), request.getFeatureVersion(), isReturn, getDictionary(), requestBean.get().getRequest().isIncremental(), sliceList, expiryCalculator.getReferenceTime());
        } else{
          outcome.reject(request.getFeatureName(), request.getFeatureVersion(), request.getTotalCount());
          deniedRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(), SharedConstants.PropStatusCode.FEATURE_REJECTED_BY_CHECKOUT_FILTER));
          continue;
        }
      } catch (RequestDeniedException e) {
       e.applyTo(outcome);
       allowedSlices = Optional.empty();
       deniedRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(), e.getStatusCode()));
     }
      if (allowedSlices.isPresent()) {
        if(isReturn && allowedSlices.get().get(0).getFeature().isConcurrent() &&
                request.getSliceIds().isEmpty()) {
          LOG.fmtInfo(decryptString(-12139, 22266), new Object[]{Long.valueOf(request.getReturnCount()), request.getFeatureName(), request.getFeatureVersion()});
          continue;
        }
        request.setSlices(allowedSlices.get());
      } else {
        LOG.debug(decryptString(-12149, -10507) + request.getFeatureName() + decryptString(-12157, -23547) + request.getFeatureVersion());
        if(!request.isFixedSlice()) continue;
      }

      AtomicLong acquireCounts = new AtomicLong(request.getAcquireCount());
      AtomicLong unallocatedReturnCounts = new AtomicLong(request.getReturnCount());
      if(unallocatedReturnCounts.get() > 0L) {
        ProcessReturnParams returnParams = new ProcessReturnParams(requestBean.get().getInstance(), newClient, outcome, (List<GlsFeatureSlice>) slicesToBePersisted, (List<GlsUsage>) usagesToBePersisted,
                expiryCalculator, request, unallocatedReturnCounts, requestBean.get().getRequestTime(), modelResult);
        returnParams.setReservationEntries(reservationEntries);
        returnParams.setPreviousClient(previousClient);
        returnParams.setDeniedRequests(deniedRequests);
        processReturn(returnParams);
        reservationEntries = returnParams.getReservationEntries().isEmpty() ? reservationEntries : returnParams.getReservationEntries();
        deniedRequests = returnParams.getDeniedRequests().isEmpty() ? deniedRequests : returnParams.getDeniedRequests();
      } else {
        allocateToSlices(newClient, outcome, (List<GlsFeatureSlice>) slicesToBePersisted, (List<GlsUsage>) usagesToBePersisted, expiryCalculator, request, acquireCounts, modelResult, reservationEntries, new SliceAllocator(previousClient, requestBean.get().getRequest().isIncremental(), request.getRuleMax(), requestBean.get().getRuleSettings()), previousClient, deniedRequests);
      }

      slicesToBePersisted.forEach(f -> f.clearMementoPrevState());
      reservationEntries.forEach(re -> re.clearMementoPrevState());
    }
    requestParameterList.forEach(request -> request.getSlices().clear());
    groupedRequests.clear();
  }

  private Dictionary getDictionary() {
    Dictionary dic = requestBean.get().getRequestData().getDictionary();
    return dic == null || dic.size() <= 0?null:dic;
  }

  @Override
  @LicensingTransaction
  @Instrumentation.Transaction(transactionType = "Cap Request", transactionName = "cap save", traceHeadline = "cap save", timer = "cap save")
  public List<? extends GlsUsage> capRequestSave(RequestEnvelope requestOperation, ExpiryCalculator expiryCalculator,
                                                 List<? extends GlsFeatureSlice> slicesToBePersisted, List<? extends GlsUsage> usagesToBePersisted, GlsClient newClient, List<GlsDeniedRequest> deniedRequests) throws FlxException {
    GlsClient previousClient = requestBean.get().getRequestMapping().getLatestClient();

    GlsServerInstance instance = requestBean.get().getInstance();

    boolean isRealReturn = requestOperation.getOperation() == SharedConstants.RequestOperation.REPORT;
    if(!isRealReturn) {
      newClient = checkCloneSuspect(newClient);
    }
    slicesToBePersisted.forEach(f -> f.useMemento());
    // Nothing is persisted for a preview request
    if(!requestBean.get().isPreview()) {
      releaseClient(previousClient);

      if(!slicesToBePersisted.isEmpty()){
        slicesToBePersisted = featureSliceService.saveSlices(slicesToBePersisted);

        for(GlsFeatureSlice slice : slicesToBePersisted) {
          SliceState.SLICE_CHANGED.log(slice, decryptString(-12152, -15758));
        }
        if(LOG.isDebugEnabled()) {
          LOG.debug(decryptString(-12133, 16747) + slicesToBePersisted);
        }
      }

      boolean clientPersisted = false;
      if(!usagesToBePersisted.isEmpty()) {
        usagesToBePersisted = mergeUsages((List<GlsUsage>) usagesToBePersisted);
        Map<Long, GlsFeatureSlice> sliceMap = slicesToBePersisted.stream().collect(Collectors.toMap(s -> s.getId(), s -> s));
        for(GlsUsage usage : usagesToBePersisted) {
          GlsFeatureSlice slice = sliceMap.get(usage.getFeatureSlice().getId());
          if(null != slice) {
            usage.setFeatureSlice(slice);
          }
          usage.setTotalUsed(usage.getFeatureSlice().getFeature().getUsed());
        }

        newClient = updateClientExpiry(newClient, expiryCalculator, usagesToBePersisted);
        clientPersisted = true;

        for (GlsUsage usage : usagesToBePersisted) {
          usage.setClient(newClient);
        }

        usagesToBePersisted = usageService.saveUsages(usagesToBePersisted);
        if(LOG.isDebugEnabled()) {
          LOG.debug(decryptString(-12118, -23895) + usagesToBePersisted);
        }
      }

      if (!deniedRequests.isEmpty()) {
        persistDeniedRequests(clientPersisted, newClient, deniedRequests, instance, expiryCalculator, usagesToBePersisted);
      }
    }

    if(instance.getMaintenanceEndTimeModified() != 0L){
      instance.setMaintenanceEndTime(instance.getMaintenanceEndTimeModified());
      instanceService.saveInstance(instance);
    }
    return usagesToBePersisted;
  }

  @Override
  @LicensingTransaction
  public void detachPreviewEntities(PreviewEntities entities) {
    if(!requestBean.get().isPreview()){
      return;
    }
    usageService.detachUsages(entities.usages);
    entities.managedEntities.forEach(entityManager::detach);
  }

  private void releaseClient(GlsClient clnt) {
    if(null != clnt) {
      clnt.setRequestMapping(null);
      if(configuration.isClientRemovalEnabled(requestBean.get().getInstance())){
        clientService.deleteClient(clnt);
        return;
      }
      clnt.setConcurrentReturned(true);
      clnt.setExpires(requestBean.get().getRequestTime().toDate());
      clientService.saveClient(clnt);
    }
  }

  @Override
  public void processReturn(ProcessReturnParams processReturnParams)
          throws FlxException {
    List<GlsFeatureSlice> returnedSlices = new ArrayList<>();
    List<GlsUsage> returnUsages = new ArrayList<>();
    distributeReturns(processReturnParams, returnedSlices, returnUsages);
    FeatureRequest2 request = processReturnParams.getRequest();
    RequestOutcome outcome = processReturnParams.getOutcome();
    List<GlsDeniedRequest> deniedRtnRequests = processReturnParams.getDeniedRequests();
    if(processReturnParams.getUnallocated().get() == 0L) {
      processReturnParams.getUsagesToBePersisted().addAll(returnUsages);
      processReturnParams.getSlicesToBePersisted().removeAll(returnedSlices);
      processReturnParams.getSlicesToBePersisted().addAll(returnedSlices);
      Supplier<String> msg = new Supplier<String>() {

        @Override
        public String get() {
          return MessageFormat.format(decryptString(-12114, -28401), request.getFeatureName(), request.getFeatureVersion(), Long.valueOf(request.getReturnCount()), Objects.toString(processReturnParams.getNewClient().getCorrelationId()), returnedSlices.stream().filter((sl) -> sl.getNormalRet()>0L || sl.getOverdraftRet()>0L).map(GlsFeatureSlice::getSliceReturnDesc).collect(Collectors.joining(decryptString(-12147, 13166), "", "")));
        }
      };
      LOG.fmtLicensing(msg);
      return;
    }

    // Nothing left to return to: the whole report is denied.
    returnedSlices.forEach((s) -> s.revertMemento());
    processReturnParams.getReservationEntries().clear();
    outcome.reject(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount());
    deniedRtnRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(), SharedConstants.PropStatusCode.RETURN_FEATURE_COUNT_INSUFFICIENT));
  }

  private void allocateToSlices(GlsClient newClient, RequestOutcome outcome,
                                List<GlsFeatureSlice> slicesToBePersisted, List<GlsUsage> usagesToBePersisted, ExpiryCalculator expiryCalculator,
                                FeatureRequest2 request, AtomicLong unallocated, ModelResult modelResult,
                                List<GlsReservationEntry> reservationEntries, SliceAllocator deductionPolicy, GlsClient previousClient, List<GlsDeniedRequest> deniedRequests) {
    List<GlsFeatureSlice> sliceList = new ArrayList<>();
    List<GlsUsage> usageList = new ArrayList<>();
    addUsagesAndSlices(request, unallocated, newClient, usageList, sliceList, expiryCalculator, slicesToBePersisted, modelResult, reservationEntries, deductionPolicy, previousClient);
    long allocated = unallocated.get();
    if (request.getAcquireCount() >= allocated || request.getFixedCount() >= allocated) {
      if (request.isPartialRequest()) {
        if(allocated != 0L && (request.getAcquireCount() == allocated || request.getFixedCount() == allocated)) {
          LOG.fmtDebug(decryptString(-12141, 20984), new Object[]{request, Long.valueOf(allocated)});
          outcome.rejectInsufficient(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue());
          deniedRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(), SharedConstants.PropStatusCode.FEATURE_COUNT_INSUFFICIENT));
        } else if (LOG.isLicensingEnabled()) {
          Supplier<String> message1 = buildMessage(newClient, request, sliceList, true);
          LOG.fmtLicensing(message1);
        }else{
          Supplier<String> message1 = buildMessage(newClient, request, null, true);
          LOG.fmtInfo(message1);
        }
        slicesToBePersisted.removeAll(sliceList);
        slicesToBePersisted.addAll(sliceList);
        usagesToBePersisted.addAll(usageList);
        return;
      }

      if (allocated == 0L || allocated == Long.MAX_VALUE) {
        if(LOG.isLicensingEnabled()) {
          Supplier<String> message1 = buildMessage(newClient, request, sliceList, false);
          LOG.fmtLicensing(message1);
        }else{
          Supplier<String> message1 = buildMessage(newClient, request, null, false);
          LOG.fmtInfo(message1);
        }
        slicesToBePersisted.removeAll(sliceList);
        slicesToBePersisted.addAll(sliceList);
        usagesToBePersisted.addAll(usageList);
        return;
      }

      if (request.getFixedCount() > 0L) {
        usagesToBePersisted.addAll(usageList);
      }

      if (!deductionPolicy.isRuleMaxReached()) {
        LOG.fmtTrace(decryptString(-12136, -28506), new Object[]{request, allocated});
        outcome.reject(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue());
        deniedRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(), SharedConstants.PropStatusCode.FEATURE_COUNT_INSUFFICIENT));
      } else {
        LOG.fmtTrace(decryptString(-12137, 30309), new Object[]{request, allocated});
        outcome.rejectByRuleMax(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue());
        deniedRequests.add(buildDeniedRequest(request.getFeatureName(), request.getFeatureVersion(), request.getRequestedCount().longValue(),
                SharedConstants.PropStatusCode.REQUEST_REJECTED_BY_RULE_MAX));
      }

      if (request.getAcquireCount() > allocated) {
        sliceList.forEach(s -> s.revertMemento());

        if(null != reservationEntries && !reservationEntries.isEmpty()) {
          reservationEntries.forEach(r -> r.revertMemento());
          reservationEntries.forEach(r -> r.useMemento());
        }
      }
    }
  }

  protected Supplier<String> buildMessage(final GlsClient newClient, final FeatureRequest2 requestParameter, final List<GlsFeatureSlice> slices, final boolean isPartial) {
    String msg = null;
    if(requestParameter.isFixedSlice()) {
      msg = decryptString(-12153, -20746);
    } else {
      String m = isPartial?decryptString(-12151, -28794):"";
      msg = decryptString(-12158, 17850) + m + decryptString(-12134, -13110);
    }
    String prefixMsg = msg;
    long count = requestParameter.isFixedSlice() ? requestParameter.getFixedCount()
            : (requestParameter.getRequestedCount().longValue() == 0L ? requestParameter.getAcquireCount() : requestParameter.getRequestedCount().longValue());
    return new Supplier<String>() {

      @Override
      public String get() {
        String message = MessageFormat.format(prefixMsg, requestParameter.getFeatureName(), requestParameter.getFeatureVersion(), Long.valueOf(count),
                Objects.toString(newClient.getCorrelationId()));
        if(slices !=null && !slices.isEmpty()) {
          message += MessageFormat.format(decryptString(-12132, 27452), Long.valueOf(requestParameter.getAcquireCount())
                  , (slices.stream().filter((s) -> {
            return s.getNormalAcq() > 0L || s.getOverdraftAcq() > 0L;
          }).map(GlsFeatureSlice::getSliceAcquireDesc).collect(Collectors.joining(decryptString(-12159, -22289)))));
        }
        return message;
      }
    };
  }

  @Override
  public GlsClient updateClientExpiry(GlsClient client, ExpiryCalculator expiryCalculator, List<? extends GlsUsage> usageList) {
    if(!usageList.isEmpty()) {
      if(hasConcurrentUsage((List<GlsUsage>) usageList)) {
        requestBean.get().getResponse().setRenewInterval(expiryCalculator.getRenewInterval());
      }else {
        client.setConcurrentReturned(true);
      }
    }

    Timestamp ts = computeExpiry(expiryCalculator);
    if (ts != null) {
      client.setExpires(ts.getMilliseconds());
    }

    GlsRequestMapping mapping = requestBean.get().getRequestMapping();
    mapping.setLatestClient(null);
    GlsRequestMapping newMapping = mappingService.saveMapping(mapping);
    newMapping.setLatestClient(client);
    GlsClient savedClient = clientService.saveClient(client);
    if (LOG.isDebugEnabled()) {
      LOG.debug(decryptString(-12119, -25236) + savedClient + decryptString(-12142, 31163) + newMapping);
    }
    return savedClient;
  }

  @Override
  public List<GlsUsage> mergeUsages(List<GlsUsage> usageList) {
    // Usages of the same slice are merged into a single entry.
    return usageList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toMap(GlsUsage::getFeatureSlice, Function.identity(), (usage, newUsage) -> {
                      usage.setUseCount(usage.getUseCount() + newUsage.getUseCount());
                      usage.setReservedCount(usage.getReservedCount() + newUsage.getReservedCount());
                      usage.setRequestedUsedCount(usage.getRequestedUsedCount() + newUsage.getRequestedUsedCount());
                      // Set consumed time to most recent
                      Timestamp max = Timestamp.max(usage.getConsumedTime(), newUsage.getConsumedTime());
                      if (max != null) usage.setConsumedTime(max);

                      // Set expiration time to most recent
                      Timestamp maxExpiration = Timestamp.max(usage.getExpirationTime(), newUsage.getExpirationTime());
                      if (maxExpiration != null) usage.setExpirationTime(maxExpiration);
                      // Set updated time to the most recent
                      Timestamp maxUpdated = Timestamp.max(usage.getUpdatedTime(), newUsage.getUpdatedTime());
                      if (maxUpdated != null) usage.setUpdatedTime(maxUpdated);
                      return usage;
                    }), map -> new ArrayList<GlsUsage>(map.values())));
  }

  @Override
  public GlsClient checkCloneSuspect(GlsClient newClient) throws FlxException {
    long prevLcr = 0;
    long lcr = requestBean.get().getRequest().getLastUpdateTime();

    newClient.setLastCapabilityResponseTime(requestBean.get().getResponse().getLastUpdateTime());

    Optional<GlsClient> previousClient = requestBean.get().getPreviousClient();
    if (previousClient.isPresent()) {
      GlsClient lastCheckoutClient = previousClient.get();
      if (lastCheckoutClient.getLastCapabilityResponseTime() != null) {
        prevLcr = lastCheckoutClient.getLastCapabilityResponseTime().getSeconds();
      }
      // A differing, non-zero last update time marks the client as a clone suspect
      if (lcr == 0 || lcr == prevLcr) {
        return newClient;
      }
      newClient.setCloneSuspect(true);
      LOG.fmtDebug(decryptString(-12117, 24182), new Object[]{newClient.getHostid().getHostidValue()});
      requestBean.get().getResponse().setCloneSuspect(true);
    }
    return newClient;
  }

  private long allocateUncounted(GlsFeatureSlice s, AtomicLong unallocated, SliceAllocator deductionPolicy) {
    long requested = unallocated.get();
    if (s.isUncounted()) {
      return deductionPolicy.limit(s, requested);
    }
    GlsFeatureSlice.SliceMemento m = s.getMemento();
    long slice = m != null ? m.getSlice():s.getSlice();
    long used = m != null?m.getUsed():s.getUsed();
    if(slice == Long.MAX_VALUE) return Long.MAX_VALUE;
    long capLeft = slice - used;
    long allocated = Math.min(requested, capLeft < 0L ? 0L : deductionPolicy.limit(s, capLeft));
    deductionPolicy.recordAllocation(allocated);
    return allocated;
  }

  protected long computeAllocatable(GlsFeatureSlice glsFeatureSlice, long countsReservedForRequestedHostID, AtomicLong countsToAllocate, boolean isEmptyRequest) {
    long requested = countsToAllocate.get();
    if (glsFeatureSlice.isUncounted()) {
      return requested;
    }

    GlsFeatureSlice.SliceMemento m = glsFeatureSlice.getMemento();
    long slice = m != null ? m.getSlice():glsFeatureSlice.getSlice();
    long used = m != null?m.getUsed():glsFeatureSlice.getUsed();
    long reservedUsed = m != null?m.getReservedUsed():glsFeatureSlice.getReservedUsed();
    long overdraftUsed = m != null? m.getOverdraftUsed():glsFeatureSlice.getOverdraftUsed();
    if(slice == Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }

    long usedWithoutOverdraft = used - overdraftUsed;
    if(slice - usedWithoutOverdraft <= 0){
      return 0;
    }

    long reservedInDefaultPartition = slice - glsFeatureSlice.getReserved();
    long allocation = Long.min(reservedInDefaultPartition, used - reservedUsed - overdraftUsed);
    long requestedAllocation = Long.min(countsReservedForRequestedHostID, slice - usedWithoutOverdraft);
    long allocatable = isEmptyRequest ? requestedAllocation : requestedAllocation + (reservedInDefaultPartition - allocation);
    return Math.min(requested, allocatable < 0L ? 0L : allocatable);
  }

  protected long computeOverdraftAllowance(GlsFeatureSlice glsFeatureSlice, long remainingCountsTobeAllocate) {
    if(glsFeatureSlice.getFeature().isUncappedOverdraft()) return remainingCountsTobeAllocate;
    if(glsFeatureSlice.getOverdraftCount() > 0) {
      GlsFeatureSlice.SliceMemento m = glsFeatureSlice.getMemento();
      long overdraftUsed = m!=null?m.getOverdraftUsed():glsFeatureSlice.getOverdraftUsed();
      long overdraftCountToTry = glsFeatureSlice.isUncappedOverdraft()? glsFeatureSlice.getOverdraftCount(): (glsFeatureSlice.getOverdraftCount() - overdraftUsed);
      if(remainingCountsTobeAllocate > overdraftCountToTry) {
        return overdraftCountToTry;
      }else {
        return remainingCountsTobeAllocate;
      }
    }else {
      return 0;
    }
  }

  protected Map<FeatureKey, Long> recordRequested(Map<FeatureKey, Long> reservedCounts,
                                                  GlsFeatureSlice slice) {
    if(!slice.isInDefaultPartition()){
      FeatureKey key = new FeatureKey(slice.getFeatureName(), slice.getFeatureVersion());

      if(reservedCounts.containsKey(key)){
        reservedCounts.put(key, reservedCounts.get(key) + slice.getRequested());
        return reservedCounts;
      }
      reservedCounts.put(key, slice.getRequested());
    }
    return reservedCounts;
  }

  private Map<FeatureKey, Long> recordDefaultPartition(Map<FeatureKey, Long> unallocatedCountsForSet, GlsFeatureSlice eachSlice, long reservationAllocationAsDefaultPartition){
    FeatureKey key = new FeatureKey(eachSlice.getFeatureName(), eachSlice.getFeatureVersion());
    if(eachSlice.isInDefaultPartition()){
      unallocatedCountsForSet.put(key, reservationAllocationAsDefaultPartition);
    }
    return unallocatedCountsForSet;
  }

  private void applyReservedCount(GlsUsage usage, Map<FeatureKey, Long> unallocatedCountsForSet) {
    FeatureKey key = new FeatureKey(usage.getFeature().getFeatureName(), usage.getFeature().getFeatureVersion());
    // Metered slices only record usage, no reservation.
    if(!usage.getFeatureSlice().isMetered() && unallocatedCountsForSet.containsKey(key) && !usage.getFeatureSlice().isInDefaultPartition()) {
      usage.setReservedCount(unallocatedCountsForSet.get(key));
    }
  }

  private void distributeReturns(ProcessReturnParams processReturnParams, List<GlsFeatureSlice> returnedSlices, List<GlsUsage> returnUsages) throws FlxException {
    boolean meteredChecked = false;
    List<GlsFeatureSlice> slicesToReturnTo = processReturnParams.getRequest().getSlices();
    GlsServerInstance instance = processReturnParams.getInstance();
    AtomicLong unallocatedReturnCounts = processReturnParams.getUnallocated();
    GlsClient newClient = processReturnParams.getNewClient();
    GlsClient previousClient = processReturnParams.getPreviousClient();
    List<GlsReservationEntry> reservationEntries = processReturnParams.getReservationEntries();
    long requestedReturnCount = processReturnParams.getRequest().getRequestedCount();
    Map<Long, Map<String, Object>> distributedSlicesMap = new HashMap<>(slicesToReturnTo.size());
    Map<FeatureKey, Long> reservedFromSlicesMap = new HashMap<>();

    for(GlsFeatureSlice eachSlice : slicesToReturnTo) {
      if(eachSlice.getSlice() == 0L && eachSlice.getOverdraftCount() == 0L) {
        continue;
      }

      // Only the first slice decides whether a metered return resets the counts to return
      if(!meteredChecked) {
        if(eachSlice.isMetered()) {
          unallocatedReturnCounts.set(Math.abs(requestedReturnCount));
        }
        meteredChecked = true;
      }

      GlsFeatureSlice slice = resolveOrphan(returnedSlices, unallocatedReturnCounts, eachSlice);

      reservedFromSlicesMap = recordRequested(reservedFromSlicesMap, slice);

      long uncountedReturned = partitioningService.returnUncounted(slice, unallocatedReturnCounts.get());
      unallocatedReturnCounts.addAndGet(-uncountedReturned);

      unallocatedReturnCounts.set(partitioningService.distributeReturn(unallocatedReturnCounts.get(), slice, returnedSlices, processReturnParams.getModelResult()));
      Map<String, Object> deductedReturnCounts = new HashMap<>();
      long totalReducedFromSlice = computeOverdraftReturn(slice, Long.valueOf(unallocatedReturnCounts.get()));
      unallocatedReturnCounts.addAndGet(-totalReducedFromSlice);

      deductedReturnCounts.put(decryptString(-12160, -27874), uncountedReturned);
      deductedReturnCounts.put(decryptString(-12154, 16022), slice);
      deductedReturnCounts.put(decryptString(-12144, 29248), totalReducedFromSlice);
      distributedSlicesMap.put(eachSlice.getId(), deductedReturnCounts);

    }

    if(!distributedSlicesMap.isEmpty()){
      List<GlsFeatureSlice> surplusDesandGlsUsagesTobesaved = new ArrayList<>(slicesToReturnTo.size());
      long reservationReduction = processReturnParams.getRequest().getReservedReturnCount();
      for(GlsFeatureSlice slice : slicesToReturnTo) {
        Map<String, Object> sliceReturnMap = distributedSlicesMap.get(slice.getId());
        if(sliceReturnMap != null){
          GlsFeatureSlice tempSlice = (GlsFeatureSlice) sliceReturnMap.get(decryptString(-12154, 16022));
          long overdraftReturnedCount = (Long) sliceReturnMap.get(decryptString(-12113, 12687));
          tempSlice.setMemento(0L, -overdraftReturnedCount, 0L, -overdraftReturnedCount);
          tempSlice.setOverdraftRet(overdraftReturnedCount);
          long normalReturnedCount = 0;
          long reservationReductionHere = 0L;
          if(unallocatedReturnCounts.get() > 0){
            normalReturnedCount = computeReturnCounts(instance, tempSlice, unallocatedReturnCounts, returnedSlices);
            unallocatedReturnCounts.addAndGet(-normalReturnedCount);
            reservationReductionHere = Long.min(reservationReduction, Long.min(normalReturnedCount, tempSlice.getReservedUsed()));
            tempSlice.setMemento(0L, -normalReturnedCount, -reservationReductionHere, 0L);
            reservationReduction = reservationReduction - reservationReductionHere;
            if(reservationReductionHere != 0L && previousClient != null && reservationEntries != null){
              Optional<GlsHostid> fromId = findSecondaryHostId(previousClient);
              Optional<GlsHostid> toId = findSecondaryHostId(newClient);
              if(fromId.isPresent() && (!toId.isPresent() || !fromId.get().equals(toId.get()))){
                reservationEntries.addAll(reservationProcessingService.findReservationEntries(instance, null, fromId));
              }
            }
            tempSlice.setNormalRet(normalReturnedCount);
          }

          surplusDesandGlsUsagesTobesaved.add(tempSlice);

          long totalReturnForSlice = overdraftReturnedCount + normalReturnedCount + (Long)sliceReturnMap.getOrDefault(decryptString(-12155, 23695), 0L);
          long fixedCount = processReturnParams.getRequest().getFixedCount();
          long fstRsd = tempSlice.getFeature().isMetered()? Math.negateExact(totalReturnForSlice) : fixedCount;
          if(fstRsd != 0L || !tempSlice.getFeature().isMetered() && instance.getFailOverRole() == SharedConstants.FailOverRole.BACKUP) {
            GlsUsage ua = buildUsage(processReturnParams.getNewClient(), tempSlice, fstRsd, processReturnParams.getExpiryCalculator(), processReturnParams.getRequestTime(), false);
            if(!ua.getFeatureSlice().isInDefaultPartition()){
              ua.setReservedCount(ua.getUseCount());
            }
            returnUsages.add(ua);

            if(!processReturnParams.getExtraUsages().isEmpty()) {
              for(GlsUsage u : processReturnParams.getExtraUsages()) {
                GlsUsage surplusMmUsage = buildUsage(processReturnParams.getNewClient(), u.getFeatureSlice(), u.getUseCount(), processReturnParams.getExpiryCalculator(), processReturnParams.getRequestTime(), false);
                surplusMmUsage.setExpirationTime(u.getExpirationTime());
                if(!surplusMmUsage.getFeatureSlice().isInDefaultPartition()){
                  surplusMmUsage.setReservedCount(surplusMmUsage.getUseCount());
                }
                returnUsages.add(surplusMmUsage);
              }
            }
          }
          if(reservationEntries != null && !reservationEntries.isEmpty()){
            reservationEntries = reservationProcessingService.applyReservation(Math.negateExact(reservationReductionHere), slice, reservationEntries);
            if(RequestContextHolder.getRequestAttributes() != null && !requestBean.get().isPreview()){
              reservationService.saveReservationEntries(reservationEntries);
            }
          }
        }
      }

      updateSlices(surplusDesandGlsUsagesTobesaved, returnedSlices);
      processReturnParams.setReservationEntries(reservationEntries);
    }
  }

  private Optional<GlsHostid> findSecondaryHostId(GlsClient client) throws FlxException {
    List<HostId> hostIds = HostIdFilter.filterHostIds(client.getCollectedHostIds());

    if(hostIds.isEmpty() || hostIds.size() <= 1) return Optional.empty();

    HostId secondHostId = hostIds.get(1);
    return Optional.of(hostIdBuilder.build(secondHostId.getValue(), secondHostId.getType()));
  }


  private GlsFeatureSlice resolveOrphan(List<GlsFeatureSlice> returnedSlices, AtomicLong unallocatedReturnCounts, GlsFeatureSlice eachSlice) {
    GlsFeatureSlice slice = eachSlice;

    // An orphaned slice hands its return over to the slice it points to
    if(eachSlice.isOrphaned()) {
      Optional<GlsFeatureSlice> sliceOpt = Optional.empty();
      if(eachSlice.getReturnSliceId() != null){
        sliceOpt = featureSliceService.findById(eachSlice.getReturnSliceId());
      }
      slice = sliceOpt.orElse(eachSlice);
      if(sliceOpt.isPresent()){
        long used = Math.min(eachSlice.getMemento() != null ? eachSlice.getMemento().getUsed() : eachSlice.getUsed(),
                unallocatedReturnCounts.get());
        eachSlice.setMemento(-used,-used,0,0);
        replaceSlice(returnedSlices, eachSlice);

        if (sliceOpt.get().isOrphaned()) {
          slice = resolveOrphan(returnedSlices, unallocatedReturnCounts, sliceOpt.get());
        }
      }
    }
    return slice;
  }

  private void addUsagesAndSlices(FeatureRequest2 request, AtomicLong al,
                                  GlsClient newClient,
                                  List<GlsUsage> usageList, List<GlsFeatureSlice> sliceList,
                                  ExpiryCalculator expiryCalculator, List<GlsFeatureSlice> importedSliceList, ModelResult modelResult,
                                  List<GlsReservationEntry> reservationEntries, SliceAllocator deductionPolicy, GlsClient previousClient) {
    Map<FeatureKey, Long> reservedFromSlicesMap = new HashMap<>();
    // Slice list candidate from DB
    List<GlsFeatureSlice> sliceForRequestFromDbList = request.getSlices();
    boolean isEmptyRequest = request.isEmptyRequest();

    Map<Long, Map<String, Object>> acquiredSlicesMap = new HashMap<>(sliceForRequestFromDbList.size());

    List<GlsUsage> linkedUsages = new ArrayList<>();
    boolean applyReservation = modelResult.isReservationEnabled();
    long requestedSliceCount = 0;
    long reservedCount = 0;
    long deniedReservedCounts = 0;
    long secondaryUsed = 0;
    if(request.isFixedSlice()) {
      if(request.getSliceIds().size() == 1) {
        Optional<Long> sliceId = request.getSliceIds().stream().findFirst();
        if(sliceId.isPresent()) {
          Map<String, Object> sliceMap = new HashMap<String, Object>();
          Optional<GlsFeatureSlice> dbSlice = sliceForRequestFromDbList.stream().filter(s -> Objects.equals(s.getId(), sliceId.get())).findFirst();
          GlsFeatureSlice slice = null;
          if(dbSlice.isPresent()) {
            slice = findSliceById(importedSliceList, dbSlice.get().getId()).orElse(dbSlice.get());
          } else {
            Optional<GlsFeatureSlice> sliceOtherDb = featureSliceService.findById(sliceId.get());
            if(sliceOtherDb.isPresent()) {
              LOG.debug(decryptString(-12140, -3870) + sliceOtherDb.get());
              slice = sliceOtherDb.get();
            }
          }

          GlsUsage pkUsage = buildUsage(newClient, slice, request.getFixedCount(), expiryCalculator, requestBean.get().getRequestTime(), previousClient, request.isConcurrent(), request.isPartialRequest());
          pkUsage.setRequestedUsedCount(request.getRequestedUsedCount());
          if(!pkUsage.getFeatureSlice().isInDefaultPartition()) {
            pkUsage.setReservedCount(pkUsage.getUseCount());
          }
          sliceMap.put(decryptString(-12148, 16798), pkUsage);
          linkedUsages.add(pkUsage);
          acquiredSlicesMap.put(slice.getId(), sliceMap);
        }
      }
      addUsagesAndSlicesToListToPersist(acquiredSlicesMap, usageList, sliceList);
      return;
    }

    long requestedUsedCount = request.getRequestedUsedCount();
    String groupName = null;
    for (GlsFeatureSlice eachSlice : sliceForRequestFromDbList) {
      GlsFeatureSlice slice = findSliceById(importedSliceList, eachSlice.getId()).orElse(eachSlice);
      if(applyReservation) {
        GlsHostid hostid = requestBean.get().getRequestHostid().orElse(null);
        Map<String, ?> reservationCounts = reservationProcessingService.getReservationCounts(requestBean.get().getReservationScope(), hostid, eachSlice.getFeatureName(), eachSlice.getFeatureVersion(), reservationEntries);
        requestedSliceCount = (Long) reservationCounts.get(decryptString(-12143, 2999));
        reservedCount = (Long) reservationCounts.get(decryptString(-12145, -26320));
        deniedReservedCounts = (Long) reservationCounts.get(decryptString(-12116, -27765));
        reservedFromSlicesMap = recordDefaultPartition(reservedFromSlicesMap, slice, requestedSliceCount);
        if(!reservationEntries.isEmpty()) {
          groupName = reservationEntries.get(0).getReservationGroupName();
        }
      }else {
        reservedFromSlicesMap = recordRequested(reservedFromSlicesMap, slice);
      }

      Map<String, Object> sliceMap = new HashMap<String, Object>();
      if (al.get() > 0) {
        long sliceCountsToAllocate;
        if(applyReservation) {
          sliceCountsToAllocate = computeAllocatable(slice, requestedSliceCount, al, isEmptyRequest);
          if(sliceCountsToAllocate >= requestedSliceCount) {
            secondaryUsed = deniedReservedCounts;
          } else if(sliceCountsToAllocate > reservedCount && sliceCountsToAllocate < reservedCount + deniedReservedCounts) {
            secondaryUsed = sliceCountsToAllocate - reservedCount;
          }
        } else {
          sliceCountsToAllocate = allocateUncounted(slice, al, deductionPolicy);
        }
        sliceMap.put(decryptString(-12154, 16022), slice);

        if (sliceCountsToAllocate > 0) {
          long tempReservedAllocation = Long.min(sliceCountsToAllocate, requestedSliceCount);
          slice.setMemento(0L, sliceCountsToAllocate, requestedSliceCount == 0 ? 0L : tempReservedAllocation, 0L);
          slice.setNormalAcq(sliceCountsToAllocate);
          GlsUsage usage = buildUsage(newClient, slice, sliceCountsToAllocate, expiryCalculator, requestBean.get().getRequestTime(), previousClient, request.isConcurrent(), request.isPartialRequest());
          long currentRequestedUsedCount;
          if(configuration.isIncrementalUsageEnabled(slice.getPartition().getInstance())) {
            currentRequestedUsedCount = Math.min(sliceCountsToAllocate, requestedUsedCount);
            requestedUsedCount -= currentRequestedUsedCount;
          } else {
            currentRequestedUsedCount = sliceCountsToAllocate;
          }
          usage.setRequestedUsedCount(currentRequestedUsedCount);
          if(applyReservation) {
            if(tempReservedAllocation != 0) {
              usage.setReservationGroupName(groupName);
              reservationEntries = reservationProcessingService.applyReservation(tempReservedAllocation, eachSlice, reservationEntries);
            }
            usage.setReservedCount(tempReservedAllocation);
            usage.setSecondaryUsed(secondaryUsed);
          } else if(slice.isInDefaultPartition() || slice.isMetered()) {
            usage.setReservedCount(0L);
          } else {
            usage.setReservedCount(usage.getUseCount());
          }

          sliceMap.put(decryptString(-12148, 16798), usage);
          linkedUsages.add(usage);

          if(al.get() != Long.MAX_VALUE && sliceCountsToAllocate != Long.MAX_VALUE) {
            al.addAndGet(-sliceCountsToAllocate);
          }
        }
      }
      acquiredSlicesMap.put(eachSlice.getId(), sliceMap);
    }

    // Counts still left over go to the overdraft of default partition slices.
    if(!acquiredSlicesMap.isEmpty() && al.get() > 0L ) {
      for (GlsFeatureSlice eachSlice : sliceForRequestFromDbList) {
        Map<String, Object> sliceMap = acquiredSlicesMap.get(eachSlice.getId());
        if(sliceMap == null) continue;
        GlsFeatureSlice slice = (GlsFeatureSlice) sliceMap.get(decryptString(-12154, 16022));
        if(slice == null || !slice.isInDefaultPartition()) continue;

        long sliceOverdraftAllowance = computeOverdraftAllowance(slice, al.get());
        if(sliceOverdraftAllowance > 0) {
          slice.setMemento(0L, sliceOverdraftAllowance, 0L, sliceOverdraftAllowance);
          slice.getMemento().setNormalUsed(0L);
          slice.setOverdraftAcq(sliceOverdraftAllowance);
          GlsUsage usage = (GlsUsage) sliceMap.get(decryptString(-12148, 16798));
          if(usage == null) {
            GlsUsage overdraftUsage = buildUsage(newClient, slice, sliceOverdraftAllowance, expiryCalculator, requestBean.get().getRequestTime(), previousClient, request.isConcurrent(), request.isPartialRequest());
            overdraftUsage.setRequestedUsedCount(sliceOverdraftAllowance);
            applyReservedCount(overdraftUsage, reservedFromSlicesMap);
            sliceMap.put(decryptString(-12148, 16798), overdraftUsage);
          }else if(sliceOverdraftAllowance == Long.MAX_VALUE) {
            usage.setUseCount(Long.MAX_VALUE);
            usage.setRequestedUsedCount(Long.MAX_VALUE);
          }else {
            usage.setUseCount(usage.getUseCount() + sliceOverdraftAllowance);
            usage.setRequestedUsedCount(usage.getRequestedUsedCount() + sliceOverdraftAllowance);
          }
          if(al.addAndGet(-sliceOverdraftAllowance) == 0L) {
            break;
          }
        }
      }
    }
    addUsagesAndSlicesToListToPersist(acquiredSlicesMap, usageList, sliceList);
  }

  private void addUsagesAndSlicesToListToPersist(Map<Long, Map<String, Object>> acquiredSlicesMap, List<GlsUsage> usageList,
                             List<GlsFeatureSlice> sliceList) {
    acquiredSlicesMap.values().forEach(sliceMap -> {
      GlsUsage usage = (GlsUsage) sliceMap.get(decryptString(-12146, -7153));
      if (usage != null) {
        usageList.add(usage);
      }

      GlsFeatureSlice slice = (GlsFeatureSlice) sliceMap.get(decryptString(-12129, 1542));
      if (slice != null) {
        replaceSlice(sliceList, slice);
      }
    });
  }

  private Date adjustDate(GlsServerInstance instance, Date date) {
    return configuration.isExtendedExpiryEnabled(instance)?DateUtils.addHours(date, 14):date;
  }

  private GlsUsage buildUsage(GlsClient newClient, GlsFeatureSlice slice, long sliceCountsToAllocate,
                              ExpiryCalculator expiryCalculator, Timestamp requestTime, GlsClient previousClient,
                              boolean isConcurrent, boolean addPartialReason) {
    GlsUsage usage = usageBuilder.newBuilder()
        .withKind(GlsUsage.UsageKind.CONCURRENT_USAGE)
        .withUseCount(sliceCountsToAllocate)
        .build();
    Optional<GlsUsage> existingUsage;
    if(previousClient != null && configuration.isIncrementalUsageEnabled(previousClient.getInstance())) {
      existingUsage = findMatchingUsage(slice, previousClient);
      expiryCalculator.setPreviousExpiry(new Timestamp(previousClient.getExpires()));
    } else {
      existingUsage = Optional.empty();
    }
    Optional<Timestamp> existingExpiration = Optional.of(existingUsage.map(GlsUsage::getExpirationTime)).orElse(null);
    if(slice.getFeature().isMetered()){
      usage = usageBuilder.newBuilder()
              .withKind(GlsUsage.UsageKind.METERED_USAGE)
              .withUseCount(sliceCountsToAllocate)
              .build();
      expiryCalculator.computeExpiration(slice.getFeature().getExpiry(), slice.getFeature().getRenewInterval(), slice.getFeature().isConcurrent(), slice.getFeature().getMeteredUndoInterval(), slice.getFeature().getBorrowInterval());
      usage.setConsumedTime(requestTime);
      usage.setUpdatedTime(requestTime);
    }else if(sliceCountsToAllocate > 0){
      Optional<Timestamp> expiration = expiryCalculator.computeExpiration(adjustDate(slice.getFeature().getInstance(),slice.getFeature().getExpiry()), slice.getFeature().getRenewInterval(), slice.getFeature().isConcurrent(), slice.getFeature().getMeteredUndoInterval(), slice.getFeature().getBorrowInterval());
      if(expiration.isPresent()) {
        if(existingExpiration.isPresent()){
          if(isConcurrent){
            usage.setExpirationTime(Timestamp.max(expiration.get(), existingExpiration.get()));
          }else{
            usage.setExpirationTime(existingExpiration.get());
          }
        }else{
          usage.setExpirationTime(expiration.get());
        }
        usage.setRequestedExpirationTime(expiration.get());
      }
    }else{
      usage.setExpirationTime(requestTime);
    }
    usage.setFeatureSlice(slice);
    usage.setClient(newClient);
    usage.setFeature(slice.getFeature());
    usage.setPartialRequest(addPartialReason);
    return usage;
  }

  private GlsUsage buildUsage(GlsClient newClient, GlsFeatureSlice slice, long sliceCountsToAllocate,
                              ExpiryCalculator expiryCalculator, Timestamp requestTime, boolean addPartialReason) {
    return buildUsage(newClient, slice, sliceCountsToAllocate, expiryCalculator, requestTime, null, true, addPartialReason);
  }

  /**
   * Returns the part of the return count taken from the overdraft of a default partition slice.
   */
  protected Long computeOverdraftReturn(GlsFeatureSlice featureSlice, Long returnCounts) {
    GlsFeatureSlice.SliceMemento m = featureSlice.getMemento();
    long overdraftUsed  = m != null ?m.getOverdraftUsed(): featureSlice.getOverdraftUsed();
    if(featureSlice.isInDefaultPartition() && overdraftUsed > 0) {
      return Math.min(returnCounts.longValue(), overdraftUsed);
    } else {
      return 0L;
    }
  }

  protected Long computeReturnCounts(GlsServerInstance instance, GlsFeatureSlice featureSlice, AtomicLong returnCounts, List<GlsFeatureSlice> slicesToBePersisted) {
    long used = featureSlice.getMemento() != null?featureSlice.getMemento().getUsed():featureSlice.getUsed();
    long candidate = Math.min(returnCounts.get(), used);
    // Returns on an orphaned slice are also taken off other slices of the same feature
    if(featureSlice.isOrphaned() && featureSlice.getFeature().getFeatureKind() != FeatureKind.ORPHANED_FEATURE){
      returnCountsToSlices(instance, featureSlice.getFeatureName(), featureSlice.getFeatureVersion(), candidate, slicesToBePersisted);
    }

    return candidate;
  }

  private boolean hasConcurrentUsage(List<GlsUsage> usageList) {
    return usageList.stream().anyMatch( u -> u.getUsageKind() == GlsUsage.UsageKind.CONCURRENT_USAGE && u.getUseCount() > 0);
  }

  private void returnCountsToSlices(GlsServerInstance instance, String featureName, String featureVersion, long candidate, List<GlsFeatureSlice> returnSlices) {
    List<GlsFeatureSlice> nonZeroSlices = this.featureSliceService.findSlices(instance, featureName, featureVersion);
    nonZeroSlices.sort(new FeatureSliceUsageComparator());

    for (GlsFeatureSlice s : nonZeroSlices) {
      long usedCount = Math.min(candidate, s.getUsed());
      Optional<GlsFeatureSlice> sliceIncluded = findSliceById(returnSlices, s.getId());
      if (sliceIncluded.isPresent()) {
        sliceIncluded.get().setMemento(0,-usedCount,0,0);
      } else {
        s.setMemento(0,-usedCount,0,0);
        returnSlices.add(s);
      }
      candidate -= usedCount;
      if(candidate == 0) {
        break;
      }
    }
  }

  protected void updateSlices(List<GlsFeatureSlice> updatedSlices,
                              List<GlsFeatureSlice> slicesToBePersisted) {
    for (GlsFeatureSlice s : updatedSlices) {
      Optional<GlsFeatureSlice> sliceToRemove = findSliceById(slicesToBePersisted, s.getId());
      if (sliceToRemove.isPresent()) {
        s.setMemento(sliceToRemove.get().getMemento());
        slicesToBePersisted.remove(sliceToRemove.get());
      }
      GlsFeatureSlice.SliceMemento m = s.getMemento();
      long eff_slice_count = m != null? m.getSlice() : s.getSlice();
      if(eff_slice_count == 0 && s.getRequested() == 0 && !s.isInDefaultPartition()){
        s.setOrphaned(true);
      }
      slicesToBePersisted.add(s);
    }
  }

  protected Optional<GlsFeatureSlice> findSliceById(List<GlsFeatureSlice> slicesToBePersisted, long sliceId) {
    return slicesToBePersisted.stream().filter(s -> s.getId().longValue() == sliceId).findFirst();
  }

  protected void replaceSlice(List<GlsFeatureSlice> slicesToBePersisted, GlsFeatureSlice sliceToUpdate) {
    // Remove the old slice record
    slicesToBePersisted.removeIf(s -> Objects.equals(s.getId(), sliceToUpdate.getId()));

    // Add the new record
    slicesToBePersisted.add(sliceToUpdate);
  }

  private Optional<GlsUsage> findMatchingUsage(GlsFeatureSlice slice, GlsClient previousClient) {
    return previousClient.getUsages().stream()
            .filter(u -> u.getFeature().getFeatureId().equals(slice.getFeatureId()))
            .findFirst();
  }

  @Override
  public GlsDeniedRequest buildDeniedRequest(String featureName, String featureVersion, long totalRequestedCount, SharedConstants.PropStatusCode propStatusCode){
    return deniedRequestBuilder.newBuilder().withTotalRequestedCount(totalRequestedCount).withFeatureName(featureName).withFeatureVersion(featureVersion).withStatusCode(propStatusCode).build();
  }


  @Override
  public void persistDeniedRequests(boolean isClientPersisted, GlsClient newClient, List<GlsDeniedRequest> deniedRequests,
                                           GlsServerInstance instance, ExpiryCalculator expiryCalculator, List<? extends GlsUsage> usagesToBePersisted) {
    if(configuration.isDeniedRequestsEnabled()) {
      if(!configuration.isPersistDeniedRequests(instance)) {
        LOG.fmtDebug(decryptString(-12115, 27162), new Object[]{instance.getServerInstanceId()});
      } else {
        if(!isClientPersisted) {
          newClient = persistClient(newClient, expiryCalculator);
        }

        for(GlsDeniedRequest dr : deniedRequests) {
          dr.setClient(newClient);
          dr.setInstance(instance);
          dr.setTenantId(instance.getTenantId());
          dr.setUpdateTime(requestBean.get().getRequestTime());
        }
        LOG.debug(decryptString(-12138, 12796) + deniedRequests);
        deniedRequestService.saveDeniedRequests(deniedRequests);
      }
    }
  }

  public GlsClient persistClient(GlsClient client, ExpiryCalculator expiryCalculator) {
    client.setConcurrentReturned(true);
    Timestamp clientExpiration = computeExpiry(expiryCalculator);
    if(clientExpiration != null) {
      client.setExpires(clientExpiration.getMilliseconds());
    }
    client.setRequestMapping(null);
    client = clientService.saveClient(client);
    if(LOG.isDebugEnabled()) {
      LOG.debug(decryptString(-12150, 21863) + client);
    }
    return client;
  }

  private Timestamp computeExpiry(ExpiryCalculator expiryCalculator) {
    if(null != expiryCalculator.getPreviousExpiry()) {
      return Timestamp.max(expiryCalculator.getPreviousExpiry(), expiryCalculator.getClientExpiry());
    }
    return expiryCalculator.getClientExpiry();
  }

  private static final String[] strings;
  private static final String[] decodedCache;

  // Builds the encoded string table; entries are decoded on demand by decryptString.
  static {
    String[] decoded = new String[39];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    int segmentLength = '\u0019';
    int position = -1;
    int seed = 17;
    boolean secondBlob = false;
    while (true) {
      position++;
      String segment = blob.substring(position, position + segmentLength);
      char[] chars = segment.toCharArray();
      int index = 0;
      do {
        int key;
        switch (index % 7) {
          case 0: key = 49; break;
          case 1: key = 2; break;
          case 2: key = 70; break;
          case 3: key = 49; break;
          case 4: key = 107; break;
          case 5: key = 92; break;
          default: key = 111; break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ key));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += segmentLength) < blobLength) {
        segmentLength = blob.charAt(position);
        continue;
      }
      if (secondBlob) {
        break;
      }
      blob = "";
      blobLength = "".length();
      segmentLength = '\u000e';
      position = -1;
      seed = 66;
      secondBlob = true;
    }
    strings = decoded;
    decodedCache = new String[39];
    DECODED_TEXT_18 = decryptString(-12131, 9789);
    DECODED_TEXT_17 = decryptString(-12130, 17141);
    DECODED_TEXT_11 = decryptString(-12156, -17940);
    DECODED_TEXT_22 = decryptString(-12135, 7767);
  }

  private static String decryptString(int id, int seed) {
    int index = (id ^ 0xffffd08f) & 0xffff;
    if (decodedCache[index] == null) {
      char[] chars = strings[index].toCharArray();
      int key;
      switch (chars[0] & 0xff) {
        case 0: key = 202; break;
        case 1: key = 76; break;
        case 2: key = 197; break;
        case 3: key = 224; break;
        case 4: key = 131; break;
        case 5: key = 64; break;
        case 6: key = 161; break;
        case 7: key = 82; break;
        case 8: key = 250; break;
        case 9: key = 194; break;
        case 10: key = 97; break;
        case 11: key = 177; break;
        case 12: key = 70; break;
        case 13: key = 126; break;
        case 14: key = 143; break;
        case 15: key = 135; break;
        case 16: key = 74; break;
        case 17: key = 73; break;
        case 18: key = 157; break;
        case 19: key = 38; break;
        case 20: key = 33; break;
        case 21: key = 46; break;
        case 22: key = 153; break;
        case 23: key = 23; break;
        case 24: key = 155; break;
        case 25: key = 6; break;
        case 26: key = 3; break;
        case 27: key = 184; break;
        case 28: key = 128; break;
        case 29: key = 241; break;
        case 30: key = 80; break;
        case 31: key = 158; break;
        case 32: key = 248; break;
        case 33: key = 165; break;
        case 34: key = 98; break;
        case 35: key = 230; break;
        case 36: key = 107; break;
        case 37: key = 147; break;
        case 38: key = 217; break;
        case 39: key = 254; break;
        case 40: key = 167; break;
        case 41: key = 65; break;
        case 42: key = 11; break;
        case 43: key = 144; break;
        case 44: key = 53; break;
        case 45: key = 249; break;
        case 46: key = 253; break;
        case 47: key = 0; break;
        case 48: key = 31; break;
        case 49: key = 122; break;
        case 50: key = 10; break;
        case 51: key = 252; break;
        case 52: key = 215; break;
        case 53: key = 85; break;
        case 54: key = 141; break;
        case 55: key = 198; break;
        case 56: key = 246; break;
        case 57: key = 192; break;
        case 58: key = 219; break;
        case 59: key = 179; break;
        case 60: key = 52; break;
        case 61: key = 22; break;
        case 62: key = 225; break;
        case 63: key = 196; break;
        case 64: key = 90; break;
        case 65: key = 245; break;
        case 66: key = 242; break;
        case 67: key = 118; break;
        case 68: key = 109; break;
        case 69: key = 18; break;
        case 70: key = 108; break;
        case 71: key = 32; break;
        case 72: key = 117; break;
        case 73: key = 172; break;
        case 74: key = 136; break;
        case 75: key = 27; break;
        case 76: key = 163; break;
        case 77: key = 4; break;
        case 78: key = 146; break;
        case 79: key = 149; break;
        case 80: key = 88; break;
        case 81: key = 178; break;
        case 82: key = 60; break;
        case 83: key = 115; break;
        case 84: key = 239; break;
        case 85: key = 166; break;
        case 86: key = 187; break;
        case 87: key = 169; break;
        case 88: key = 181; break;
        case 89: key = 162; break;
        case 90: key = 211; break;
        case 91: key = 63; break;
        case 92: key = 89; break;
        case 93: key = 222; break;
        case 94: key = 7; break;
        case 95: key = 42; break;
        case 96: key = 49; break;
        case 97: key = 102; break;
        case 98: key = 236; break;
        case 99: key = 216; break;
        case 100: key = 237; break;
        case 101: key = 229; break;
        case 102: key = 210; break;
        case 103: key = 36; break;
        case 104: key = 150; break;
        case 105: key = 213; break;
        case 106: key = 75; break;
        case 107: key = 106; break;
        case 108: key = 54; break;
        case 109: key = 212; break;
        case 110: key = 238; break;
        case 111: key = 5; break;
        case 112: key = 203; break;
        case 113: key = 43; break;
        case 114: key = 17; break;
        case 115: key = 79; break;
        case 116: key = 134; break;
        case 117: key = 92; break;
        case 118: key = 175; break;
        case 119: key = 121; break;
        case 120: key = 96; break;
        case 121: key = 168; break;
        case 122: key = 66; break;
        case 123: key = 231; break;
        case 124: key = 69; break;
        case 125: key = 148; break;
        case 126: key = 28; break;
        case 127: key = 235; break;
        case 128: key = 58; break;
        case 129: key = 100; break;
        case 130: key = 227; break;
        case 131: key = 125; break;
        case 132: key = 240; break;
        case 133: key = 86; break;
        case 134: key = 209; break;
        case 135: key = 105; break;
        case 136: key = 142; break;
        case 137: key = 151; break;
        case 138: key = 232; break;
        case 139: key = 226; break;
        case 140: key = 186; break;
        case 141: key = 220; break;
        case 142: key = 91; break;
        case 143: key = 111; break;
        case 144: key = 93; break;
        case 145: key = 133; break;
        case 146: key = 138; break;
        case 147: key = 228; break;
        case 148: key = 120; break;
        case 149: key = 57; break;
        case 150: key = 14; break;
        case 151: key = 180; break;
        case 152: key = 103; break;
        case 153: key = 129; break;
        case 154: key = 156; break;
        case 155: key = 110; break;
        case 156: key = 160; break;
        case 157: key = 25; break;
        case 158: key = 174; break;
        case 159: key = 191; break;
        case 160: key = 132; break;
        case 161: key = 51; break;
        case 162: key = 8; break;
        case 163: key = 208; break;
        case 164: key = 2; break;
        case 165: key = 201; break;
        case 166: key = 188; break;
        case 167: key = 233; break;
        case 168: key = 24; break;
        case 169: key = 95; break;
        case 170: key = 195; break;
        case 171: key = 40; break;
        case 172: key = 83; break;
        case 173: key = 171; break;
        case 174: key = 112; break;
        case 175: key = 94; break;
        case 176: key = 9; break;
        case 177: key = 255; break;
        case 178: key = 154; break;
        case 179: key = 234; break;
        case 180: key = 16; break;
        case 181: key = 247; break;
        case 182: key = 26; break;
        case 183: key = 205; break;
        case 184: key = 244; break;
        case 185: key = 164; break;
        case 186: key = 67; break;
        case 187: key = 124; break;
        case 188: key = 84; break;
        case 189: key = 41; break;
        case 190: key = 183; break;
        case 191: key = 62; break;
        case 192: key = 221; break;
        case 193: key = 59; break;
        case 194: key = 185; break;
        case 195: key = 207; break;
        case 196: key = 19; break;
        case 197: key = 206; break;
        case 198: key = 20; break;
        case 199: key = 44; break;
        case 200: key = 104; break;
        case 201: key = 68; break;
        case 202: key = 30; break;
        case 203: key = 39; break;
        case 204: key = 61; break;
        case 205: key = 55; break;
        case 206: key = 116; break;
        case 207: key = 72; break;
        case 208: key = 48; break;
        case 209: key = 173; break;
        case 210: key = 45; break;
        case 211: key = 200; break;
        case 212: key = 251; break;
        case 213: key = 152; break;
        case 214: key = 15; break;
        case 215: key = 190; break;
        case 216: key = 78; break;
        case 217: key = 204; break;
        case 218: key = 176; break;
        case 219: key = 123; break;
        case 220: key = 34; break;
        case 221: key = 243; break;
        case 222: key = 145; break;
        case 223: key = 223; break;
        case 224: key = 77; break;
        case 225: key = 159; break;
        case 226: key = 21; break;
        case 227: key = 37; break;
        case 228: key = 189; break;
        case 229: key = 114; break;
        case 230: key = 137; break;
        case 231: key = 87; break;
        case 232: key = 113; break;
        case 233: key = 199; break;
        case 234: key = 127; break;
        case 235: key = 81; break;
        case 236: key = 47; break;
        case 237: key = 71; break;
        case 238: key = 139; break;
        case 239: key = 170; break;
        case 240: key = 101; break;
        case 241: key = 119; break;
        case 242: key = 182; break;
        case 243: key = 50; break;
        case 244: key = 1; break;
        case 245: key = 193; break;
        case 246: key = 140; break;
        case 247: key = 218; break;
        case 248: key = 214; break;
        case 249: key = 29; break;
        case 250: key = 13; break;
        case 251: key = 99; break;
        case 252: key = 12; break;
        case 253: key = 130; break;
        case 254: key = 56; break;
        default: key = 35; break;
      }
      int evenKey = (seed & 0xff) - key;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - key;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }
}
