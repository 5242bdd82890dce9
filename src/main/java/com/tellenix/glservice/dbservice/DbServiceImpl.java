package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.entities.GlsConfigEntity;
import com.tellenix.glservice.entities.GlsConfigSetEntity;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.entities.GlsRequestMappingEntity;
import com.tellenix.glservice.entities.GlsRulesEntity;
import com.tellenix.glservice.entities.GlsServerInstanceBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.entities.GlsUserRoleEntity;
import com.tellenix.glservice.entities.SecretKeyConverter;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.exceptions.SharedStateException;
import com.tellenix.glservice.exceptions.StateHolderException;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.SignerProvider;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceIdentifiers;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.interfaces.persistence.SaveDispatcher;
import com.tellenix.glservice.repositories.GlsConfigRepository;
import com.tellenix.glservice.repositories.GlsConfigSetRepository;
import com.tellenix.glservice.repositories.GlsIdentityDataRepository;
import com.tellenix.glservice.repositories.GlsRequestMappingRepository;
import com.tellenix.glservice.repositories.GlsRulesRepository;
import com.tellenix.glservice.repositories.GlsUserRepository;
import com.tellenix.glservice.repositories.GlsUserRoleRepository;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SignedRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;
import com.tellenix.lm.signer.SignerFactory;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

import io.jsonwebtoken.SignatureAlgorithm;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * The database service of the licensing code: server instances, their features, clients and
 * usage records, request mappings, rules, configuration values and users. It builds on the
 * instance-scoped queries of ServerInstanceDataService and the Spring Data repositories; the
 * bean is created by CommonBeanConfiguration under the name "dbservice".
 * <p>
 * Nothing in the built code calls these, and they still refuse: updateInstanceProperty,
 * removeInstanceProperty, isInstanceFlagSet, listIdsSince, pageFeaturesByFlags,
 * pageFeaturesByNameAndFlags, refreshFeature, findClientsByName, findClientsSyncedBetween,
 * getLastSyncTimestamp, listClientHistory, verifyCredentials, setConfigString,
 * setMaintenanceMode, registerSaveDispatcher, unregisterSaveDispatcher, getMaxId,
 * getMaxClients, getMaxFeatures, getMaxUsers, getMaxRequests, getDefaultMaxClients and
 * getDefaultMaxFeatures.
 */
public class DbServiceImpl extends ServerInstanceDataService implements DbService {

    /** Upper bound for host id lookups, as ServerInstanceDataService uses. */
    private static final int HOSTID_PAGE = 100;

    /** This service's name for the global token key's entry at the global level of the configuration table. */
    private static final String GLOBAL_TOKEN_KEY = "token_sk";

    /** The global token key is kept in the text form of the instances' token keys. */
    private static final SecretKeyConverter TOKEN_KEYS = new SecretKeyConverter();

    /** The REST licensing keys are RSA keys (RestApiImportKey takes a 2048-bit RSA public key). */
    private static final String REST_KEY_ALGORITHM = "RSA";

    @Autowired
    private GlsRulesRepository rulesRepository;

    @Autowired
    private GlsUserRepository userRepository;

    @Autowired
    private GlsUserRoleRepository userRoleRepository;

    @Autowired
    private GlsConfigRepository configRepository;

    @Autowired
    private GlsConfigSetRepository configSetRepository;

    /** The provider the configuration items' validators are handed. */
    @Autowired(required = false)
    private GlsProvider provider;

    @Autowired
    private GlsRequestMappingRepository mappingRepository;

    /** Set while a batch of settings is stored; nothing in this service tells listeners of a stored value. */
    private volatile boolean deferredNotification;

    @Autowired
    private GlsIdentityDataRepository identityDataRepository;

    // ---------------------------------------------------------------- server instances

    @Override
    public GlsServerInstance findServerInstance(final String name) {
        return findInstanceById(name);
    }

    @Override
    public GlsServerInstance findServerInstanceById(Long id) {
        return instanceRepository.findById(id).orElse(null);
    }

    /**
     * The signers of the publisher identity stored with the instance: the back office's keys, the
     * server's keys for its capability responses, sync messages and requests, the clients'
     * symmetric key; null where the instance holds no identity.
     */
    @Override
    public SignerProvider getSignerFactory(final GlsServerInstance si) throws StateHolderException {
        final GlsIdentityData identity = si.getIdentity();
        if (identity == null || identity.getIdentity() == null) {
            return null;
        }
        final PublisherIdentityRecord record;
        try {
            record = identityRecord(identity.getIdentity());
        } catch (Record.ParseException e) {
            throw new StateHolderException(Errors.SIGNER_PARSE_PUBID);
        }
        return new SignerProvider() {
            @Override
            public byte[] sign(SignedRecord data) {
                // as a signer does, a signature that can't be made gives null
                try {
                    data.setSigner(data.getSigner(record));
                    return data.getBytes();
                } catch (FlxException e) {
                    return null;
                }
            }

            @Override
            public Signer getSigner(SignatureType type) throws SignerException {
                return SignerFactory.getInstance(record, type);
            }

            @Override
            public String getName() {
                return record.getPublisherName();
            }

            @Override
            public String getAlgorithm() {
                return String.valueOf(record.getSignatureType());
            }

            @Override
            public String getDescription() {
                return identity.getIdentityName();
            }
        };
    }

    private static PublisherIdentityRecord identityRecord(byte[] identity) throws Record.ParseException {
        final PublisherIdentityRecord record = new PublisherIdentityRecord();
        record.parseAll(identity);
        return record;
    }

