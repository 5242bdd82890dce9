package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.lm.SharedConstants.HostIdType;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * GlsClientRepository defines the contract for data access operations
 * on the client entity, providing methods for querying and manipulating client records.
 */
public interface GlsClientRepository  {

    /**
     * Finds a specific client by its ID within a given server instance.
     *
     * @param si       The server instance containing the client.
     * @param clientId The identifier of the client to find.
     * @return The matching client.
     */
    GlsClient findClientByInstanceAndId(
            GlsServerInstance si,
            Long clientId
    );

    /**
     * Finds client records matching a name within a server instance.
     *
     * @param si   The server instance to query.
     * @param name The client name to match.
     * @return A list of matching clients.
     */
    List<GlsClient> findClientsByInstanceAndName(
            GlsServerInstance si,
            String name
    );

    /**
     * Finds a page of clients within a server instance.
     *
     * @param si       The server instance to query.
     * @param pageable The pagination parameters.
     * @return A page of client records.
     */
    Page<GlsClient> findClientsPage(
            GlsServerInstance si,
            Pageable pageable
    );

    /**
     * Finds a page of clients by a client ID value.
     *
     * @param si        The server instance to query.
     * @param minClient The client ID value.
     * @param pageable  The pagination parameters.
     * @return A page of client records.
     */
    Page<GlsClient> findClientsPageById(
            GlsServerInstance si,
            long minClient,
            Pageable pageable
    );

    /**
     * Finds a list of clients by a client ID value.
     *
     * @param si        The server instance to query.
     * @param minClient The client ID value.
     * @param pageable  The pagination parameters.
     * @return A list of client records.
     */
    List<GlsClient> findClientsListById(
            GlsServerInstance si,
            long minClient,
            Pageable pageable
    );

    /**
     * Finds clients by name and a HostID value.
     *
     * @param si          The server instance to query.
     * @param name        The client name.
     * @param hostIdType  The type of Hostid.
     * @param hostIdValue The Hostid value to match.
     * @param pageable    The pagination parameters.
     * @return A list of matching clients.
     */
    List<GlsClient> findClientsByHostId(
            GlsServerInstance si,
            String name,
            HostIdType hostIdType,
            String hostIdValue,
            Pageable pageable
    );

    /**
     * Finds clients by name.
     *
     * @param si         The server instance to query.
     * @param nameSearch The client name to search for.
     * @return A list of matching clients.
     */
    List<GlsClient> findClientsByName(
            GlsServerInstance si,
            String nameSearch
    );

    /**
     * Finds clients by name and a HostID type.
     *
     * @param si         The server instance to query.
     * @param name       The client name.
     * @param hostIdType The type of Hostid to match.
     * @param pageable   The pagination parameters.
     * @return A list of matching clients.
     */
    List<GlsClient> findClientsByHostIdType(
            GlsServerInstance si,
            String name,
            HostIdType hostIdType,
            Pageable pageable
    );

    /**
     * Deletes the client records associated with a server instance.
     *
     * @param si The server instance whose clients should be deleted.
     */
    void deleteAllClients(
            GlsServerInstance si
    );

    /**
     * Counts clients by a client ID value.
     *
     * @param si        The server instance to query.
     * @param minClient The client ID value.
     * @return The count of matching clients.
     */
    int countClientsById(
            GlsServerInstance si,
            long minClient
    );

    /**
     * Counts the clients in a server instance.
     *
     * @param si The server instance to query.
     * @return The count of clients.
     */
    int countAllClients(
            GlsServerInstance si
    );

    /**
     * Counts reserved clients by a client ID value.
     *
     * @param si        The server instance to query.
     * @param maxClient The client ID value.
     * @return The count of matching clients.
     */
    int countReservedClients(
            GlsServerInstance si,
            long maxClient
    );

    /**
     * Counts deleted clients by a client ID value.
     *
     * @param si        The server instance to query.
     * @param maxClient The client ID value.
     * @return The count of matching clients.
     */
    int countDeletedClients(
            GlsServerInstance si,
            long maxClient
    );

    /**
     * Finds client delete subsets within a range of values.
     *
     * @param si          The server instance to query.
     * @param lowerBound  The lower bound.
     * @param upperBound  The upper bound.
     * @param pageable    The pagination parameters.
     * @return A list of client delete subsets.
     */
    List<GlsClientDeleteSubset> findDeleteSubsets(
            GlsServerInstance si,
            long lowerBound,
            long upperBound,
            Pageable pageable
    );

    /**
     * Deletes clients with IDs in the given list.
     *
     * @param clientIds The list of client IDs to delete.
     * @return The number of deleted client records.
     */
    int deleteClientsByIds(
            List<Long> clientIds
    );

    /**
     * Checks if a client exists by name within a server instance.
     *
     * @param si   The server instance to query.
     * @param name The client name to check.
     * @return True if the client exists, otherwise false.
     */
    boolean existsClientByName(
            GlsServerInstance si,
            String name
    );

    /**
     * Finds client names by a client ID value.
     *
     * @param clientId The client ID value.
     * @return A list of client names.
     */
    List<String> findClientNamesById(
            long clientId
    );

    /**
     * Persists a client record.
     *
     * @param client The client object to save.
     * @return The persisted client object.
     */
    GlsClient saveClient(
            GlsClient client
    );

    /**
     * Deletes a client record.
     *
     * @param client The client object to delete.
     */
    void deleteClient(
            GlsClient client
    );

    /**
     * Updates a client record.
     *
     * @param client The client object to update.
     * @return The updated client object.
     */
    GlsClient updateClient(
            GlsClient client
    );

}
