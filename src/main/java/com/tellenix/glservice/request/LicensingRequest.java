/*
 * Holds the state of one licensing request, from the raw servlet body to the objects the licensing
 * logic reads. The body is parsed once into a property map, and any parse failure is kept and
 * rethrown on later calls. One of the apply or asCapabilityRequest entry points then sets the
 * server instance and capability request and builds the signer, timestamp, host ids, slice filter,
 * response record and request adapters. Lookups of clients, mappings, slices, partitions and
 * usages go to a query cache that init creates with this object. bindServer swaps or refreshes the
 * server instance and rebuilds that state, and cleanup drops it.
 */
package com.tellenix.glservice.request;

import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.CapabilityRequestFactory;
import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.RequestContext;
import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.glservice.binarybuilders.CapabilityResponseBuilderBean;
import com.tellenix.glservice.db.EntitySaver;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.exceptions.ClientException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.exceptions.StateHolderException;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.checkout.CheckoutFilter;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.dbservice.SignerProvider;
import com.tellenix.glservice.interfaces.licensing.FeatureHolder;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.licensing.ServedFeatureDetailsCollection;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.licensing.CapabilityQueryCacheBean;
import com.tellenix.glservice.licensing.CapabilityRequestAdapter;
import com.tellenix.glservice.licensing.FeatureEntry;
import com.tellenix.glservice.licensing.FeatureSliceFilter;
import com.tellenix.glservice.licensing.LicensedFeature;
import com.tellenix.glservice.licensing.LicensedFeature2;
import com.tellenix.glservice.licensing.ClientRequestImpl;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncRequestRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Provider;
import javax.servlet.ServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

public class LicensingRequest implements GlsRequest
{
    private static FormatLogger logger;
    static {
        LicensingRequest.logger = FormatLogger.getLogger(LicensingRequest.class);
    }

    @Autowired
    private LicensingConfiguration configuration;
    @Autowired
    private SyncConfig syncConfiguration;
    @Autowired
    private DbService dbService;
    @Autowired
    private PartitioningService pService;
    @Autowired
    private ReservationService rService;
    @Autowired
    private CapabilityRequestBuilderBean capReqBean;
    @Autowired
    private CapabilityResponseBuilderBean responseGen;
    @Autowired
    private ClientConversionBean cliConversions;
    /**
     * setUpRequestState takes a collection from this provider each time it runs, so rebuilding the
     * state also replaces the served features.
     */
    @Autowired
    private Provider<ServedFeatureDetailsCollection> sfdCollection;
    @Autowired
    private FeatureConversionBean featureConversion;
    @Autowired
    private GlsRequestMappingBuilder requestMappingBuilder;
    @Autowired
    private RulesCache rulesCache;
    @Autowired
    private CheckoutFilter checkoutFilter;
    @Autowired
    private CapabilityRequestFactory capRequestFactory;
    @Autowired
    private Environment env;
    @Autowired
    private GlsServerInstanceRepository instanceRepository;
    /**
     * Set by parseRequest from the first parsed record. When parsing fails, parseError is set
     * instead and this stays null.
     */
    private Record.PropertyMap requestProperties = null;
    /**
     * Kept so every later getPropertyMap call fails the same way without reading the request
     * stream again. isRequestValid reports whether it is absent.
     */
    private ErrorCodeException parseError = null;
    private EntitySaver entitySaver = null;
    private GlsServerInstance serverInstance = null;
    private CapabilityRequestRecord capabilityRequest = null;
    private CapabilityResponseRecord capabilityResponse = null;
    private Timestamp timestamp = null;
    /**
     * Created lazily by createNewRequestClient. setUpRequestState resets it to null, so a rebuilt
     * state gets a new client tied to the new response.
     */
    private GlsClient client = null;
    private GlsHostid hostId = null;
    private List<GlsHostid> sourceHostIds = null;
    private ServedFeatureDetailsCollection servedFeatures = null;
    private Signer signer = null;
    /**
     * Built from the capability request for every operation except UNDO while config strings are
     * set. getRequestDetails, getRequestContext and isPreview read it.
     */
    private CapRequestContext primaryState = null;
    /**
     * Only assigned for UNDO operations, and never cleared by a rebuild.
     */
    private ClientRequest secondaryState = null;
    /**
     * Recreated by initializeState for each request. isFeatureExcluded tests slices against it,
     * and cleanup clears its cache.
     */
    private FeatureSliceFilter slicePredicate = null;
    private RequestContext capRequest;
    /**
     * Created in init and given this request, so it must exist before any lookup method or cleanup
     * runs.
     */
    private CapabilityQueryCacheBean queryCache;
    /**
     * Table of log and error message texts, indexed by constant position throughout the class.
     */
    private static final String[] strings;