    /**
     * Builds the instance as the server instance builder does, under the given name (else the
     * builder's new id), in its configuration sets (createConfigSets of its name, enterprise and
     * tenant) and with the publisher identity given as serverUuid, and stores it. The instance
     * keeps no host types or alias.
     */
    @Override
    public GlsServerInstance createServer(final String name, final String instanceId, final String enterpriseId,
            final String tenantId, final String siteId, UUID uuid, final byte[] serverUuid,
            final String serverHostTypes, final String serverAlias) throws FlxException {
        final GlsServerInstance instance = new GlsServerInstanceBuilderBeanImplementation().createBuilder()
            .withRequestId(instanceId).withEnterpriseId(enterpriseId).withTenantId(tenantId).withSiteName(siteId)
            .withHostUUID(uuid).build();
        if (name != null) {
            instance.setServerInstanceId(name);
        }
        instance.setConfigSet(createConfigSets(instance.getServerInstanceId(), enterpriseId, tenantId, false));
        if (serverUuid != null) {
            instance.join(new GlsIdentityDataEntity(null, identityRecord(serverUuid).getPublisherName(), serverUuid, null));
        }
        return saveServerInstance(instance);
    }

    @Override
    public void updateInstanceProperty(GlsServerInstance glsServerInstance, final String propertyName) {
        throw new UnsupportedOperationException("not available: updateInstanceProperty");
    }

    @Override
    public void removeInstanceProperty(GlsServerInstance glsServerInstance, final String propertyName) {
        throw new UnsupportedOperationException("not available: removeInstanceProperty");
    }

    @Override
    public GlsServerInstance suspend(final GlsServerInstance glsServerInstance) {
        glsServerInstance.setSuspended(true);
        return saveServerInstance(glsServerInstance);
    }

    @Override
    public GlsServerInstance resume(final GlsServerInstance glsServerInstance) {
        glsServerInstance.setSuspended(false);
        return saveServerInstance(glsServerInstance);
    }

    @Override
    public GlsServerInstance setPendingInstanceDeletion(final GlsServerInstance glsServerInstance, final boolean pendingDeletion) {
        glsServerInstance.setPendingDeletion(pendingDeletion);
        return saveServerInstance(glsServerInstance);
    }

    @Override
    public List<String> listServerInstanceNames() throws LicensingFault {
        return instanceRepository.getServerInstanceIds();
    }

    @Override
    public Page<String> pageServerInstanceNames(final Pageable page) {
        return instanceRepository.pageServerInstanceIds(page);
    }

    @Override
    public List<GlsServerInstance> findServerInstancesByTenant(String sTenant) {
        return instanceRepository.findByTenantId(sTenant);
    }

    @Override
    public List<String> listInstanceIdsByTenant(String instanceId) {
        return instanceRepository.findTenantInstances(instanceId);
    }

    @Override
    public List<? extends GlsServerInstance> getAllServerInstances() {
        return instanceRepository.findAllInstances();
    }

    @Override
    public Page<GlsServerInstance> pageServerInstancesByTenant(String tenantId, Pageable pageable) {
        return instanceRepository.findByTenantId(tenantId, pageable);
    }

    @Override
    public List<String> listServerInstanceIds() {
        return instanceRepository.getServerInstanceIds();
    }

    @Override
    public Page<String> findEnterpriseIds(Pageable pageable) {
        return instanceRepository.findEnterprises(pageable);
    }

    @Override
    public void setCheckoutScript(GlsServerInstance instance, String checkoutScript) {
        identityDataRepository.updateCheckoutScript(instance, checkoutScript);
    }

    @Override
    public int countServerInstances() {
        return instanceRepository.getServerInstanceCount();
    }

    @Override
    public List<GlsServerInstanceIdentifiers> getServerInstanceIdentifiers() {
        return instanceRepository.findServerInstanceIdentifiers();
    }

    @Override
    public GlsServerInstance saveServerInstance(GlsServerInstance serverInstance) {
        return instanceRepository.save((GlsServerInstanceEntity) serverInstance);
    }

    @Override
    @LicensingTransaction
    public GlsServerInstance purgeServerInstance(GlsServerInstance instance) {
        deleteInstanceData(instance);
        return instance;
    }

    @Override
    @LicensingTransaction
    public void deleteServerInstance(final GlsServerInstance serverInstance) {
        deleteInstanceData(serverInstance);
        instanceRepository.delete((GlsServerInstanceEntity) serverInstance);
    }

    @Override
    @LicensingTransaction
    public boolean tryDeleteServerInstance(final GlsServerInstance serverInstance) {
        // an active (not suspended) instance is kept
        if (!serverInstance.isSuspended()) {
            return false;
        }
        deleteServerInstance(serverInstance);
        return true;
    }

    /**
     * Removes the records that belong to an instance, children first: usage, request mappings,
     * clients, feature slices, features and rules.
     */
    private void deleteInstanceData(GlsServerInstance instance) {
        deleteClientUsages(instance);
        mappingRepository.deleteByInstance(instance);
        deleteClients(instance);
        featureSliceRepository.deleteFeatureSlices(instance);
        deleteFeatures(instance);
        rulesRepository.deleteByInstance(instance);
    }

    @Override
    public void setInstanceIdentifier(GlsServerInstance glsServerInstance, String value) {
        glsServerInstance.setServerInstanceId(value);
        saveServerInstance(glsServerInstance);
    }

    @Override
    public GlsServerInstance setServerReady(GlsServerInstance instance, boolean readyState) {
        instance.setReady(readyState);
        return saveServerInstance(instance);
    }

    @Override
    public int countByName(String serverName) {
        return instanceRepository.countByServerInstanceId(serverName);
    }

    @Override
    public boolean isInstanceFlagSet(GlsServerInstance sInstance, String flag) {
        throw new UnsupportedOperationException("not available: isInstanceFlagSet");
    }

