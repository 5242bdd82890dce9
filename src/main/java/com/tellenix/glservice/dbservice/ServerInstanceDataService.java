/*
 * Reads and writes server-instance, client, feature, usage and request-mapping records through
 * Spring Data repositories, criteria queries built with QueryBuilder, and one native update. The
 * required general repositories are set through the @Autowired setters and take the server
 * instance as a filter argument. The single-tenant repositories are optional and stay null when no
 * bean exists. A method that has a single-tenant branch uses that repository and ignores the
 * instance whenever it is present, and otherwise falls back to the general repository. Sort
 * columns, filter columns, the native SQL and one error message come from decode, which reads a
 * string table built once in the static initializer and caches each decoded slot.
 */
package com.tellenix.glservice.dbservice;

import static org.springframework.data.domain.Sort.Direction.ASC;
import static org.springframework.data.domain.Sort.Direction.DESC;

import com.tellenix.glservice.HostIdKeys;
import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsFeatureEntity;
import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.GlsClientSpecifications;
import com.tellenix.glservice.interfaces.dbservice.TimestampDbService;
import com.tellenix.glservice.interfaces.ClientCriteria;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.glservice.repositories.GlsClientSingleTenantRepository;
import com.tellenix.glservice.repositories.GlsFeatureRepository;
import com.tellenix.glservice.repositories.GlsFeatureSingleTenantRepository;
import com.tellenix.glservice.repositories.GlsFeatureSliceRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingSingleTenantRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceSingleTenantRepository;
import com.tellenix.glservice.repositories.GlsUsageRepository;
import com.tellenix.glservice.repositories.GlsUsageSingleTenantRepository;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.SharedConstants.LicenseVersionFormat;
import com.tellenix.lm.binary.Timestamp;
import com.google.common.base.Preconditions;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * Data access to GlsServerInstance's records
 */
public class ServerInstanceDataService {
    /**
     * These general repositories are always injected. saveClient, deleteClient, saveFeature,
     * saveFeatures, deleteFeature, findFeatureById and the tenant-id feature lookups use them even
     * when a single-tenant repository is present.
     */
    protected GlsServerInstanceRepository instanceRepository;
    protected GlsFeatureRepository featureRepository;
    /**
     * The single-tenant repositories are null when Spring has no such bean. A non-null value is
     * the only thing that switches the methods below to their instance-free queries.
     */
    private GlsServerInstanceSingleTenantRepository singleTenantInstanceRepository;
    private GlsFeatureSingleTenantRepository singleTenantFeatureRepository;
    protected GlsClientRepository clientRepository;
    protected GlsClientSingleTenantRepository singleTenantClientRepository;
    protected GlsUsageRepository usageRepository;
    protected GlsUsageSingleTenantRepository singleTenantUsageRepository;

    /**
     * Supplies "now" for findUnexpiredClientPage and queryUnexpiredClients.
     * queryClientsModifiedSince and the expired and unexpired counts read the system clock
     * directly instead, so the two clock sources can give different answers.
     */
    protected TimestampDbService timestampService;
    /**
     * Only findUnreturnedExpiredClients consults the single-tenant mapping repository.
     * findRequestMapping always goes through requestMappingRepository, whichever mode is active.
     */
    private GlsRequestMappingSingleTenantRepository singleTenantRequestMappingRepository;
    private GlsRequestMappingRepository requestMappingRepository;
    protected GlsFeatureSliceRepository featureSliceRepository;

    // milliseconds
    private final int expiryGraceMillis = 5 * 1000;

    /**
     * This field is injected directly rather than through a setter. The query* methods hand it to
     * QueryBuilder, and deleteExpiredSyncedClients creates its native query from it.
     */
    @Autowired
    protected EntityManager entityManager;

    /**
     * First page, ten rows, no sort. Passing it to the unreturned-expired lookups limits each of
     * those calls to at most ten records.
     */
    private static final Pageable defaultPage;
    private static final String preloadedText;
    /**
     * encodedStrings and decodedStrings are parallel 12-slot arrays indexed by decode.
     * encodedStrings holds the text unmasked by unmaskChunk. decodedStrings fills a slot lazily
     * the first time decode asks for it and serves that slot from the cache afterwards.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // loads the encoded string table, read as length-prefixed chunks
    static {
        // The array has room for twelve chunks in total across both passes. A thirteenth chunk
        // would make encoded[count++] throw ArrayIndexOutOfBoundsException during class loading.
        String[] encoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Only the first chunk of a pass has a fixed length. Each later chunk's length is the
        // single char that directly follows the previous chunk in the data.
        int chunkLength = 2;
        // Starting at -1 lets the position++ at the loop head land on index 0 for the first chunk.
        // On later passes the same increment steps over the length char. Example: for the data
        // "ab" followed by (char) 3 and then "xyz", the first chunk is "ab", position then rests
        // on the 3, and the next pass reads "xyz" from index 3 up to 6.
        int position = -1;
        int key = 125;
        boolean secondPart = false;
        while (true) {
            position++;
            // Stops the current pass as soon as the next chunk would run past the end of the data.
            // This also covers data shorter than the first chunk length.
            if (position + chunkLength > dataLength) break;
            String chunk = data.substring(position, position + chunkLength);
            encoded[count++] = unmaskChunk(chunk.toCharArray(), key);
            position += chunkLength;
            // More data remains after this chunk, so the char at position becomes the next chunk's
            // length. The loop then continues within the same pass.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // The data of the second pass has run out, which ends the whole loading loop.
            if (secondPart) {
                break;
            }
            // Switches to the second pass. It starts with a fixed chunk length of 11 and unmasks
            // with key 29 instead of 125. Its chunks are appended after the first pass's entries
            // because count is not reset.
            data = "";
            dataLength = data.length();
            chunkLength = 11;
            position = -1;
            key = 29;
            secondPart = true;
        }
        // The order matters here: decode reads both arrays, so they must be assigned before
        // preloadedText is computed. Otherwise decode would index through a null static field
        // during class initialization.
        encodedStrings = encoded;
        decodedStrings = new String[12];
        preloadedText = decode(-1804, 21094);
        defaultPage = PageRequest.of(0, 10);
    }

    /**
     * Spring calls these setters after construction. The plain repository parameters are required
     * beans, so a missing one fails context startup rather than leaving a null field.
     */
    @Autowired
    protected void setInstanceRepository(GlsServerInstanceRepository instanceRepository) {
        this.instanceRepository = instanceRepository;
    }

