package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants.HostIdType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Finds, counts, stores and deletes the client records of a server instance.
 */
public interface ClientService {

    GlsClient findInstanceClient(GlsServerInstance instance, Long id);

    List<GlsClient> findClientsByCorrelationId(GlsServerInstance instance, String correlationId);

    Page<GlsClient> findClientPage(GlsServerInstance instance, Pageable clientsPageable);

    Page<GlsClient> findUnexpiredClientPage(GlsServerInstance instance, long expirationThreshold, Pageable clientsPageable);

    List<GlsClient> findClientsUpdatedAfter(GlsServerInstance instance, long expirationThreshold, Pageable clientsPageable);

    List<GlsClient> findClientsByHostIdOrUuid(GlsServerInstance instance, String hostId, HostIdType hostIdType, String uuid, Pageable clientsPageable);

    List<GlsClient> findClientsByUuid(GlsServerInstance instance, String uuid);

    List<GlsClient> findClientsByHostId(GlsServerInstance instance, String hostId, HostIdType hostIdType, Pageable clientsPageable);

    void deleteClients(GlsServerInstance instance);

    int countPendingSync(GlsServerInstance instance, long notBefore);

    int countForInstance(GlsServerInstance instance);

    int countExpiredClients(GlsServerInstance instance, long expirationTimestamp);

    int countUnexpiredClients(GlsServerInstance instance, long expirationTimestamp);

    List<GlsClientDeleteSubset> findDeletionKeys(GlsServerInstance instance, long lastSyncTime, long cutoffStamp, Pageable requestPage);

    int deleteClientsByIds(List<Long> ids);

    boolean existsByCorrelationId(GlsServerInstance instance, String correlationId);

    List<String> findInstancesForExpiry(long expirationTimestamp);

    GlsClient saveClient(GlsClient glsClient);

    void deleteClient(GlsClient glsClient);

    GlsClient saveAndFlushClient(GlsClient glsClient);
}