    @Override
    public List<String> listIdsSince(Timestamp tstamp) {
        throw new UnsupportedOperationException("not available: listIdsSince");
    }

    // ---------------------------------------------------------------- features

    @Override
    public GlsFeature findFeatureById(GlsServerInstance sInstance, Long id) {
        GlsFeature feature = findFeatureById(id);
        if (feature == null || !sInstance.getId().equals(feature.getInstance().getId())) {
            return null;
        }
        return feature;
    }

    @Override
    public GlsFeature findFeatureByName(GlsServerInstance sInstance, String name) {
        List<GlsFeature> features = findFeaturesByNameAndKind(sInstance, name, FeatureKind.NORMAL_FEATURE);
        return features.isEmpty() ? null : features.get(0);
    }

    @Override
    public List<GlsFeature> getFeatures(GlsServerInstance glsServerInstance) {
        return findFeatures(glsServerInstance);
    }

    @Override
    public List<GlsFeature> getFeatures(GlsServerInstance sInstance, FeatureKind kind) {
        return findFeaturesByKind(sInstance, kind);
    }

    @Override
    public List<GlsFeature> findFeatures(GlsServerInstance sInstance, String name, FeatureKind kind) {
        return findFeaturesByNameAndKind(sInstance, name, kind);
    }

    @Override
    public List<GlsFeature> findByType(GlsServerInstance sInstance, FeatureType type) {
        return findFeaturesByType(sInstance, type);
    }

    @Override
    public List<GlsFeature> findFeatures(GlsServerInstance instance, String name, String version) {
        return findFeaturesByNameVersionKind(instance, name, version, FeatureKind.NORMAL_FEATURE);
    }

    @Override
    public Page<GlsFeature> pageFeatures(GlsServerInstance sInstance, Pageable pageable) {
        return findFeaturePage(sInstance, pageable);
    }

    @Override
    public Page<GlsFeature> getOverageFeatures(GlsServerInstance instance, Pageable pageable) {
        return getFilteredOverageFeatures(instance, null, pageable);
    }

    @Override
    public Page<GlsFeature> getFilteredOverageFeatures(GlsServerInstance instance, String owner, Pageable pageable) {
        return featureRepository.findOverageFeatures(instance, FeatureKind.ORPHANED_FEATURE, Long.MAX_VALUE, owner, pageable);
    }

    @Override
    public Page<GlsFeature> pageFeaturesByName(GlsServerInstance sInstance, String name, Pageable pageable) {
        return findFeaturePageByName(sInstance, name, pageable);
    }

    @Override
    public Page<GlsFeature> pageFeaturesByFlags(GlsServerInstance sInstance, boolean autoCatalogEnabled,
            boolean hostIdLinkEnabled, boolean derivedFeature, final Pageable pageable) {
        throw new UnsupportedOperationException("not available: pageFeaturesByFlags");
    }

    @Override
    public Page<GlsFeature> pageFeaturesByNameAndFlags(GlsServerInstance sInstance, String name,
            boolean autoCatalogEnabled, boolean hostIdLinkEnabled, boolean derivedFeature, final Pageable pageable) {
        throw new UnsupportedOperationException("not available: pageFeaturesByNameAndFlags");
    }

    @Override
    public StreamSource<? extends GlsFeature> pageFeaturesSorted(GlsServerInstance sInstance, Sort sort, int fetchSize) {
        return queryFeatures(sInstance, sort, fetchSize);
    }

    @Override
    public List<GlsFeature> listFeaturesByKeys(String key0, String key1, String key2) {
        return findFeaturesByNameVersionTenant(key0, key1, key2);
    }

    @Override
    public void refreshFeature(GlsFeature sFeat) {
        throw new UnsupportedOperationException("not available: refreshFeature");
    }

    @Override
    public void saveFeature(GlsFeature feature) {
        super.saveFeature(feature);
    }

    @Override
    public List<GlsFeature> saveAllFeatures(Iterable<? extends GlsFeature> features) {
        return saveFeatures(features);
    }

    @Override
    @LicensingTransaction
    public void deleteFeature(GlsFeature currentFeature) {
        usageRepository.deleteClientUsage(currentFeature);
        featureSliceRepository.deleteFeatureSlices(currentFeature);
        super.deleteFeature(currentFeature);
    }

    @Override
    public long countFeatures(GlsServerInstance glsServerInstance) {
        return super.countFeatures(glsServerInstance);
    }

    @Override
    public Long countOrphanedFeatures(GlsServerInstance glsServerInstance) {
        return super.countOrphanedFeatures(glsServerInstance);
    }

    // ---------------------------------------------------------------- clients

    @Override
    public Page<GlsClient> pageClients(GlsServerInstance sInstance, Pageable pageable) {
        return findClientPage(sInstance, pageable);
    }

    @Override
    public Page<GlsClient> pageActiveClients(GlsServerInstance sInstance, Pageable pageable) {
        return findUnexpiredClientPage(sInstance, pageable);
    }

    @Override
    public StreamSource<? extends GlsClient> pageClientsSorted(GlsServerInstance sInstance, Sort sort, int fetchSize) {
        return queryClients(sInstance, sort, fetchSize);
    }

    @Override
    public StreamSource<? extends GlsClient> pageActiveClientsSorted(GlsServerInstance sInstance, Sort sort, int fetchSize) {
        return queryUnexpiredClients(sInstance, sort, fetchSize);
    }