    @Autowired
    protected void setFeatureRepository(GlsFeatureRepository featureRepository) {
        this.featureRepository = featureRepository;
    }

    /**
     * ObjectProvider.getIfAvailable returns null when no matching bean is defined. That null later
     * routes every branching method to the general, instance-filtered repository.
     */
    @Autowired
    protected void setStInstanceRepository(ObjectProvider<GlsServerInstanceSingleTenantRepository> stInstanceRepository) {
        singleTenantInstanceRepository = stInstanceRepository.getIfAvailable();
    }

    @Autowired
    protected void setStFeatureRepository(ObjectProvider<GlsFeatureSingleTenantRepository> stFeatureRepository) {
        singleTenantFeatureRepository = stFeatureRepository.getIfAvailable();
    }

    @Autowired
    protected void setClientRepository(GlsClientRepository clientRepository) {
        this.clientRepository = clientRepository;
    }

    @Autowired
    protected void setStClientRepository(ObjectProvider<GlsClientSingleTenantRepository> stClientRepository) {
        singleTenantClientRepository = stClientRepository.getIfAvailable();
    }

    @Autowired
    protected void setUsageRepository(GlsUsageRepository usageRepository) {
        this.usageRepository = usageRepository;
    }

    @Autowired
    protected void setStUsageRepository(ObjectProvider<GlsUsageSingleTenantRepository> stUsageRepository) {
        singleTenantUsageRepository = stUsageRepository.getIfAvailable();
    }

    @Autowired
    protected void setTimestampService(TimestampDbService timestampService) {
        this.timestampService = timestampService;
    }

    @Autowired
    protected void setStRequestMappingRepository(ObjectProvider<GlsRequestMappingSingleTenantRepository> stRequestMappingRepository) {
        singleTenantRequestMappingRepository = stRequestMappingRepository.getIfAvailable();
    }

    @Autowired
    protected void set_requestMappingRepository(GlsRequestMappingRepository requestMappingRepository) {
        this.requestMappingRepository = requestMappingRepository;
    }

    @Autowired
    protected void setFSliceRepository(GlsFeatureSliceRepository fSliceRepository){
        featureSliceRepository = fSliceRepository;
    }

    /**
     * With a single-tenant repository, its one record is returned when it does not exist (null) or
     * when its id equals the requested one. Only a mismatching id falls through to the general
     * repository. Without a single-tenant repository, the general lookup's result or null is
     * returned.
     */
    protected GlsServerInstance findInstanceById(String serverInstanceId) {
        if (singleTenantInstanceRepository != null) {
            GlsServerInstance singleInstance = singleTenantInstanceRepository.findSingleServerInstance().orElse(null);
            if (singleInstance == null || singleInstance.getServerInstanceId().equals(serverInstanceId)) {
                return singleInstance;
            }
            // otherwise, the configured single tenant doesn't match the instance - fall through to general repository
        }
        return instanceRepository.findServerInstance(serverInstanceId).orElse(null);
    }