    static {
        // Decodes the string table segment by segment, each chunk XOR-masked with the segment key
        String[] decoded = new String[17];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u001f';
        // Starts one before the chunk because the loop increments it first. After a chunk, that
        // same increment steps past the length character read from the encoded text.
        int position = -1;
        int segmentKey = 88;
        boolean lastSegment = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 69;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (segmentKey ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // Once past the current chunk, the next character gives the length of the following
            // chunk.
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // When the first segment is used up, the loop switches once to a second segment with
            // its own key and starting length. lastSegment ends the loop when that one runs out.
            if (lastSegment) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 'B';
            position = -1;
            segmentKey = 60;
            lastSegment = true;
        }
        strings = decoded;
    }

    /**
     * Runs after injection. It must run before any lookup because queryCache is only created here,
     * and the cache is given this request so it can read back its state.
     */
    @PostConstruct
    protected void init() {
      if (org.springframework.util.StringUtils.hasText(LicensingRequest.strings[12])) env.acceptsProfiles(Profiles.of(LicensingRequest.strings[12]));
      queryCache = new CapabilityQueryCacheBean(this, dbService, pService,
          requestMappingBuilder);
    }

    /**
     * Drops every per-request reference. The slice filter cache is only cleared when
     * initializeState has run, but queryCache.reset assumes init has run.
     */
    @PreDestroy
    protected void cleanup() {
      LogContext.clear();
      requestProperties = null;
      entitySaver = null;
      serverInstance = null;
      capabilityRequest = null;
      capRequest = null;
      primaryState = null;
      secondaryState = null;
      capabilityResponse = null;
      client = null;
      hostId = null;
      sourceHostIds = null;
      servedFeatures = null;
      signer = null;
      if (slicePredicate != null) {
        slicePredicate.clearCache();
      }
      queryCache.reset();
      // LicensedFeature2 config strings are static, so they are shared across requests. A non-null
      // array makes later UNDO requests skip the primary state, and makes bindServer keep a passed
      // instance without refreshing it.
      if (FeatureEntry.getSharedValue() == null) {
        LicensedFeature2.setConfigStrings(new String[2]);
      }
    }

    public boolean hasRequestProperties() {
        return this.requestProperties != null;
    }

    /**
     * Does nothing once properties are set. Errors are stored, not thrown: corrupt data gives
     * DATA_CORRUPTED, no records gives DATA_INSUFFICIENT and a stream failure gives
     * SERVER_BAD_REQUEST. With several records only the first is used, after a warning.
     */
    public void parseRequest(final ServletRequest httpRequest) {
        if (this.requestProperties == null) {
            try {
                final Record recordParser = new Record();
                try {
                    recordParser.parseAll(httpRequest.getInputStream());
                }
                catch (Record.ParseException ex1) {
                    throw new ErrorCodeException(ex1, SharedConstants.ErrorCode.DATA_CORRUPTED, LicensingRequest.strings[13]);
                }
                if (recordParser.getRecordCount() == 0) {
                    throw new ErrorCodeException(SharedConstants.ErrorCode.DATA_INSUFFICIENT, LicensingRequest.strings[10]);
                }
                if (recordParser.getRecordCount() > 1) {
                    LicensingRequest.logger.warn(LicensingRequest.strings[15]);
                }
                this.requestProperties = recordParser.getProperties(0);
            }
            catch (ErrorCodeException ex) {
                this.parseError = ex;
            }
            catch (IOException ex2) {
                this.parseError = new ErrorCodeException(ex2, SharedConstants.ErrorCode.SERVER_BAD_REQUEST, LicensingRequest.strings[2]);
            }
        }
    }