    @Override
    public List<GlsClient> findClientsByHostId(GlsServerInstance sInstance, GlsHostid hid) {
        PageRequest pageable = PageRequest.of(0, HOSTID_PAGE);
        if (singleTenantClientRepository != null) {
            return singleTenantClientRepository.findClientsByHostId(hid.getHostidValue(), hid.getHostidType(), pageable);
        }
        return clientRepository.findClientsByHostId(sInstance, hid.getHostidValue(), hid.getHostidType(), pageable);
    }

    @Override
    public GlsClient findClientByHostId(GlsServerInstance sInstance, GlsHostid hid) {
        List<GlsClient> clients = findClientsByHostId(sInstance, hid);
        return clients.isEmpty() ? null : clients.get(0);
    }

    @Override
    public List<GlsClient> findClientsByName(GlsServerInstance sInstance, String name) {
        throw new UnsupportedOperationException("not available: findClientsByName");
    }

    @Override
    public List<GlsClient> findClients(GlsServerInstance sInstance, GlsHostid hid, byte[] key) {
        if (hid != null) {
            return findClientsByHostId(sInstance, hid);
        }
        // clients keep their uuid as the Base64 text of its bytes
        return findClientsByUuid(sInstance, Base64.encodeBase64String(key));
    }

    @Override
    public List<GlsClient> findClientsSyncedBetween(GlsServerInstance sInstance, Timestamp from, Timestamp to) {
        throw new UnsupportedOperationException("not available: findClientsSyncedBetween");
    }

    @Override
    public List<GlsClient> fetchClients(GlsServerInstance sInstance, Timestamp since, int maxResults) {
        return findClientsUpdatedAfter(sInstance, since.getMilliseconds(), maxResults);
    }

    @Override
    public StreamSource<? extends GlsClient> pageClientsSyncedSince(GlsServerInstance sInstance, Timestamp since) {
        return queryClientsModifiedSince(sInstance, since);
    }

    @Override
    public List<GlsClient> findClientsForSync(GlsServerInstance sInstance, Timestamp since, int maxResults) {
        return findClientsUpdatedAfter(sInstance, since.getMilliseconds(), maxResults);
    }

    @Override
    public List<GlsClient> findClientsStrict(GlsServerInstance sInstance, String guid) throws StateHolderException {
        return findClientsByUuid(sInstance, guid);
    }

    @Override
    public GlsClient findClientById(GlsServerInstance sInstance, Long id) {
        return super.findClientById(sInstance, id);
    }

    @Override
    public GlsClient persistClient(GlsClient client) {
        return saveClient(client);
    }

    @Override
    public long countClients(GlsServerInstance glsServerInstance) {
        return super.countClients(glsServerInstance);
    }

    @Override
    public long countExpiredClients(GlsServerInstance glsServerInstance) {
        return super.countExpiredClients(glsServerInstance);
    }

    @Override
    public long countUnexpiredClients(GlsServerInstance glsServerInstance) {
        return super.countUnexpiredClients(glsServerInstance);
    }

    @Override
    public long countSyncCandidateClients(GlsServerInstance glsServerInstance) {
        return countClientsSinceLastSync(glsServerInstance);
    }

    @Override
    public long countServerInstanceClients(final GlsServerInstance glsInstance) {
        return super.countClients(glsInstance);
    }

    @Override
    public long countTotalClients() {
        return clientRepository.count();
    }

    @Override
    public long countPendingSyncs(GlsServerInstance instance) {
        return countPendingSyncRecords(instance);
    }

    @Override
    public boolean isCorrelationIdUsed(GlsServerInstance instance, String correlationId) {
        return existsByCorrelationId(instance, correlationId);
    }

    @Override
    public void deleteClient(GlsClient client) {
        super.deleteClient(client);
    }

    @Override
    @LicensingTransaction
    public int deleteSyncedClientsByIds(List<Long> clientIds) {
        usageRepository.deleteByClient(clientIds);
        return deleteClientsByIds(clientIds);
    }

    @Override
    public List<GlsClientDeleteSubset> findClientsToDelete(GlsServerInstance sInstance, Timestamp lastTime, int maxResults) {
        return findClientDeletionKeys(sInstance, timestampService.getTimestamp().toDate(), lastTime.getMilliseconds(), maxResults);
    }

    @Override
    public int deleteSyncClientsH2(final Timestamp olderThan) {
        return deleteExpiredSyncedClients(timestampService.getTimestamp().toDate(), olderThan.getMilliseconds());
    }

    @Override
    public Timestamp getLastSyncTimestamp() {
        throw new UnsupportedOperationException("not available: getLastSyncTimestamp");
    }

    @Override
    public Timestamp getCurrentTimestamp() {
        return timestampService.getTimestamp();
    }

    // ---------------------------------------------------------------- usage

    @Override
    public long countUsage(GlsServerInstance serverInstance) {
        return countUsages(serverInstance);
    }

    @Override
    public Long countOrphanedUsageByClient() {
        return (long) usageRepository.countOrphanedByClient();
    }

    @Override
    public Long countOrphanedUsageBySlice() {
        return (long) usageRepository.countOrphanedBySlice();
    }

    /**
     * The sum of the counts of every mapped entity.
     */
    @Override
    public long globalEntityCount() {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        long count = 0;
        for (EntityType<?> type : entityManager.getMetamodel().getEntities()) {
            final CriteriaQuery<Long> query = builder.createQuery(Long.class);
            count += entityManager.createQuery(query.select(builder.count(query.from(type)))).getSingleResult();
        }
        return count;
    }

    /**
     * The rows of every table of the database's schema, the schema's own bookkeeping included, as
     * the embedded database counts them.
     */
    @Override
    public long globalRowCount() {
        final Object rows = entityManager.createNativeQuery(
            "select sum(row_count_estimate) from information_schema.tables where table_schema = current_schema")
            .getSingleResult();
        return rows == null ? 0 : ((Number) rows).longValue();
    }

