/*
 * Spring-wired ClientService that passes every client query, count, delete and save straight
 * through to GlsClientRepository. The method parameters are forwarded unchanged, nearly always
 * with the server instance first, so the tenant filtering happens in the repository queries. The
 * class adds no logic of its own apart from the write methods. Those downcast the GlsClient
 * interface to GlsClientEntity, because the repository stores only the entity type.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.ClientService;
import com.tellenix.glservice.repositories.GlsClientRepository;
import com.tellenix.lm.SharedConstants.HostIdType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Implementation of the ClientService interface.
 * Provides methods for querying and manipulating GLS Client data.
 */
public class ClientServiceImpl implements ClientService {

    /**
     * Injected by Spring field injection; the methods dereference it with no null check, so an
     * instance built with plain new and never wired fails on first use with a
     * NullPointerException.
     */
    @Autowired
    GlsClientRepository glsClientRepository;

    /**
     * Finds client with the given id, on instance
     */
    @Override
    public GlsClient findInstanceClient(GlsServerInstance instance, Long id) {
        // The instance is passed along with the id, so the lookup is scoped to one server instance
        // rather than being a bare primary-key lookup.
        return glsClientRepository.findForInstanceById(instance, id);
    }

    /**
     * Find clients by correlation id
     */
    @Override
    public List<GlsClient> findClientsByCorrelationId(GlsServerInstance instance, String correlationId) {
        return this.glsClientRepository.findByInstanceAndCorrelationId(instance, correlationId);
    }

    /**
     * Finds client page
     */
    @Override
    public Page<GlsClient> findClientPage(GlsServerInstance instance, Pageable clientsPageable) {
        return this.glsClientRepository.findPageByInstance(instance, clientsPageable);
    }

    /**
     * Finds unexpired client page
     */
    @Override
    public Page<GlsClient> findUnexpiredClientPage(GlsServerInstance instance, long expirationThreshold, Pageable clientsPageable) {
        // expirationThreshold is a long timestamp passed through as-is; which clients count as
        // unexpired relative to it is decided by the repository query.
        return this.glsClientRepository.findPageUnexpiredByInstance(instance, expirationThreshold, clientsPageable);
    }

    /**
     * Returns collection of clients that were modified after the given time.
     */
    @Override
    public List<GlsClient> findClientsUpdatedAfter(GlsServerInstance instance, long expirationThreshold, Pageable clientsPageable) {
        // Although a Pageable is accepted, the result is a plain List, so the caller gets only the
        // rows of one page and none of the total counts a Page would carry.
        return this.glsClientRepository.findByInstanceAndUpdateTimeGreaterThan(instance, expirationThreshold, clientsPageable);
    }

    /**
     * Returns collection of clients matching provided hostId/uuid.
     */
    @Override
    public List<GlsClient> findClientsByHostIdOrUuid(GlsServerInstance instance, String hostId, HostIdType hostIdType, String uuid, Pageable clientsPageable) {
        // Both hostId and uuid are forwarded together with hostIdType; how they are combined into
        // a match is left to the repository query.
        return this.glsClientRepository.findClientsByHostIdOrUuid(instance, hostId, hostIdType, uuid, clientsPageable);
    }

    /**
     * Returns collection of clients matching provided uuid.
     */
    @Override
    public List<GlsClient> findClientsByUuid(GlsServerInstance instance, String uuid) {
        return this.glsClientRepository.findClientsByUuid(instance, uuid);
    }

    /**
     * Returns collection of clients matching provided hostId.
     */
    @Override
    public List<GlsClient> findClientsByHostId(GlsServerInstance instance, String hostId, HostIdType hostIdType, Pageable clientsPageable) {
        return this.glsClientRepository.findClientsByHostId(instance, hostId, hostIdType, clientsPageable);
    }

    /**
     * delete clients on instance
     */
    @Override
    public void deleteClients(GlsServerInstance instance) {
        this.glsClientRepository.deleteClients(instance);
    }

    /**
     * Returns number of clients pending sync.
     */
    @Override
    public int countPendingSync(GlsServerInstance instance, long notBefore) {
        return this.glsClientRepository.countRecordsPendingSync(instance, notBefore);
    }

    /**
     * Returns number of clients for instance
     */
    @Override
    public int countForInstance(GlsServerInstance instance) {
        return this.glsClientRepository.countForInstance(instance);
    }

    /**
     * Returns number of expired clients for instance
     */
    @Override
    public int countExpiredClients(GlsServerInstance instance, long expirationTimestamp) {
        // The same expirationTimestamp passed to countExpiredClients and countUnexpiredClients is
        // meant to split the instance's clients into two groups; the boundary rule is in the
        // repository.
        return this.glsClientRepository.countOfExpiredClients(instance, expirationTimestamp);
    }

    /**
     * Returns number of unexpired clients for instance
     */
    @Override
    public int countUnexpiredClients(GlsServerInstance instance, long expirationTimestamp) {
        return this.glsClientRepository.countOfUnexpiredClients(instance, expirationTimestamp);
    }

    /**
     * find client ids of records to be deleted/synced.
     */
    @Override
    public List<GlsClientDeleteSubset> findDeletionKeys(GlsServerInstance instance, long lastSyncTime, long cutoffStamp, Pageable requestPage) {
        // Returns the GlsClientDeleteSubset projection rather than full clients, one page at a
        // time through requestPage. The ids can then be handed to deleteClientsByIds.
        return this.glsClientRepository.getRecordsForSyncDeletionKeySet(instance, lastSyncTime, cutoffStamp, requestPage);
    }

    /**
     * delete clients by ids
     */
    @Override
    public int deleteClientsByIds(List<Long> ids) {
        // Deletes by primary key with no instance argument, so the ids must already have been
        // limited to the intended instance, for example by findDeletionKeys.
        return this.glsClientRepository.deleteAllById(ids);
    }

    /**
     * check whether client with correlation id exists already on instance
     */
    @Override
    public boolean existsByCorrelationId(GlsServerInstance instance, String correlationId) {
        return this.glsClientRepository.existsByInstanceAndCorrelationId(instance, correlationId);
    }

    /**
     * find instance ids involved in client data expiry at the given expiration timestamp
     */
    @Override
    public List<String> findInstancesForExpiry(long expirationTimestamp) {
        // Not scoped to an instance: it yields the ids of the instances touched by expiry at the
        // given timestamp, so a caller can then loop per instance.
        return this.glsClientRepository.findInstancesForClientExpiry(expirationTimestamp);
    }

    @Override
    public GlsClientEntity saveClient(GlsClient glsClient) {
        // The cast means only GlsClientEntity objects may be saved; any other GlsClient
        // implementation throws ClassCastException before the repository is reached.
        return glsClientRepository.save((GlsClientEntity) glsClient);
    }

    @Override
    public void deleteClient(GlsClient glsClient) {
        // Same cast rule as saveClient: passing a GlsClient that is not a GlsClientEntity throws
        // ClassCastException.
        glsClientRepository.delete((GlsClientEntity) glsClient);
    }

    @Override
    public GlsClient saveAndFlushClient(GlsClient glsClient) {
        // Uses the repository's saveAndFlush rather than save, so pending changes are pushed to
        // the database at once. A following query in the same transaction then sees the row.
        return glsClientRepository.saveAndFlush((GlsClientEntity) glsClient);
    }
}