    /**
     * Finds all client records that match the provided specification.
     * @param spec the specification the clients must match
     * @return the list of matching client entities
     */
    protected List<? extends GlsClient> findClients(Specification<GlsClientEntity> spec) {
        // Single-tenant mode sorts ascending by one column. General mode sorts by two columns, the
        // second being the millisecond column that queryClientsModifiedSince filters on.
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findAll(spec, Sort.by(ASC, decode(-1799, -25004)));
        }
        return clientRepository.findAll(spec, Sort.by(ASC, decode(-1798, 30407), decode(-1800, 11288)));
    }

    /**
     * finds one page of clients matching the specification.
     */
    protected List<? extends GlsClient> findClientsPage(Specification<GlsClientEntity> spec, Pageable pageParams) {
        // Only the page number and size are taken from pageParams; its sort is replaced. Only
        // getContent() is returned, so the total count is dropped. Single-tenant mode sorts by the
        // millisecond column alone. General mode sorts first by the instance column used in the
        // query filters and then by that millisecond column.
        if (singleTenantClientRepository != null) {
            // we don't need to filter by instance if single tenant
            Page<? extends GlsClient> page = singleTenantClientRepository.findAll(spec, PageRequest.of(pageParams.getPageNumber(), pageParams.getPageSize(), Sort.by(ASC, decode(-1800, 11288))));
            return page.getContent();
        }
        Page<? extends GlsClient> page = clientRepository.findAll(spec, PageRequest.of(pageParams.getPageNumber(), pageParams.getPageSize(), Sort.by(ASC, decode(-1794, -21470), decode(-1800, 11288))));
        return page.getContent();
    }

    /**
     * In single-tenant mode every row in the repository is counted and the instance argument is
     * ignored.
     */
    protected long countClients(GlsServerInstance instance) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.count();
        }
        return clientRepository.countForInstance(instance);
    }

    /**
     * In single-tenant mode this is a plain primary-key lookup that returns null when absent.
     * General mode also requires the record to belong to the instance.
     */
    protected GlsClient findClientById(GlsServerInstance instance, Long id) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findById(id).orElse(null);
        }
        return clientRepository.findForInstanceById(instance, id);
    }

    protected Page<GlsClient> findClientPage(GlsServerInstance instance, Pageable pageable) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findPage(pageable);
        }
        return clientRepository.findPageByInstance(instance, pageable);
    }

    /**
     * Both branches pass the current time from timestampService in milliseconds, so "unexpired" is
     * judged against that service's clock rather than the system clock.
     */
    protected Page<GlsClient> findUnexpiredClientPage(GlsServerInstance instance, Pageable pageable) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findPageUnexpired(timestampService.getTimestamp().getMilliseconds(), pageable);
        }
        return clientRepository.findPageUnexpiredByInstance(instance, timestampService.getTimestamp().getMilliseconds(), pageable);
    }

    /**
     * Sorting and the row limit both come from the caller. Only the general mode adds an instance
     * filter.
     */
    protected StreamSource<? extends GlsClient> queryClients(GlsServerInstance instance, Sort sortBy, int batchSize) {
        QueryBuilder<? extends GlsClient> queryBuilder = new QueryBuilder<>(entityManager, GlsClientEntity.class);
        if (singleTenantClientRepository == null) {
            // The criteria filter compares the column against the entity itself. This cast
            // therefore requires a GlsServerInstanceEntity and throws ClassCastException for any
            // other GlsServerInstance implementation.
            GlsServerInstanceEntity instanceEntity = (GlsServerInstanceEntity) instance;
            queryBuilder.addWhere(queryBuilder.column(decode(-1794, -21470)).equal(instanceEntity));
        }
        queryBuilder.addOrders(sortBy);
        queryBuilder.setMaxRows(batchSize);
        return queryBuilder.execute();
    }

    /**
     * Queries client records modified after the given time, up to "now" minus a grace period.
     * @param instance the server instance, not used for single tenant
     * @param startTime the time after which clients were modified
     * @return the query over the matching clients
     */
    protected StreamSource<? extends GlsClient> queryClientsModifiedSince(GlsServerInstance instance, Timestamp startTime) {
        // The result lists changes in ascending order of their millisecond value, so the oldest
        // qualifying change comes first. The instance argument is only cast and used when there is
        // no single-tenant repository.
        QueryBuilder<? extends GlsClient> queryBuilder = new QueryBuilder<>(entityManager, GlsClientEntity.class);
        if (singleTenantClientRepository == null) {
            GlsServerInstanceEntity instanceEntity = (GlsServerInstanceEntity) instance;
            queryBuilder.addWhere(queryBuilder.column(decode(-1794, -21470)).equal(instanceEntity));
        }
        // The lower bound is exclusive and the upper bound inclusive. Example: with startTime at
        // 1000 ms and the system clock at 100000 ms, rows whose value lies from 1001 through 95000
        // match.
        queryBuilder.addWhere(queryBuilder.column(decode(-1800, 11288)).greaterThan(startTime.getMilliseconds()));
        // leave out records changed within the grace period
        queryBuilder.addWhere(queryBuilder.column(decode(-1800, 11288)).lessThanEqual(System.currentTimeMillis() - expiryGraceMillis));
        queryBuilder.addOrders(Sort.by(ASC, decode(-1800, 11288)));
        return queryBuilder.execute();
    }

    protected StreamSource<? extends GlsClient> queryUnexpiredClients(GlsServerInstance instance, Sort sortBy, int batchSize) {
        // The current time is read once, before the filters are built, as a Date, because the
        // expiry column is compared with a Date rather than with milliseconds.
        Date currentTime = timestampService.getTimestamp().toDate();
        QueryBuilder<? extends GlsClient> queryBuilder = new QueryBuilder<>(entityManager, GlsClientEntity.class);
        if (singleTenantClientRepository == null) {
            GlsServerInstanceEntity instanceEntity = (GlsServerInstanceEntity) instance;
            queryBuilder.addWhere(queryBuilder.column(decode(-1794, -21470)).equal(instanceEntity));
        }
        // Two more filters apply. The first decoded column must equal false. The second must be
        // strictly after currentTime, so a record whose expiry equals the current instant is
        // treated as expired and left out.
        queryBuilder.addWhere(queryBuilder.column(decode(-1803, -18451)).equal(false));
        queryBuilder.addWhere(queryBuilder.column(decode(-1796, -4805)).greaterThan(currentTime));
        queryBuilder.addOrders(sortBy);
        queryBuilder.setMaxRows(batchSize);
        return queryBuilder.execute();
    }

    /**
     * Finds client records that are unreturned and expired according to their request mappings.
     *
     * @param instance server instance to filter by, not used for single tenant
     * @param expMin start of the expiration range
     * @param expMax end of the expiration range
     * @return the matching list of client entities
     */
    protected List<GlsClient> findUnreturnedExpiredClients(GlsServerInstance instance, Timestamp expMin, Timestamp expMax) {
        // Both branches convert the bounds with getTime() and pass defaultPage, so at most the
        // first ten matching clients are returned per call.
        if (singleTenantRequestMappingRepository != null) {
            return singleTenantRequestMappingRepository.findClientsUnreturnedExpired(expMin.getTime(), expMax.getTime(), defaultPage);
        }
        return requestMappingRepository.findClientsUnreturnedExpired(instance, expMin.getTime(), expMax.getTime(), defaultPage);
    }

    /**
     * Finds usage records that are unreturned and expired.
     * @param instance server instance to filter by, not used for single tenant
     * @param expMin start of the expiration range
     * @param expMax end of the expiration range
     * @return the matching list of usage entities
     */
    protected List<GlsUsage> findUnreturnedExpiredUsages(GlsServerInstance instance, Timestamp expMin, Timestamp expMax) {
        // Like the client variant, the bounds go through getTime() and defaultPage caps the result
        // at ten usage records.
        if (singleTenantUsageRepository != null) {
            return singleTenantUsageRepository.findUsagesUnreturnedExpired(expMin.getTime(), expMax.getTime(), defaultPage);
        }
        return usageRepository.findUsagesUnreturnedExpired(instance, expMin.getTime(), expMax.getTime(), defaultPage);
    }

    protected Specification<GlsClientEntity> clientSpecification(GlsServerInstance serverInstance, Date currentTime, List<ClientCriteria> criteriaList) throws LicensingFault {
        // The single-tenant specification is built without any instance condition. The general one
        // also receives serverInstance, so the instance is only relevant in general mode.
        if (singleTenantClientRepository != null) {
            return GlsClientSpecifications.buildSpecificationSince(currentTime, criteriaList);
        }
        return GlsClientSpecifications.buildSpecification(serverInstance, currentTime, criteriaList);
    }

    /**
     * finds client records matching the host id of an input hostid or the generated uuid.
     * @param instance server instance to filter by, not used for single tenant
     * @param lookupHostId the hostid whose value and type are searched for
     * @param generatedUuid the uuid searched for
     * @return a list of client records matching either the hostid or the uuid.
     */
    protected List<GlsClient> findClientsByHostIdOrUuid(GlsServerInstance instance, GlsHostid lookupHostId, String generatedUuid) {
        // Returns at most 100 matches, newest first by the millisecond column. Ties are broken by
        // a second column, also in descending order.
        PageRequest pageable = PageRequest.of(0, 100, Sort.by(DESC, decode(-1800, 11288), decode(-1795, -12948)));
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByHostIdOrUuid(
                lookupHostId.getHostidValue(), lookupHostId.getHostidType(), generatedUuid, pageable
            );
        }

        return clientRepository.findClientsByHostIdOrUuid(
            instance, lookupHostId.getHostidValue(), lookupHostId.getHostidType(), generatedUuid, pageable
        );
    }

    /**
     * Finds client records matching a uuid.
     */
    protected List<GlsClient> findClientsByUuid(GlsServerInstance instance, String generatedUuid) {
        // No paging is applied, so every client carrying the uuid is returned.
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByUuid(generatedUuid);
        }
        return clientRepository.findClientsByUuid(instance, generatedUuid);
    }

    /**
     * Finds client records matching the host id of an input hostid.
     * @param lookupHostId the hostid whose value and type are searched for.
     * @return a list of matching clients
     */
    protected List<GlsClient> findClientsByHostId(GlsServerInstance instance, GlsHostid lookupHostId) {
        // Same 100-row cap and newest-first ordering as the hostid-or-uuid lookup, but ties are
        // broken by a different column.
        PageRequest pageable = PageRequest.of(0, 100, Sort.by(DESC, decode(-1800, 11288), decode(-1797, -698)));
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByHostId(
                lookupHostId.getHostidValue(), lookupHostId.getHostidType(), pageable);
        }
        return clientRepository.findClientsByHostId(instance, lookupHostId.getHostidValue(), lookupHostId.getHostidType(), pageable);
    }

    protected List<GlsClient> findClientsUpdatedAfter(GlsServerInstance instance, long lastSyncTime, int requestPageSize) {
        // Only the first page is fetched. A requestPageSize below 1 makes PageRequest.of throw
        // IllegalArgumentException before any query runs.
        PageRequest pageRequest = PageRequest.of(0, requestPageSize);
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByUpdateTimeGreaterThan(lastSyncTime, pageRequest);
        }
        return clientRepository.findByInstanceAndUpdateTimeGreaterThan(instance, lastSyncTime, pageRequest);
    }

    /**
     * Returns the list of client entities that match a correlation id.
     * @param serverInstance the server instance, not used for single tenant
     * @param correlationId the correlation id to match
     */
    public List<GlsClient> findClientsByCorrelationId(GlsServerInstance serverInstance, String correlationId) {
        // Single-tenant mode matches on the correlation id alone. General mode also requires the
        // client to belong to serverInstance.
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByCorrelationId(correlationId);
        }
        return clientRepository.findByInstanceAndCorrelationId(serverInstance, correlationId);
    }

    /**
     * counts the number of client records pending sync, based on the lastSyncTime in the server record.
     * @param serverInstance the server instance
     * @return the number of client records pending sync since the lastSyncTime.
     */
    protected int countPendingSyncRecords(GlsServerInstance serverInstance) {
        // getLastSyncTime() must not be null or this throws NullPointerException. Both branches
        // count against the same millisecond value and return an int rather than a long.
        long syncTime = serverInstance.getLastSyncTime().getMilliseconds();
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.countRecordsPendingSync(syncTime);
        }
        return clientRepository.countRecordsPendingSync(serverInstance, syncTime);
    }

    protected GlsClient saveClient(GlsClient clientRecord) {
        // This always uses the general repository, even in single-tenant mode. It returns the
        // entity that save hands back, and throws ClassCastException if the record is not a
        // GlsClientEntity.
        return clientRepository.save((GlsClientEntity) clientRecord);
    }

    protected void deleteClient(GlsClient clientRecord) {
        // The same cast rule as saveClient applies: only GlsClientEntity instances can be deleted
        // here.
        clientRepository.delete((GlsClientEntity) clientRecord);
    }

    protected void deleteClients(GlsServerInstance instance) {
        // The flag is read once, before anything is deleted. Without a single-tenant repository
        // only the per-instance delete runs. With one, deleteAll runs first.
        boolean lenient = RuntimeFlags.isLenient();
        if (singleTenantClientRepository != null) {
            singleTenantClientRepository.deleteAll();
            // unless the flag is set, the per-instance delete runs as well
            if (lenient) {
                return;
            }
        }
        clientRepository.deleteClients(instance);
    }

    /**
     * Counts client records of the instance that were changed after its last sync time.
     * @param glsServerInstance the server instance
     */
    protected long countClientsSinceLastSync(GlsServerInstance glsServerInstance) {
        // the specification's attribute names are hidden: the repository query counts the same condition
        return countPendingSyncRecords(glsServerInstance);
    }

    /**
     * "Now" is taken from new Date() at the call rather than from timestampService.
     */
    protected long countExpiredClients(GlsServerInstance instance) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.countOfExpiredClients(new Date().getTime());
        }
        return clientRepository.countOfExpiredClients(instance, new Date().getTime());
    }

    /**
     * This uses the same wall-clock reading as countExpiredClients, so the two counts taken in
     * quick succession use nearly the same cutoff.
     */
    protected long countUnexpiredClients(GlsServerInstance instance) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.countOfUnexpiredClients(new Date().getTime());
        }
        return clientRepository.countOfUnexpiredClients(instance, new Date().getTime());
    }

    protected void saveFeature(GlsFeature feature) {
        // Unlike deleteFeature and saveFeatures, this passes the feature straight to save without
        // casting it to the entity type.
        featureRepository.save(feature);
    }

    protected List<GlsFeature> saveFeatures(Iterable<? extends GlsFeature> features) {
        // Each element is cast to GlsFeatureEntity, and another implementation throws
        // ClassCastException partway through the stream. saveAllAndFlush writes and flushes in one
        // call. The result is copied into a new ArrayList so it can be returned with the
        // GlsFeature element type.
        List<GlsFeatureEntity> entities = StreamSupport.stream(features.spliterator(), false)
            .map(GlsFeatureEntity.class::cast)
            .collect(Collectors.toList());
        return new ArrayList<>(featureRepository.saveAllAndFlush(entities));
    }

    protected void deleteFeature(GlsFeature fe) {
        // Requires a GlsFeatureEntity, otherwise the cast throws ClassCastException.
        featureRepository.delete((GlsFeatureEntity) fe);
    }

    protected List<GlsFeature> findFeatures(GlsServerInstance instance) {
        // Single-tenant mode returns every feature of every kind in the repository.
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findFeatures();
        }
        return featureRepository.findByInstance(instance);
    }

    /**
     * Finds features matching the specified feature type.  See {@link FeatureType}.
     * @param instance the server instance to limit the find to
     * @param featureType the feature to match
     * @return list of matching features, which could be empty
     */
    protected List<GlsFeature> findFeaturesByType(GlsServerInstance instance, FeatureType featureType) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByFeatureType(featureType);
        }
        return featureRepository.findAllByFeatureType(instance, featureType);
    }

    /**
     * Finds features matching the specified feature kind.  See {@link FeatureKind}
     * @param instance the server instance to limit the find to, not used for single tenant
     * @param featureKind the feature to match
     * @return list of matching features, which could be empty
     */
    protected List<GlsFeature> findFeaturesByKind(GlsServerInstance instance, FeatureKind featureKind) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByFeatureKind(featureKind);
        }
        return featureRepository.findAllByFeatureKind(instance, featureKind);
    }

    protected Page<GlsFeature> findFeaturePage(GlsServerInstance instance, Pageable pageable) {
        // The caller's pageable, including its sort, is passed through unchanged in both modes.
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findFeatures(pageable);
        }
        return featureRepository.findByInstance(instance, pageable);
    }

    /**
     * returns a query over the normal features, based on input instance, sort order and batch size.
     * @param instance - server instance, must not be null; used as a filter unless single tenant
     * @param sortBy - sort
     * @param batchSize - batch size
     */
    protected StreamSource<? extends GlsFeature> queryFeatures(GlsServerInstance instance, Sort sortBy, int batchSize) {
        // A null instance throws NullPointerException even in single-tenant mode, where the
        // instance is otherwise never read.
        Preconditions.checkNotNull(instance);
        QueryBuilder<? extends GlsFeature> queryBuilder = new QueryBuilder<>(entityManager, GlsFeatureEntity.class);
        if (singleTenantFeatureRepository == null) {
            GlsServerInstanceEntity instanceEntity = (GlsServerInstanceEntity) instance;
            queryBuilder.addWhere(queryBuilder.column(decode(-1794, -21470)).equal(instanceEntity));
        }
        // Only NORMAL_FEATURE rows match, so features of any other kind, such as ORPHANED_FEATURE,
        // never appear in this stream.
        queryBuilder.addWhere(queryBuilder.column(decode(-1801, -15561)).equal(FeatureKind.NORMAL_FEATURE));

        queryBuilder.addOrders(sortBy);
        queryBuilder.setMaxRows(batchSize);
        return queryBuilder.execute();
    }

    protected long countFeatures(GlsServerInstance instance) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.countFeatures();
        }
        return featureRepository.countForInstance(instance);
    }

    protected GlsFeature findFeatureById(Long featId) {
        // This is a primary-key lookup in the general repository with no instance or tenant check.
        // It returns null when there is no such row.
        return featureRepository.findById(featId).orElse(null);
    }

    protected GlsFeature findFeatureByFeatureId(GlsServerInstance instance, String lookupFeatureId) {
        // Single-tenant mode looks up by feature id alone. General mode scopes the lookup to the
        // instance.
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findFeatureByFeatureId(lookupFeatureId);
        }
        return featureRepository.findForInstanceByFeatureId(instance, lookupFeatureId);
    }

    protected List<GlsFeature> findFeaturesByNameAndKind(GlsServerInstance instance, String featureName, FeatureKind featureKind) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByNameAndKind(featureName, featureKind);
        }
        return featureRepository.findAllByNameAndKind(instance, featureName, featureKind);
    }

    protected List<GlsFeature> findFeaturesByLikeNameAndKind(GlsServerInstance instance, String likeName, FeatureKind featureKind) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByLikeNameAndKind(likeName, featureKind);
        }
        return featureRepository.findAllByLikeNameAndKind(instance, likeName, featureKind);
    }

    protected List<GlsFeature> findFeaturesByLikeNameIncludingOrphaned(GlsServerInstance instance, String likeName) {
        // Single-tenant and general modes both use the like-name query that also takes in orphaned
        // features.
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByLikeNameIncludingOrphanedFeatures(likeName);
        }
        return featureRepository.findAllByLikeNameIncludingOrphanedFeatures(instance, likeName);
    }

    protected List<GlsFeature> findFeaturesByNameVersionKind(GlsServerInstance instance, String featureName, String version, FeatureKind featureKind) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findAllByNameAndVersionAndKind(featureName, version, featureKind);
        }
        return featureRepository.findAllByNameAndVersionAndKind(instance, featureName, version, featureKind);
    }

    protected List<GlsFeature> findFeaturesByNameVersionTenant(String featureName, String version, String tenantId) {
        // The tenant is passed explicitly, so these tenant lookups have no single-tenant branch
        // and always query the general repository.
        return featureRepository.findAllByNameAndVersionAndTenant(featureName, version, tenantId);
    }

    protected List<GlsFeature> findFeaturesByNameVersionFormatTenant(String featureName, String version, LicenseVersionFormat versionFormat, String tenantId) {
        // Also filters on versionFormat, the version-format value from the shared constants type.
        return featureRepository.findAllByNameAndVersionAndVersionFormatAndTenant(featureName, version, versionFormat, tenantId);
    }

    protected List<GlsFeature> findFeaturesByNameFormatTenant(String featureName, LicenseVersionFormat versionFormat, String tenantId) {
        // Matches on name and version format only, with no version condition.
        return featureRepository.findAllByNameAndVersionFormatAndTenant(featureName, versionFormat, tenantId);
    }

    protected List<GlsFeature> findFeaturesByLikeName(GlsServerInstance instance, String likeName) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findByLikeFeatureName(likeName);
        }
        return featureRepository.findByInstanceAndLikeFeatureName(instance, likeName);
    }

    protected Page<GlsFeature> findFeaturePageByName(GlsServerInstance instance, String featureName, Pageable pageable) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.findByLikeFeatureName(featureName, pageable);
        }
        return featureRepository.findByInstanceAndFeatureName(instance, featureName, pageable);
    }

    protected void deleteFeatures(GlsServerInstance instance) {
        // The flag is read before deleting. The single-tenant deleteAll runs first, and the
        // per-instance delete then follows unless lenient is true.
        boolean lenient = RuntimeFlags.isLenient();
        if (singleTenantFeatureRepository != null) {
            singleTenantFeatureRepository.deleteAll();
            // unless the flag is set, the per-instance delete runs as well
            if (lenient) {
                return;
            }
        }
        featureRepository.deleteFeatures(instance);
    }

    /**
     * Both repositories return a boxed Long, so this method does too.
     */
    protected Long countOrphanedFeatures(GlsServerInstance instance) {
        if (singleTenantFeatureRepository != null) {
            return singleTenantFeatureRepository.countFeaturesByKind(FeatureKind.ORPHANED_FEATURE);
        }
        return featureRepository.countForInstanceAndKind(instance, FeatureKind.ORPHANED_FEATURE);
    }

    protected long countUsages(GlsServerInstance instance) {
        // Single-tenant mode calls countForInstance without arguments. General mode passes the
        // instance.
        if (singleTenantUsageRepository != null) {
            return singleTenantUsageRepository.countForInstance();
        }
        return usageRepository.countForInstance(instance);
    }

    protected void deleteClientUsages(GlsServerInstance instance) {
        // Without a single-tenant usage repository the per-instance delete always runs. With one,
        // it runs only after the single-tenant delete and only when strict is true.
        boolean strict = RuntimeFlags.isStrict();
        if (singleTenantUsageRepository != null) {
            singleTenantUsageRepository.deleteClientUsage();
            // when the flag is set, the per-instance delete runs as well
            if (!strict) {
                return;
            }
        }
        usageRepository.deleteClientUsage(instance);
    }

    /**
     * Returns the row count reported by the repository call: deleteAllByIdIn in single-tenant
     * mode, deleteAllById otherwise.
     */
    protected int deleteClientsByIds(List<Long> ids) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.deleteAllByIdIn(ids);
        }
        return clientRepository.deleteAllById(ids);
    }

    /**
     * Fetches only the first page of pageSize rows. expirationTime is converted to epoch
     * milliseconds before it is passed to the repository.
     */
    protected List<GlsClientDeleteSubset> findClientDeletionKeys(GlsServerInstance instance, Date expirationTime, long lastSyncTime, int pageSize) {
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.getRecordsForSyncDeletionKeySet(lastSyncTime, expirationTime.getTime(), PageRequest.of(0, pageSize));
        }
        return clientRepository.getRecordsForSyncDeletionKeySet(instance, lastSyncTime, expirationTime.getTime(), PageRequest.of(0, pageSize));
    }

    /**
     * The native SQL binds two positional parameters. deleteExpiredSyncedClients fills parameter 1
     * with lastSyncTime and parameter 2 with expirationTime in milliseconds.
     */
    private static String nativeUpdateQuery() {
        return decode(-1793, -2952);
    }

    /**
     * Only single-tenant mode is supported; general mode throws UnsupportedOperationException with
     * a decoded message. executeUpdate needs an active transaction, otherwise JPA throws
     * TransactionRequiredException. The return value is the number of rows affected.
     */
    protected int deleteExpiredSyncedClients(Date expirationTime, long lastSyncTime) {
        if (singleTenantClientRepository != null) {
            Query nativeQuery = entityManager.createNativeQuery(nativeUpdateQuery());
            nativeQuery.setParameter(1, lastSyncTime);
            nativeQuery.setParameter(2, expirationTime.getTime());
            return nativeQuery.executeUpdate();
        }
        throw new UnsupportedOperationException(decode(-1802, -13683));
    }

    protected boolean existsByCorrelationId(GlsServerInstance instance, String correlationId) {
        if (singleTenantClientRepository != null) {
            // Single-tenant mode checks the correlation id alone. General mode requires the match
            // to be within the instance.
            return singleTenantClientRepository.existsByCorrelationId(correlationId);
        }
        return clientRepository.existsByInstanceAndCorrelationId(instance, correlationId);
    }

    /**
     * finds the request mapping for a hostid in an instance.
     * @param serverInstance instance to filter by.
     * @param hostid the hostid of the client being checked for mapping.
     * @return the mapping record found for the instance and hostid, or null if a mapping is not found.
     */
    protected GlsRequestMapping findRequestMapping(GlsServerInstance serverInstance, GlsHostid hostid) {

        // The flag is read once, before the mapping scan starts.
        boolean strict = RuntimeFlags.isStrict();

        // The lookup key combines the hostid value, the hostid type and the instance's id. The
        // repository is then searched by that key and the same instance id.
        String hostidKey = HostIdKeys.toKey(hostid.getHostidValue(), hostid.getHostidType(), serverInstance.getId());
        List<GlsRequestMappingEntity> mappings = requestMappingRepository.findByHostidString(hostidKey, serverInstance.getId());
        // Without strict, every returned mapping is compared and the first equal one wins. With
        // strict, only the first mapping in repository order is compared, so an equal one later in
        // the list leads to null. An empty list also returns null.
        for (GlsRequestMapping mapping : mappings) {
            // the search key may match other hostids, so compare the hostid itself
            if (mapping.getHostid().equals(hostid)) {
                return (GlsRequestMapping) mapping;
            }
            // when the flag is set, only the first mapping is checked
            if (strict) {
                break;
            }
        }

        return null;
    }

    /**
     * Each char is XORed in place with key ^ positionMask(index % 7), so the mask pattern repeats
     * every seven chars. Example: with key 125, char 0 is XORed with 125 ^ 52 = 73. The do-while
     * touches index 0 before any length test, so an empty chunk throws
     * ArrayIndexOutOfBoundsException. The result is interned.
     */
    private static String unmaskChunk(char[] chars, int key) {
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (key ^ positionMask(index % 7)));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * index % 7 only yields 0 through 6, so the default branch serves position 6.
     */
    private static int positionMask(int position) {
        switch (position) {
            case 0: return 52;
            case 1: return 77;
            case 2: return 64;
            case 3: return 121;
            case 4: return 50;
            case 5: return 76;
            default: return 9;
        }
    }

    /**
     * decode turns a numeric id into a table index and returns that slot's decoded text, decoding
     * it on first use. Example: 0xfffff8fd is the bitwise complement of 1794 and -1804 is the
     * complement of 1803, so the XOR gives 1803 ^ 1794 = 9. The twelve ids used in this class map
     * to twelve distinct indices from 0 to 11.
     */
    private static String decode(int id, int seed) {
        int index = (id ^ 0xfffff8fd) & 0xffff;
        // A slot that loading never filled yields null rather than throwing.
        if (encodedStrings[index] == null) return null;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            // The offset is chosen by the low byte of the first masked char. It is read before the
            // loop overwrites that char.
            int offset = seedOffset(chars[0] & 0xff);
            // Each mask starts from one byte of the seed minus the offset, wrapped into 0 to 255.
            // Example: seed 11288 is 0x2C18, so the even mask starts from 24 and the odd mask from
            // 44. With an offset of 91 these become 24 - 91 + 256 = 189 and 44 - 91 + 256 = 209.
            int evenMask = (seed & 0xff) - offset;
            if (evenMask < 0) {
                evenMask += 256;
            }
            int oddMask = ((seed & 0xffff) >>> 8) - offset;
            if (oddMask < 0) {
                oddMask += 256;
            }
            // Even and odd positions keep separate running masks. After each char is decoded, its
            // mask is rotated right by three bits within a byte and XORed with that decoded char.
            // Every output char therefore depends on all earlier chars of the same parity.
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenMask);
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddMask);
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[position]) & 0xff;
                }
            }
            // The decoded text is interned and stored, so later calls for the same index skip the
            // loop and return the identical String instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

    /**
     * The argument is always a byte value from 0 to 255 because decode masks it with 0xff. The
     * table maps it to a fixed offset, and 255 falls through to the default of 10.
     */
    private static int seedOffset(int value) {
        switch (value) {
            case 0: return 91;
            case 1: return 250;
            case 2: return 121;
            case 3: return 49;
            case 4: return 239;
            case 5: return 168;
            case 6: return 133;
            case 7: return 75;
            case 8: return 22;
            case 9: return 143;
            case 10: return 202;
            case 11: return 101;
            case 12: return 64;
            case 13: return 93;
            case 14: return 186;
            case 15: return 112;
            case 16: return 192;
            case 17: return 171;
            case 18: return 116;
            case 19: return 137;
            case 20: return 28;
            case 21: return 77;
            case 22: return 120;
            case 23: return 253;
            case 24: return 80;
            case 25: return 247;
            case 26: return 195;
            case 27: return 13;
            case 28: return 107;
            case 29: return 118;
            case 30: return 144;
            case 31: return 165;
            case 32: return 132;
            case 33: return 150;
            case 34: return 111;
            case 35: return 199;
            case 36: return 226;
            case 37: return 16;
            case 38: return 42;
            case 39: return 243;
            case 40: return 163;
            case 41: return 18;
            case 42: return 209;
            case 43: return 2;
            case 44: return 204;
            case 45: return 14;
            case 46: return 41;
            case 47: return 65;
            case 48: return 214;
            case 49: return 153;
            case 50: return 225;
            case 51: return 104;
            case 52: return 19;
            case 53: return 129;
            case 54: return 169;
            case 55: return 251;
            case 56: return 187;
            case 57: return 95;
            case 58: return 34;
            case 59: return 74;
            case 60: return 230;
            case 61: return 228;
            case 62: return 216;
            case 63: return 172;
            case 64: return 68;
            case 65: return 125;
            case 66: return 29;
            case 67: return 100;
            case 68: return 44;
            case 69: return 234;
            case 70: return 110;
            case 71: return 164;
            case 72: return 50;
            case 73: return 147;
            case 74: return 26;
            case 75: return 208;
            case 76: return 210;
            case 77: return 56;
            case 78: return 218;
            case 79: return 193;
            case 80: return 122;
            case 81: return 52;
            case 82: return 8;
            case 83: return 224;
            case 84: return 83;
            case 85: return 113;
            case 86: return 46;
            case 87: return 237;
            case 88: return 71;
            case 89: return 135;
            case 90: return 119;
            case 91: return 88;
            case 92: return 185;
            case 93: return 160;
            case 94: return 86;
            case 95: return 245;
            case 96: return 217;
            case 97: return 84;
            case 98: return 173;
            case 99: return 106;
            case 100: return 139;
            case 101: return 87;
            case 102: return 152;
            case 103: return 66;
            case 104: return 141;
            case 105: return 90;
            case 106: return 114;
            case 107: return 30;
            case 108: return 62;
            case 109: return 156;
            case 110: return 4;
            case 111: return 240;
            case 112: return 134;
            case 113: return 5;
            case 114: return 7;
            case 115: return 162;
            case 116: return 15;
            case 117: return 20;
            case 118: return 207;
            case 119: return 205;
            case 120: return 24;
            case 121: return 127;
            case 122: return 25;
            case 123: return 130;
            case 124: return 36;
            case 125: return 242;
            case 126: return 154;
            case 127: return 175;
            case 128: return 97;
            case 129: return 220;
            case 130: return 35;
            case 131: return 219;
            case 132: return 248;
            case 133: return 146;
            case 134: return 159;
            case 135: return 126;
            case 136: return 94;
            case 137: return 55;
            case 138: return 103;
            case 139: return 92;
            case 140: return 48;
            case 141: return 140;
            case 142: return 76;
            case 143: return 96;
            case 144: return 211;
            case 145: return 148;
            case 146: return 158;
            case 147: return 23;
            case 148: return 53;
            case 149: return 249;
            case 150: return 236;
            case 151: return 12;
            case 152: return 81;
            case 153: return 37;
            case 154: return 40;
            case 155: return 72;
            case 156: return 27;
            case 157: return 59;
            case 158: return 98;
            case 159: return 45;
            case 160: return 177;
            case 161: return 123;
            case 162: return 223;
            case 163: return 157;
            case 164: return 67;
            case 165: return 0;
            case 166: return 181;
            case 167: return 155;
            case 168: return 191;
            case 169: return 221;
            case 170: return 131;
            case 171: return 102;
            case 172: return 124;
            case 173: return 167;
            case 174: return 17;
            case 175: return 32;
            case 176: return 215;
            case 177: return 178;
            case 178: return 179;
            case 179: return 180;
            case 180: return 108;
            case 181: return 227;
            case 182: return 182;
            case 183: return 170;
            case 184: return 31;
            case 185: return 203;
            case 186: return 244;
            case 187: return 255;
            case 188: return 43;
            case 189: return 194;
            case 190: return 21;
            case 191: return 149;
            case 192: return 115;
            case 193: return 231;
            case 194: return 109;
            case 195: return 51;
            case 196: return 11;
            case 197: return 241;
            case 198: return 58;
            case 199: return 201;
            case 200: return 206;
            case 201: return 176;
            case 202: return 232;
            case 203: return 89;
            case 204: return 229;
            case 205: return 190;
            case 206: return 85;
            case 207: return 246;
            case 208: return 174;
            case 209: return 39;
            case 210: return 145;
            case 211: return 3;
            case 212: return 47;
            case 213: return 200;
            case 214: return 105;
            case 215: return 183;
            case 216: return 142;
            case 217: return 82;
            case 218: return 63;
            case 219: return 252;
            case 220: return 235;
            case 221: return 9;
            case 222: return 128;
            case 223: return 238;
            case 224: return 184;
            case 225: return 161;
            case 226: return 138;
            case 227: return 189;
            case 228: return 6;
            case 229: return 196;
            case 230: return 233;
            case 231: return 60;
            case 232: return 54;
            case 233: return 57;
            case 234: return 213;
            case 235: return 222;
            case 236: return 61;
            case 237: return 79;
            case 238: return 69;
            case 239: return 136;
            case 240: return 33;
            case 241: return 197;
            case 242: return 151;
            case 243: return 117;
            case 244: return 99;
            case 245: return 1;
            case 246: return 198;
            case 247: return 166;
            case 248: return 78;
            case 249: return 73;
            case 250: return 70;
            case 251: return 38;
            case 252: return 188;
            case 253: return 254;
            case 254: return 212;
            default: return 10;
        }
    }

}