    @Override
    public void saveUsage(GlsUsage usage) {
        usageRepository.save((GlsUsageEntity) usage);
    }

    @Override
    public void saveClientUsage(GlsUsage usage, GlsFeature glsFeature, GlsClient glsClient) {
        usage.setFeature(glsFeature);
        usage.setClient(glsClient);
        usageRepository.save((GlsUsageEntity) usage);
    }

    @Override
    public List<GlsUsage> saveUsageRecords(List<GlsUsage> willNotCommit) {
        return new ArrayList<>(usageRepository.saveAll(toUsageEntities(willNotCommit)));
    }

    @Override
    public List<GlsUsage> deleteUsageRecords(List<GlsUsage> willNotCommit) {
        usageRepository.deleteAll(toUsageEntities(willNotCommit));
        return willNotCommit;
    }

    @Override
    public List<GlsUsage> updateUsageRecords(List<GlsUsage> willCommit) {
        return new ArrayList<>(usageRepository.saveAll(toUsageEntities(willCommit)));
    }

    private static List<GlsUsageEntity> toUsageEntities(List<GlsUsage> usages) {
        return usages.stream().map(GlsUsageEntity.class::cast).collect(Collectors.toList());
    }

    @Override
    public long getAggregateUsage(GlsFeature feature) {
        long total = 0;
        for (GlsUsage usage : usageRepository.findByFeature(feature, Pageable.unpaged())) {
            total += usage.getUseCount();
        }
        return total;
    }

    @Override
    public boolean isFeatureInUse(GlsFeature feature) {
        return usageRepository.existsByFeature(feature);
    }

    @Override
    public List<GlsUsage> findUsagesByClient(GlsClient client) {
        return usageRepository.queryByClient(client.getId(), Pageable.unpaged()).getContent();
    }

    @Override
    public List<GlsUsage> findConcurrentUsages(GlsClient glsClient) {
        return usageRepository.usagesForClient(glsClient.getId());
    }

    @Override
    public List<GlsUsage> loadUsages(List<GlsUsage> usages) {
        List<Long> ids = usages.stream().map(GlsUsage::getId).collect(Collectors.toList());
        return new ArrayList<>(usageRepository.findAllById(ids));
    }

    @Override
    public List<GlsUsage> findPendingUsages(List<GlsUsage> usages) {
        return usages.stream()
            .filter(usage -> usage.getClient() == null || !Boolean.TRUE.equals(usage.getClient().getUndone()))
            .collect(Collectors.toList());
    }

    @Override
    public List<GlsUsage> getOriginalUsages(List<GlsUsage> usages) {
        return usages.stream()
            .filter(usage -> usage.getUsageKind() == GlsUsage.UsageKind.METERED_USAGE)
            .collect(Collectors.toList());
    }

    @Override
    public List<GlsUsage> getUsagesToReturn(List<GlsUsage> usages) {
        return usages.stream()
            .filter(usage -> usage.getUsageKind() == GlsUsage.UsageKind.CONCURRENT_USAGE)
            .collect(Collectors.toList());
    }

    @Override
    public List<GlsUsage> listClientHistory(GlsClient glsClient) {
        throw new UnsupportedOperationException("not available: listClientHistory");
    }

    @Override
    public void purgeUsageRecords(@Nonnull List<GlsUsage> sUsages) {
        usageRepository.deleteAll(toUsageEntities(sUsages));
    }

    @Override
    public Page<GlsUsage> pageUsageByClient(GlsClient client, Pageable page) {
        return usageRepository.queryByClient(client.getId(), page);
    }

    @Override
    public Page<GlsUsage> pageUsageByFeature(GlsFeature feature, Pageable page) {
        return usageRepository.findByFeature(feature, page);
    }

    @Override
    public Page<GlsUsage> pageFeatureLicenseUsage(final GlsFeature feature, final Pageable page) {
        return usageRepository.findUnexpiredByFeature(feature, timestampService.getTimestamp().getMilliseconds(), page);
    }

    // ---------------------------------------------------------------- request mappings and rules

    @Override
    public GlsRequestMapping findRequestMapping(final GlsServerInstance sInstance, final GlsHostid derivedHostId) {
        return super.findRequestMapping(sInstance, derivedHostId);
    }

    @Override
    public long countRequestMappings(GlsServerInstance sInstance) {
        return mappingRepository.countByInstance(sInstance);
    }

    @Override
    public List<GlsRequestMapping> listRequestMappings(final GlsServerInstance sInstance) {
        return new ArrayList<>(mappingRepository.findByInstance(sInstance));
    }

    @Override
    public GlsRequestMapping saveRequestMapping(final GlsRequestMapping mapping) {
        return mappingRepository.save((GlsRequestMappingEntity) mapping);
    }

    @Override
    public GlsRules saveRules(GlsRules sRules) {
        return rulesRepository.save((GlsRulesEntity) sRules);
    }

    @Override
    public GlsRules getRules(GlsServerInstance sInstance) {
        return rulesRepository.findByInstance(sInstance);
    }

    // ---------------------------------------------------------------- configuration

    @Override
    public GlsConfigSet getConfigSet(GlsServerInstance instance, boolean valuesList) throws FlxException {
        return instance.getConfigSet();
    }