    private void handleSyncRecord(final SyncRequestRecord syncRequest) {
    }

    /**
     * getMessageType already rejects everything except capability and sync requests. A capability
     * request still reaches the throw below, so only SYNC_REQUEST returns a record.
     */
    @Nonnull
    public SyncRequestRecord asSyncRequest(final ServletRequest httpRequest) throws ErrorCodeException {
        if (this.getMessageType(httpRequest) == SharedConstants.PropMessageType.SYNC_REQUEST) {
            final SyncRequestRecord syncRequest = new SyncRequestRecord(this.getPropertyMap(httpRequest));
            this.handleSyncRecord(syncRequest);
            return syncRequest;
        }
        throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, LicensingRequest.strings[6]);
    }

    /**
     * The trust flag comes from the record itself.
     */
    public void applyCapabilityRequest(final GlsServerInstance instance, final CapabilityRequestRecord request) throws FlxException {
        this.serverInstance = instance;
        this.capabilityRequest = request;
        this.capRequest = capRequestFactory.buildFromRecord(instance, request);
        this.initializeState(request, request.isTrusted());
    }

    /**
     * The capability record is taken from the context the factory built, and the context's forced
     * flag is passed as the trust flag.
     */
    public void applyAccessRequest(final GlsServerInstance instance, final AccessRequest request) throws FlxException {
        this.serverInstance = instance;
        this.capRequest = capRequestFactory.buildFromAccessRequest(instance, capReqBean, request);
        this.capabilityRequest = capRequest.getCapabilityRequest();
        this.initializeState(this.capabilityRequest, capRequest.isForced());
    }

    public void applyPreviewRequest(final GlsServerInstance instance, final PreviewRequest request) throws FlxException {
        this.serverInstance = instance;
        this.capRequest = capRequestFactory.buildFromPreview(instance, capReqBean, syncConfiguration, request);
        this.capabilityRequest = capRequest.getCapabilityRequest();
        this.initializeState(this.capabilityRequest, capRequest.isForced());
    }

    /**
     * Requires serverInstance to be set first. A missing signer provider and a
     * StateHolderException both end in ClientException, with different messages, and the state
     * exception is only logged. The steps after the lookup set the signer and host ids that
     * setUpRequestState and the getters rely on.
     */
    private void initializeState(final CapabilityRequestRecord req, final boolean trustedReq) throws FlxException {
        SignerProvider serverState;
        try {
            serverState = dbService.getSignerFactory(this.serverInstance);
            if (null == serverState) {
                LicensingRequest.logger.warn(LicensingRequest.strings[11]);
                throw new ClientException(LicensingRequest.strings[7]);
            }
        } catch (StateHolderException e) {
            LicensingRequest.logger.fmtWarn(LicensingRequest.strings[0], ExceptionUtil.toString(e));
            throw new ClientException(LicensingRequest.strings[5]);
        }
        signer = serverState.getSigner(SignerFactory.SignatureType.CLIENT_SERVER);
        timestamp = dbService.getCurrentTimestamp();
        hostId = cliConversions.toGlsHostid(req);
        sourceHostIds = cliConversions.glsSourceHostIdsFromCapaRequest(req);
        slicePredicate = new FeatureSliceFilter(configuration, checkoutFilter, this);
        setUpRequestState();
    }

    /**
     * Needs serverInstance, capabilityRequest and signer, so it runs at the end of initializeState
     * and again from bindServer. For example, UNDO with no config strings builds both adapters,
     * UNDO with config strings builds only the secondary one, and any other operation builds only
     * the primary one. An adapter that is not rebuilt keeps its earlier value.
     */
    private void setUpRequestState() {
        entitySaver = new EntitySaver(dbService, rService);
        timestamp = dbService.getCurrentTimestamp();
        capabilityResponse = responseGen.create(serverInstance, capabilityRequest, signer, timestamp);
        final String[] exceptionLines = LicensedFeature2.getConfigStrings();
        servedFeatures = sfdCollection.get();
        primary: {
          if (capabilityRequest.getRequestOperation() == SharedConstants.RequestOperation.UNDO) {
            secondaryState = new ClientRequestImpl(capabilityRequest, cliConversions);
            // Undo requests only get the primary state as well while no config strings are set
            if (exceptionLines != null) {
              break primary;
            }
          }
          primaryState = new CapabilityRequestAdapter(capabilityRequest, cliConversions);
        }
        client = null;
    }

    /**
     * Fails with SERVER_REQUEST_TYPE_INVALID unless the body's message type is CAPABILITY_REQUEST.
     * It then runs the same state setup as applyCapabilityRequest, using the caller's trust flag.
     */
    @Nonnull
    public CapabilityRequestRecord asCapabilityRequest(final ServletRequest httpRequest, final GlsServerInstance instance, final boolean trustedRequest) throws FlxException {
        this.serverInstance = instance;
        this.capabilityRequest = new CapabilityRequestRecord(this.buildPropertyMap(httpRequest, SharedConstants.PropMessageType.CAPABILITY_REQUEST));
        this.capRequest = capRequestFactory.buildFromRecord(instance, this.capabilityRequest);
        this.initializeState(this.capabilityRequest, trustedRequest);
        return this.capabilityRequest;
    }

    /**
     * Triggers the lazy parse through getPropertyMap. INFORMATION messages are logged at info
     * level and rejected, while any other type is logged as an error and rejected. A null type
     * would make the enum switch throw NullPointerException.
     */
    public SharedConstants.PropMessageType getMessageType(final ServletRequest httpRequest) throws ErrorCodeException {
        final SharedConstants.PropMessageType messageType = this.getPropertyMap(httpRequest).getMessageType();
        switch (messageType) {
          case CAPABILITY_REQUEST:
          case SYNC_REQUEST:
            return messageType;
          case INFORMATION: {
            LicensingRequest.logger.info(LicensingRequest.strings[1]);
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, LicensingRequest.strings[3]);
          }
          default:
            LicensingRequest.logger.fmtError(LicensingRequest.strings[16], messageType);
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, LicensingRequest.strings[4], messageType);
        }
    }

    /**
     * A null expected type accepts any body. On a mismatch the error names both types, for example
     * expected CAPABILITY_REQUEST but found SYNC_REQUEST, and a fixed text replaces the found type
     * when the map has none.
     */
    public Record.PropertyMap buildPropertyMap(final ServletRequest httpRequest, final SharedConstants.PropMessageType messageType) throws ErrorCodeException {
        final Record.PropertyMap prop = this.getPropertyMap(httpRequest);
        if (messageType == null || prop.isMessageType(messageType)) {
            return prop;
        }
        String found = null;
        final SharedConstants.PropMessageType foundType = prop.getMessageType();
        if (foundType != null) {
            found = foundType.toString();
        }
        else {
            found = LicensingRequest.strings[9];
        }
        throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, LicensingRequest.strings[8], messageType.toString(), found);
    }

    /**
     * A stored parse error is rethrown before any parse is tried. Otherwise the body is parsed on
     * the first call, and every later call returns the same map.
     */
    public Record.PropertyMap getPropertyMap(final ServletRequest httpRequest) throws ErrorCodeException {
        if (this.parseError != null) {
            throw this.parseError;
        }
        if (this.requestProperties == null) {
            this.parseRequest(httpRequest);
            if (this.parseError != null) {
                throw this.parseError;
            }
        }
        return this.requestProperties;
    }

    /**
     * Needs capabilityResponse and serverInstance, so initializeState must have run first. The
     * client is built once per state, takes the response's correlation id and is joined to the
     * server instance.
     */
    @Nonnull
    @Override
    public GlsClient createNewRequestClient() {
      if (null == client) {
        client = cliConversions.createGlsClient(serverInstance, capabilityRequest,
            timestamp);
        client.setCorrelationId(capabilityResponse.getCorrelationId());
        serverInstance.join(client);
      }
      return client;
    }

    @Override
    public Timestamp getTimestamp() {
      return timestamp;
    }

    @Override
    public Map<String, Object> getAttributes()  {
        return capRequest.getAttributes();
    }

    /**
     * Gives null where findRequestMapping would give an empty Optional.
     */
    @Override
    public GlsRequestMapping getRequestMapping() {
        return queryCache.findRequestMapping().orElse(null);
    }

    /**
     * Looks up the model result for this instance and request, then loads the query cache with it
     * and the set of requested feature names, so repeated names count once.
     */
    @Override
    public ModelResult getSettings() {
      ModelResult request = this.rulesCache.getModelResult(this.serverInstance, capabilityRequest);
        LicensingRequest.logger.fmtLicensing(LicensingRequest.strings[14], request);
        applyModelResult(request,
            capRequest.getFeatures().stream().map(FeatureInfo::getName).collect(Collectors.toSet()));
        return request;
    }

    @Override
    public Optional<GlsClient> getClient() throws ErrorCodeException {
      return queryCache.findClient();
    }

    @Override
    public GlsServerInstance getServerInstance() {
        return this.serverInstance;
    }

    @Override
    public GlsHostid getHostId() {
        return this.hostId;
    }

    public List<GlsHostid> getHostIds() {
        return this.sourceHostIds;
    }

    /**
     * Uses the second source host id when there is more than one. For example, a list of three
     * gives the entry at index 1, and a list of one gives empty. Needs initializeState to have set
     * the list.
     */
    @Override
    public Optional<GlsHostid> getSecondaryHostId() {
        final List<GlsHostid> sourceHostIds = this.getHostIds();
        return (Optional<GlsHostid>)((sourceHostIds.size() > 1) ? Optional.of(sourceHostIds.get(1)) : Optional.empty());
    }

    /**
     * Unlike getHostId, wraps a host id that is still unset as an empty Optional.
     */
    @Override
    public Optional<GlsHostid> findHostId() {
        return Optional.ofNullable(this.hostId);
    }

    @Override
    public boolean isRenewal() {
        return capRequest.isRenewal();
    }

    /**
     * Also true when no parse has been tried yet.
     */
    @Override
    public boolean isRequestValid() {
        return this.parseError == null;
    }

    @Override
    public RequestDetails getRequestDetails() {
        return this.primaryState;
    }

    /**
     * True only when the feature has at least one slice and the slice filter accepts none of them.
     * For example, no slices gives false, two rejected slices give true, and one accepted slice
     * gives false.
     */
    @Override
    public boolean isFeatureExcluded(String featureName) {
        final List<GlsFeatureSlice> slices = findFeatureSlicesByName(featureName);
        return !slices.isEmpty() && slices.stream().noneMatch(slicePredicate);
    }

    public byte[] getHostUuid() {
        return this.capabilityRequest.getHostUUID();
    }

    @Override
    @Nonnull
    public EntitySaver getEntities() {
        return this.entitySaver;
    }

    @Override
    public CapabilityRequestRecord getCapabilityRequest() {
        return this.capabilityRequest;
    }

    @Override
    public CapRequestContext getRequestContext() {
      return this.primaryState;
    }

    @Override
    public ClientRequest getClientRequest() {
      return this.secondaryState;
    }

    @Override
    public CapabilityResponseRecord getCapabilityResponse() {
        return this.capabilityResponse;
    }

    public Optional<GlsClient> getClient2() {
        return Optional.ofNullable(this.client);
    }

    @Override
    public ServedFeatureDetailsCollection getServedFeatures() {
        return this.servedFeatures;
    }

    /**
     * Binds the database feature and its converted form to a new licensed feature with the given
     * count, then returns its first entry. If binding produces no entry, get(0) throws
     * IndexOutOfBoundsException.
     */
    public FeatureHolder acquireFeature(final GlsFeature dbFeature, final long licCount) throws FlxException {
        final LicensedFeature2 lf = new LicensedFeature2(dbFeature.getFeatureName(), dbFeature.getFeatureVersion(), licCount);
        lf.bindFeature(dbFeature, this.featureConversion.glsFeatureToFeature(dbFeature));
        return lf.getEntries().get(0);
    }

    /**
     * Does nothing until a server instance is set. A passed instance is used as it is while config
     * strings are set, and otherwise is refreshed from the repository by id and version. A null
     * argument refreshes the current one. The refresh keeps the instance when the repository finds
     * none, and the cast assumes an entity implementation.
     */
    public void bindServer(final GlsServerInstance updatedServerInstance) {
      String[] text = LicensedFeature2.getConfigStrings();
      if (serverInstance != null) {
        if (updatedServerInstance != null) {
          serverInstance = updatedServerInstance;
          if (text == null) {
            serverInstance = instanceRepository.findRefreshedInstance(
                serverInstance.getId(), ((GlsServerInstanceEntity) serverInstance).getVersion())
                .orElse(serverInstance);
          }
        } else {
          serverInstance = instanceRepository.findRefreshedInstance(
              serverInstance.getId(), ((GlsServerInstanceEntity) serverInstance).getVersion())
              .orElse(serverInstance);
        }
        // Rebuilds the response, saver and adapters against the new instance and clears the cached
        // client, but only once a capability request exists.
        if (capabilityRequest != null) {
          setUpRequestState();
        }
        // The query cache gets the argument as passed, which may be null, not the refreshed
        // instance.
        queryCache.refresh(updatedServerInstance);
      }
    }

    /**
     * Needs a primary state, so it cannot be used for an UNDO request that built only the
     * secondary one.
     */
    @Override
    public boolean isPreview() {
        return this.getRequestContext().getOperation() == SharedConstants.RequestOperation.PREVIEW;
    }

    /**
     * Wraps each requested feature in a new LicensedFeature, keeping the request's order.
     */
    @Override
    public List<FeatureRequest> getFeatureRequests() {
        return capRequest.getFeatures().stream().<FeatureRequest>map(LicensedFeature::new).collect(Collectors.toList());
    }

    @Override
    public Predicate<GlsFeatureSlice> getFeatureSlicePredicate() {
        return this.slicePredicate;
    }

    public void applyModelResult(ModelResult result, Set<String> features) {
      queryCache.load(result, features);
    }

    public Optional<GlsRequestMapping> findRequestMapping() {
      return queryCache.findRequestMapping();
    }

    /**
     * Only the cached request mapping is dropped, while the other cached lookups stay.
     */
    @Override
    public void clearQueryCache() {
      queryCache.clearRequestMapping();
    }

    public Optional<GlsClient> findClient() {
      return queryCache.findClient();
    }

    /**
     * Returns the query cache's usage slice ids.
     */
    public Set<Long> getClientIds() {
      return queryCache.getUsageSliceIds();
    }

    public List<GlsFeatureSlice> getFeatureSlices() {
      return queryCache.getUsageSlices();
    }

    public List<GlsFeatureSlice> findFeatureSlicesByNames(Set<String> featureNames) {
      return queryCache.getSlicesForFeatures(featureNames);
    }

    public List<GlsFeatureSlice> findFeatureSlicesByName(String featureName) {
      return queryCache.getSlicesForFeature(featureName);
    }

    @Override
    public List<GlsPartition> getPartitions() {
      return queryCache.getPartitions();
    }

    @Override
    public List<GlsUsage> getUsages() {
      return queryCache.getUsages();
    }

    /**
     * Asks the cache about reusable metered features, while hasFeatureUsage asks about metered
     * ones.
     */
    @Override
    public boolean hasFeature(String featureName) {
      return queryCache.hasReusableMeteredFeature(featureName);
    }

    @Override
    public boolean hasFeatureUsage(String featureName) {
      return queryCache.hasMeteredFeature(featureName);
    }

    @Override
    public void setAllowDuplicateClients(boolean duplicates) {
      queryCache.setAllowDuplicateClients(duplicates);
    }

    /**
     * Reports the query cache's allow-duplicate-clients flag, which setAllowDuplicateClients sets,
     * not the trust flags passed to the entry points.
     */
    @Override
    public boolean isTrustedRequest() {
        return queryCache.isAllowDuplicateClients();
    }
}