    /**
     * The configuration set of the first scope named, of an instance (category), an enterprise
     * (first) or a tenant (second), below the sets of the broader scopes named and the service-wide
     * set; with no name, the service-wide set, whose values are those of the global level (as in
     * storeConfig). Sets are found by name or made; a made set is stored at once unless noSave,
     * else with the first value set in it.
     */
    @Override
    public GlsConfigSet createConfigSets(String category, String first, String second, boolean noSave) throws FlxException {
        GlsConfigSetEntity set = null;
        for (String name : new String[] {ConfigService.SERVICE_SCOPE, second, first, category}) {
            if (name == null) {
                continue;
            }
            GlsConfigSetEntity named = configSetRepository.findByName(name);
            if (named == null) {
                named = new GlsConfigSetEntity();
                named.setName(name);
                named.setParent(set);
                named.setLevel(set == null ? 0 : set.getLevel() + 1);
                if (!noSave) {
                    named = configSetRepository.save(named);
                }
            }
            set = named;
        }
        return set;
    }

    /**
     * The stored value of a configuration item: the set's own entry, else its parents', else the
     * global entry; null when none is stored.
     */
    @Override
    public String getConfigValue(ConfigSet configSet, String name) throws FlxException {
        for (ConfigSet set = configSet; set != null; set = set.getParent()) {
            GlsConfigEntity entry = configRepository.get(name, (Long) set.getId());
            if (entry != null) {
                return entry.getValue();
            }
        }
        GlsConfigEntity global = configRepository.get(name);
        return global == null ? null : global.getValue();
    }

    /**
     * The values the set itself holds for an item, none where it holds none.
     */
    @Override
    public List<String> getConfigValues(ConfigSet configSet, String category) throws FlxException {
        return entries(configSet, category).stream().map(GlsConfigEntity::getValue).collect(Collectors.toList());
    }

    /**
     * The entries of an item in a set; a null set and the service-wide set stand for the global
     * level, and a set not stored yet holds none.
     */
    private List<GlsConfigEntity> entries(ConfigSet configSet, String name) {
        final List<GlsConfigEntity> all = isGlobal(configSet) ? configRepository.getGlobalList()
            : configSet.getId() == null ? new ArrayList<>() : configRepository.getList((Long) configSet.getId());
        return all.stream().filter(entry -> Objects.equals(name, entry.getName())).collect(Collectors.toList());
    }

    private static boolean isGlobal(ConfigSet configSet) {
        return configSet == null || ConfigService.SERVICE_SCOPE.equals(configSet.getName());
    }

    /**
     * The set as stored, stored first (after its parents) where it is not yet.
     */
    private ConfigSet stored(ConfigSet configSet) {
        if (configSet == null || configSet.getId() != null) {
            return configSet;
        }
        configSet.setParent(stored(configSet.getParent()));
        return configSetRepository.save((GlsConfigSetEntity) configSet);
    }

    /**
     * The instance's value of a configuration item, else the global one, else the item's
     * default.
     */
    private String getInstanceConfigValue(GlsServerInstance instance, String key) throws FlxException {
        GlsConfigEntity entry = null;
        GlsConfigSet configSet = instance == null ? null : instance.getConfigSet();
        if (configSet != null) {
            entry = configRepository.get(key, configSet.getId());
        }
        if (entry == null) {
            entry = configRepository.get(key);
        }
        if (entry != null) {
            return entry.getValue();
        }
        return ConfigService.findItem(key).getDefaultValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getConfigValue(Class<T> clazz, GlsServerInstance instance, String key) throws FlxException {
        String value = getInstanceConfigValue(instance, key);
        if (value == null || clazz == String.class) {
            return (T) value;
        }
        if (clazz == Integer.class) {
            return (T) Integer.valueOf(value.trim());
        }
        if (clazz == Long.class) {
            return (T) Long.valueOf(value.trim());
        }
        if (clazz == Boolean.class) {
            return (T) Boolean.valueOf(value.trim());
        }
        return clazz.cast(value);
    }

    @Override
    public int getIntConfigValue(GlsServerInstance instance, String key) throws FlxException {
        String value = getInstanceConfigValue(instance, key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    @Override
    public boolean getBooleanConfigValue(GlsServerInstance instance, String key) throws FlxException {
        return Boolean.parseBoolean(getInstanceConfigValue(instance, key));
    }

    /**
     * The service scope is the global level, the entries of no configuration set, which the
     * configuration readers fall back to.
     */
    @Override
    public void storeConfig(String scope, String name, Object value) throws FlxException {
        if (name == null) {
            // a setting whose name is absent (hidden) is not stored
            return;
        }
        GlsConfigEntity entry = configRepository.get(name);
        if (entry == null) {
            entry = new GlsConfigEntity();
            entry.setName(name);
        }
        entry.setValue(value == null ? null : value.toString());
        configRepository.save(entry);
    }

    @Override
    public void setDeferredNotification(boolean deferred) throws FlxException {
        deferredNotification = deferred;
    }

    @Override
    public boolean isConfigEnabled(String serverInstanceId, String enterpriseId, String tenantId, String key) throws FlxException {
        return getBooleanConfigValue(findInstanceById(serverInstanceId), key);
    }

    @Override
    public boolean verifyCredentials(String username, String password, String category, String id) throws FlxException {
        throw new UnsupportedOperationException("not available: verifyCredentials");
    }

    @Override
    public void setValue(ConfigSet configSet, String option, Object v) throws FlxException {
        setValues(configSet, option, Collections.singletonList(v));
    }

    /**
     * The values take the place of the item's values in the set, one entry each, in their text
     * form, once the item's validator has let them through.
     */
    @Override
    @LicensingTransaction
    public void setValues(ConfigSet configSet, String option, List<Object> list) throws FlxException {
        ConfigService.findItem(option).validate(provider, configSet, list);
        removeValue(configSet, option);
        final ConfigSet set = isGlobal(configSet) ? null : stored(configSet);
        for (Object value : list) {
            final GlsConfigEntity entry = new GlsConfigEntity();
            entry.setSet(set);
            entry.setName(option);
            entry.setValue(String.valueOf(value));
            configRepository.save(entry);
        }
    }

    @Override
    public void removeValue(ConfigSet configSet, String option) throws FlxException {
        configRepository.deleteAll(entries(configSet, option));
    }

    @Override
    public void setConfigString(ConfigSet configSet, String option, String value) throws FlxException {
        throw new UnsupportedOperationException("not available: setConfigString");
    }

    /**
     * The items carry no roles: an item is shown to every role unless it is hidden; an item the
     * configuration service doesn't know is refused.
     */
    @Override
    public boolean isVisible(ConfigSet configSet, String option, String role) throws FlxException {
        return !ConfigService.findItem(option).isHidden();
    }

    /**
     * The items carry no roles: every role may change an item the configuration service knows;
     * an unknown one is refused.
     */
    @Override
    public void validateSetting(ConfigSet configSet, String option, String role) throws FlxException {
        ConfigService.findItem(option);
    }

    @Override
    public boolean isConfigValueSet(ConfigSet configSet, String option, String value) throws FlxException {
        String stored = getConfigValue(configSet, option);
        return stored != null && stored.equalsIgnoreCase(value);
    }

    @Override
    public void setMaintenanceMode(boolean enabled) throws FlxException {
        throw new UnsupportedOperationException("not available: setMaintenanceMode");
    }

    // ---------------------------------------------------------------- users

    @Override
    public GlsUser saveUser(GlsUser sUser) {
        return userRepository.save((GlsUserEntity) sUser);
    }

    @Override
    public GlsUser findUserById(GlsServerInstance instance, Long userId) throws SharedStateException {
        GlsUser user = userRepository.findById(userId).orElse(null);
        if (user == null || instance == null || user.getInstance() == null) {
            return user;
        }
        return instance.getId().equals(user.getInstance().getId()) ? user : null;
    }

    @Override
    public GlsUser findUserByName(GlsServerInstance sInstance, String userName) {
        List<GlsUser> users = sInstance == null
            ? userRepository.findGlobalUser(userName)
            : userRepository.findByUserAndInstance(userName, sInstance);
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public Page<GlsUser> pageUsers(GlsServerInstance instance, Pageable pageable) {
        // one page of ids, then those users with their roles
        Page<Long> ids = instance == null
            ? userRepository.globalPageIds(pageable)
            : userRepository.pageIdsByInstance(instance, pageable);
        List<GlsUser> users = ids.isEmpty() ? new ArrayList<>() : userRepository.fetchByIdWithRoles(ids.getContent());
        return new PageImpl<>(users, pageable, ids.getTotalElements());
    }

    @Override
    public int countUsersMatching(String tenantId) {
        return userRepository.countUsersForTenant(tenantId);
    }

    @Override
    public int updateUsersMatching(GlsUser user, String tenantId) {
        return userRepository.updateUsersForTenant(user.getUser(), tenantId, user.getPassword(), user.getUserExpiry(),
                SecurityHelper.getUserName(), new Date());
    }

    @Override
    public void deleteUser(GlsUser glsUser) {
        userRepository.delete((GlsUserEntity) glsUser);
    }

    /**
     * The target takes the source's password where it has one (already hashed) and its enabled
     * state, expiry and roles where they were set on it; the stored target is returned.
     */
    @Override
    public GlsUser mergeUsers(GlsUser source, GlsUser target) {
        if (source.getPassword() != null) {
            target.setPassword(source.getPassword());
        }
        if (source.isModified(GlsUserEntity.FIELD_ENABLED)) {
            target.setEnabled(source.isEnabled());
        }
        if (source.isModified(GlsUserEntity.FIELD_USEREXPIRY)) {
            target.setUserExpiry(source.getUserExpiry());
        }
        if (source.isModified(GlsUserEntity.FIELD_ROLES)) {
            for (GlsUserRole role : new ArrayList<>(target.getRoles())) {
                if (!source.hasRole(role.getRole())) {
                    target.removeRole(role);
                    deleteUserRole(role);
                }
            }
            for (GlsUserRole role : source.getRoles()) {
                target.addRole(role.getRole());
            }
        }
        return saveUser(target);
    }

    @Override
    public void saveUserRole(GlsUserRole sBinding) {
        userRoleRepository.save((GlsUserRoleEntity) sBinding);
    }

    @Override
    public void deleteUserRole(GlsUserRole glsUserRole) {
        userRoleRepository.delete((GlsUserRoleEntity) glsUserRole);
    }

    @Override
    public long countUsers(GlsServerInstance glsInstance) {
        return userRepository.countForInstance(glsInstance);
    }

    @Override
    public int getUserRoleCount(GlsUser user, String name) {
        int count = 0;
        for (GlsUserRole role : user.getRoles()) {
            if (name.equals(role.getRole())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void registerSaveDispatcher(SaveDispatcher glsServerInstanceDispatcher) {
        throw new UnsupportedOperationException("not available: registerSaveDispatcher");
    }

    @Override
    public void unregisterSaveDispatcher(SaveDispatcher glsServerInstanceDispatcher) {
        throw new UnsupportedOperationException("not available: unregisterSaveDispatcher");
    }

    // ---------------------------------------------------------------- keys and limits

    @Override
    public SecretKey getInstanceTokenSecretKey(GlsServerInstance gsi) throws FlxException {
        return gsi.getTokenSecretKey();
    }

    /**
     * The key of the tokens that belong to no instance: made the first time it is asked for, for
     * the HS512 signatures of the REST tokens, and kept at the global level of the configuration
     * table.
     */
    @Override
    public synchronized SecretKey getGlobalTokenSecretKey() throws FlxException {
        final GlsConfigEntity entry = configRepository.get(GLOBAL_TOKEN_KEY);
        return entry == null ? newGlobalTokenSecretKey() : TOKEN_KEYS.convertToEntityAttribute(entry.getValue());
    }

    private SecretKey newGlobalTokenSecretKey() throws FlxException {
        final SecretKey key;
        try {
            key = KeyGenerator.getInstance(SignatureAlgorithm.HS512.getJcaName()).generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new FlxException(e, Errors.SIGNER_CREATE_KEY_GENERATOR);
        }
        storeConfig(ConfigService.SERVICE_SCOPE, GLOBAL_TOKEN_KEY, TOKEN_KEYS.convertToDatabaseColumn(key));
        return key;
    }

    @Override
    public GlsServerInstance revokeInstanceTokenSecretKey(GlsServerInstance gsi) throws FlxException {
        // a new key of the same algorithm takes the place of the old one
        SecretKey current = gsi.getTokenSecretKey();
        if (current == null) {
            return gsi;
        }
        try {
            gsi.setTokenSecretKey(KeyGenerator.getInstance(current.getAlgorithm()).generateKey());
        } catch (NoSuchAlgorithmException e) {
            throw new FlxException(e, Errors.SIGNER_CREATE_KEY_GENERATOR);
        }
        return saveServerInstance(gsi);
    }

    /**
     * A new key takes the place of the global one.
     */
    @Override
    public synchronized void revokeGlobalTokenSecretKey() throws FlxException {
        newGlobalTokenSecretKey();
    }

    /**
     * The REST licensing keys are kept with the instance's identity data: the access key (the
     * imported RSA public key the access tokens are checked with) and the pair the server signs
     * its access responses with. The import (RestApiImportKey) makes the pair where it is asked for
     * one that isn't stored.
     */
    @Override
    public PublicKey getAccessKey(GlsServerInstance gsi) {
        try {
            return KeyFactory.getInstance(REST_KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(storedKey(gsi, GlsIdentityData::getAccessKey)));
        } catch (FlxException | GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public void setAccessKey(GlsServerInstance gsi, PublicKey key) {
        final GlsIdentityData identity = identityOf(gsi);
        storeRestKeys(gsi, key.getEncoded(), identity.getResponsePublicKey(), identity.getResponsePrivateKey());
    }

    @Override
    public void setAccessKeys(GlsServerInstance gsi, PublicKey providerKey, PublicKey consumerKey, PrivateKey accessKey) {
        storeRestKeys(gsi, providerKey.getEncoded(), consumerKey.getEncoded(), accessKey.getEncoded());
    }

    @Override
    public void deleteRestLicensingKeys(GlsServerInstance gsi) {
        if (gsi.getIdentity() != null) {
            storeRestKeys(gsi, null, null, null);
        }
    }

    /**
     * The X.509 form of the response signing public key; refused where none is stored.
     */
    @Override
    public byte[] getResponseSigningPublicKey(GlsServerInstance gsi) throws FlxException {
        return storedKey(gsi, GlsIdentityData::getResponsePublicKey);
    }

    /**
     * The response signing private key; refused where none is stored.
     */
    @Override
    public PrivateKey getAccessPrivateKey(GlsServerInstance gsi) throws FlxException {
        final byte[] key = storedKey(gsi, GlsIdentityData::getResponsePrivateKey);
        try {
            return KeyFactory.getInstance(REST_KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (GeneralSecurityException e) {
            throw new FlxException(e, Errors.SIGNER_BAD_PRIVATE_KEY);
        }
    }

    private static byte[] storedKey(GlsServerInstance gsi, Function<GlsIdentityData, byte[]> key) throws FlxException {
        final byte[] bytes = gsi.getIdentity() == null ? null : key.apply(gsi.getIdentity());
        if (bytes == null) {
            throw new FlxException(Errors.NO_SIGNER);
        }
        return bytes;
    }

    /**
     * The instance's identity data, new (not yet stored) where it has none.
     */
    private static GlsIdentityData identityOf(GlsServerInstance gsi) {
        if (gsi.getIdentity() == null) {
            gsi.join(new GlsIdentityDataEntity());
        }
        return gsi.getIdentity();
    }

    private void storeRestKeys(GlsServerInstance gsi, byte[] access, byte[] responsePublic, byte[] responsePrivate) {
        final GlsIdentityData identity = identityOf(gsi);
        identity.setAccessKey(access);
        identity.setResponsePublicKey(responsePublic);
        identity.setResponsePrivateKey(responsePrivate);
        saveServerInstance(gsi);
    }

    @Override
    public Long getMaxId() {
        throw new UnsupportedOperationException("not available: getMaxId");
    }

    @Override
    public Integer getMaxClients(GlsServerInstance serverInstance) {
        throw new UnsupportedOperationException("not available: getMaxClients");
    }

    @Override
    public Integer getMaxFeatures(GlsServerInstance glsServerInstance) {
        throw new UnsupportedOperationException("not available: getMaxFeatures");
    }

    @Override
    public Integer getMaxUsers(GlsServerInstance glsServerInstance) {
        throw new UnsupportedOperationException("not available: getMaxUsers");
    }

    @Override
    public Integer getMaxRequests(GlsServerInstance glsServerInstance) {
        throw new UnsupportedOperationException("not available: getMaxRequests");
    }

    @Override
    public Integer getDefaultMaxClients() {
        throw new UnsupportedOperationException("not available: getDefaultMaxClients");
    }

    @Override
    public Integer getDefaultMaxFeatures() {
        throw new UnsupportedOperationException("not available: getDefaultMaxFeatures");
    }
}
