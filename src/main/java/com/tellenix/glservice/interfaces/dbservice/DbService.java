package com.tellenix.glservice.interfaces.dbservice;

import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.exceptions.StateHolderException;
import com.tellenix.glservice.exceptions.SharedStateException;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientDeleteSubset;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceIdentifiers;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.interfaces.persistence.SaveDispatcher;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.bs.domain.ConfigSet;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Persistence service for GLS server instances, features, clients,
 * usage records, configuration values and users.
 */
public interface DbService {

    /**
     * Returns server instance, matching given name.
     *
     * @param name 	instance name
     * @return 		matching instance or null
     */
    public GlsServerInstance findServerInstance(final String name);
    
    /**
     * Returns server instance, matching given id.
     *
     * @param id 	instance id
     * @return 		matching instance or null
     */
    public GlsServerInstance findServerInstanceById(Long id);

    /**
     * Retrieve host-id configuration for server instance.
     *
     * @param si the instance
     * @return the signer provider, holding host id details
     * @throws StateHolderException in case of error
     */
    public SignerProvider getSignerFactory(final GlsServerInstance si) 
    throws StateHolderException;

    /**
     * Server instance initialization with basic identification data.
     *
     * @param name 			GLS instance name
     * @param instanceId 	instance id
     * @param enterpriseId	enterprise id
     * @param tenantId		tenant id
     * @param siteId		site id
     * @param uuid		server UUID
     * @param serverUuid 	server identity
     * @param serverHostTypes	server host types
     * @param serverAlias	server alias
     * @return the created GLS instance	 
     * @throws FlxException the flx exception
     */
    public GlsServerInstance createServer(
    		final String name,
    		final String instanceId,
    		final String enterpriseId,
    		final String tenantId, 
    		final String siteId, 
    		UUID uuid,
    		final byte[] serverUuid,
    		final String serverHostTypes,
    		final String serverAlias
    		)
    throws FlxException;
    
    /**
     * Takes only a property name and no value; the value comes from the instance argument.
     */
    public void updateInstanceProperty (GlsServerInstance glsServerInstance, final String propertyName);

    /**
     * Removal counterpart of updateInstanceProperty; the property is identified by name only.
     */
    public void removeInstanceProperty (GlsServerInstance glsServerInstance, final String propertyName);

    /**
     * Updates instance status to SUSPENDED.
     *
     * @param glsServerInstance GLS instance to be suspended
     * @return instance in suspended state.
     */
    public GlsServerInstance suspend(final GlsServerInstance glsServerInstance);
    
    /**
     * Updates instance status to active.
     *
     * @param glsServerInstance GLS instance to be resumed
     * @return instance in active state.
     */
    public GlsServerInstance resume (final GlsServerInstance glsServerInstance);

	/**
	 * Sets the pending instance deletion.
	 *
	 * @param glsServerInstance the gls server instance
	 * @param pendingDeletion the pending deletion status
	 * @return the server with pending deletion status
	 */
	public GlsServerInstance setPendingInstanceDeletion (final GlsServerInstance glsServerInstance, final boolean pendingDeletion);

	/**
	 * Returns list of all synchronizable server instances.
	 *
	 * @return the list
	 * @throws LicensingFault the licensing fault
	 */
	public List<String> listServerInstanceNames()
			throws LicensingFault;

	
	/**
	 * Paginates server instance names list.
	 *
	 * @param page the page
	 * @return the page
	 */
	public Page<String> pageServerInstanceNames (final Pageable page);
	
	/**
	 * Returns instances owned by the tenant.
	 *
	 * @param sTenant the tenant
	 * @return the server instances by tenant
	 */
	public List<GlsServerInstance> findServerInstancesByTenant(String sTenant);
    
    /**
     * Returns instances ids owned by the tenant.
     *
     * @param instanceId the tenant
     * @return the instance ids by tenant
     */
    public List<String> listInstanceIdsByTenant(String instanceId);
    
    /**
     * Unpaged: returns every instance at once, with no tenant filter.
     */
    public List<? extends GlsServerInstance> getAllServerInstances();

    /**
     * Paged form of findServerInstancesByTenant; the Pageable sets the slice returned.
     */
    public Page<GlsServerInstance> pageServerInstancesByTenant(String tenantId, Pageable pageable);
    
    /**
     * Returns instance ids, while listServerInstanceNames returns names.
     */
    public List<String> listServerInstanceIds();

    /**
     * Pages the distinct enterprise ids of the server instances, in ascending order.
     */
    public Page<String> findEnterpriseIds(Pageable pageable);

    /**
     * Sets the checkout script on the identity data of the instance; null removes it.
     */
    public void setCheckoutScript(GlsServerInstance instance, String checkoutScript);

	/**
	 * Returns an int, whereas the other counts here return long.
	 */
	int countServerInstances();

	/**
	 * Returns identifier records rather than full GlsServerInstance objects.
	 */
	List<GlsServerInstanceIdentifiers> getServerInstanceIdentifiers();
	/**
	 * The returned instance is the saved state; callers should keep using that reference.
	 */
	public GlsServerInstance saveServerInstance(GlsServerInstance serverInstance);
	/**
	 * Usage count for a single instance, returned as a long.
	 */
	public long countUsage(GlsServerInstance serverInstance);

	/**
	 * A feature id is looked up within the given instance, not globally.
	 */
	public GlsFeature findFeatureById(GlsServerInstance sInstance, Long id);

	/**
	 * Returns a single feature; name lookups that may match several use the list forms.
	 */
	public GlsFeature findFeatureByName(GlsServerInstance sInstance, String name);

	/**
	 * Unpaged list of all features of the instance.
	 */
	public List<GlsFeature> getFeatures(GlsServerInstance glsServerInstance);

	/**
	 * Features of the instance of one kind.
	 */
	public List<GlsFeature> getFeatures(GlsServerInstance sInstance, FeatureKind kind);

	/**
	 * Narrows getFeatures further to one feature name.
	 */
	public List<GlsFeature> findFeatures(GlsServerInstance sInstance, String name, FeatureKind kind);

	/**
	 * Filters by FeatureType within one instance.
	 */
	public List<GlsFeature> findByType(GlsServerInstance sInstance, FeatureType type);

	/**
	 * Returns a list, so one name and version pair may match more than one feature.
	 */
	public List<GlsFeature> findFeatures(GlsServerInstance instance, String name, String version);

	/**
	 * Paged; the Pageable sets page size and order.
	 */
	public Page<GlsFeature> pageFeatures(GlsServerInstance sInstance, Pageable pageable);

	/**
	 * Paged features of the instance whose use exceeds what they grant.
	 */
	public Page<GlsFeature> getOverageFeatures(GlsServerInstance instance, Pageable pageable);

	/**
	 * getOverageFeatures narrowed to the features with a slice in the owner's partition; a null
	 * owner narrows nothing.
	 */
	public Page<GlsFeature> getFilteredOverageFeatures(GlsServerInstance instance, String owner, Pageable pageable);

	/**
	 * Paged name filter within one instance.
	 */
	public Page<GlsFeature> pageFeaturesByName(GlsServerInstance sInstance, String name, Pageable pageable);

	/**
	 * All three flags are always passed; this signature has no "any" value for a flag.
	 */
	public Page<GlsFeature> pageFeaturesByFlags(GlsServerInstance sInstance, boolean autoCatalogEnabled,
			boolean hostIdLinkEnabled, boolean derivedFeature, final Pageable pageable);

	/**
	 * Same as pageFeaturesByFlags, restricted to one feature name.
	 */
	public Page<GlsFeature> pageFeaturesByNameAndFlags(GlsServerInstance sInstance, String name,
			boolean autoCatalogEnabled, boolean hostIdLinkEnabled, boolean derivedFeature, final Pageable pageable);
	
    /**
     * Returns a StreamSource instead of a Page; order comes from Sort and fetchSize is set per
     * call.
     */
    public StreamSource<? extends GlsFeature> pageFeaturesSorted(GlsServerInstance sInstance, Sort sort, int fetchSize);

    
    /**
     * Returns features by multiple keys.
     *
     * @param key0 the key0
     * @param key1 the key1
     * @param key2 the key2
     * @return the list
     */
    public List<GlsFeature> listFeaturesByKeys(String key0, String key1, String key2);
	/**
	 * Refresh saved fields in GLSFeature
	 * 
	 * @param sFeat the feature
	 */
	void refreshFeature(GlsFeature sFeat);

	/**
	 * Persists gls feature reference.
	 *
	 * @param feature the feature
	 */
	void saveFeature(GlsFeature feature);

	/**
	 * Persists features.
	 *
	 * @param features the features
	 */
	List<GlsFeature> saveAllFeatures(Iterable<? extends GlsFeature> features);


	/**
	 * Includes every client of the instance; pageActiveClients is the active-only form.
	 */
	public Page<GlsClient> pageClients(GlsServerInstance sInstance, Pageable pageable);

	/**
	 * Active-only counterpart of pageClients.
	 */
	public Page<GlsClient> pageActiveClients(GlsServerInstance sInstance, Pageable pageable);

	/**
	 * Streaming form of pageClients, ordered by the given Sort.
	 */
	public StreamSource<? extends GlsClient> pageClientsSorted(GlsServerInstance sInstance, Sort sort, int fetchSize);
	
    /**
     * Streaming form of pageActiveClients, ordered by the given Sort.
     */
    public StreamSource<? extends GlsClient> pageActiveClientsSorted(GlsServerInstance sInstance, Sort sort, int fetchSize);

	/**
	 * Returns a list, so one host id can belong to several clients.
	 */
	public List<GlsClient> findClientsByHostId(GlsServerInstance sInstance, GlsHostid hid);

	/**
	 * Single-result form of findClientsByHostId, for callers that expect one client.
	 */
	public GlsClient findClientByHostId(GlsServerInstance sInstance, GlsHostid hid);

	/**
	 * Returns a list, so client names are not treated as unique.
	 */
	public List<GlsClient> findClientsByName(GlsServerInstance sInstance, String name);

	/**
	 * Narrows the host id match by the given byte key.
	 */
	public List<GlsClient> findClients(GlsServerInstance sInstance, GlsHostid hid, byte[] key);

	/**
	 * Returns the clients that match a correlation id.
	 */
	public List<GlsClient> findClientsByCorrelationId(GlsServerInstance sInstance, String correlationId);
    
    /**
     * Bounded on both sides by the from and to timestamps.
     */
    public List<GlsClient> findClientsSyncedBetween(GlsServerInstance sInstance, Timestamp from, Timestamp to);

    /**
     * maxResults caps the size of the returned list.
     */
    public List<GlsClient> fetchClients(GlsServerInstance sInstance, Timestamp since, int maxResults);

	/**
	 * Streamed and without a result cap, unlike fetchClients.
	 */
	public StreamSource<? extends GlsClient> pageClientsSyncedSince(GlsServerInstance sInstance, Timestamp since);

    /**
     * Takes the same arguments as fetchClients, also capped by maxResults.
     */
    public List<GlsClient> findClientsForSync(GlsServerInstance sInstance, Timestamp since, int maxResults);

    /**
     * Lookup by guid; failure is reported as StateHolderException.
     */
    public List<GlsClient> findClientsStrict (GlsServerInstance sInstance, String guid) throws StateHolderException;

    /**
     * The client id is resolved within the given instance.
     */
    public GlsClient findClientById (GlsServerInstance sInstance, Long id);
    
    /**
     * Returns the persisted client, to be used in place of the argument.
     */
    public GlsClient persistClient (GlsClient client);
	
    /**
     * Client count of one instance, as a long.
     */
    public long countClients(GlsServerInstance glsServerInstance);

    /**
     * Count of the instance's clients that have expired.
     */
    public long countExpiredClients(GlsServerInstance glsServerInstance);

    /**
     * Count of the instance's clients that have not expired.
     */
    public long countUnexpiredClients(GlsServerInstance glsServerInstance);

    /**
     * Count of the instance's clients that the next sync would send.
     */
    public long countSyncCandidateClients(GlsServerInstance glsServerInstance);

    /**
     * Count of the instance's features.
     */
    public long countFeatures(GlsServerInstance glsServerInstance);

    /**
     * Count of the instance's orphaned features.
     */
    public Long countOrphanedFeatures(GlsServerInstance glsServerInstance);

    /**
     * Count of usage records, across instances, whose client no longer exists.
     */
    public Long countOrphanedUsageByClient();

    /**
     * Count of usage records, across instances, whose feature slice no longer exists.
     */
    public Long countOrphanedUsageBySlice();

    /**
     * Count of all entities in the database.
     */
    public long globalEntityCount();

    /**
     * Count of all table rows in the database.
     */
    public long globalRowCount();
    /**
     * Saves a usage record on its own; saveClientUsage also takes the feature and client.
     */
    public void saveUsage(GlsUsage usage);

	/**
	 * Saves the usage together with the feature and client it refers to.
	 */
	public void saveClientUsage(GlsUsage usage, GlsFeature glsFeature, GlsClient glsClient);
	
	/**
	 * Purge server instance data, without physical deletion.
	 *
	 * @param instance the server instance
	 * @return the gls server instance
	 */
	public GlsServerInstance purgeServerInstance(GlsServerInstance instance);
	
	/**
	 * Deletes instance.
	 *
	 * @param serverInstance the server instance
	 */
	public void deleteServerInstance(final GlsServerInstance serverInstance);

	/**
	 * Tries to delete server instance. If instance is active, does nothing.
	 * 
	 * @param serverInstance the server instance
	 * @return true, if status does not prevent deletion
	 */
	public boolean tryDeleteServerInstance(final GlsServerInstance serverInstance);

	/**
	 * Deletes client.
	 *
	 * @param client the client
	 */
	void deleteClient(GlsClient client);

	/**
	 * Deletes GlsFeature reference.
	 *
	 * @param currentFeature the current feature
	 */
	public void deleteFeature(GlsFeature currentFeature);

	/**
	 * Saves usage records.
	 * @param willNotCommit the usage records
	 */
	public List<GlsUsage> saveUsageRecords(List<GlsUsage> willNotCommit);

	/**
	 * The parameter name is kept as declared; the method returns a list of usage records.
	 */
	public List<GlsUsage> deleteUsageRecords(List<GlsUsage> willNotCommit);

	/**
	 * Takes the willCommit records, as opposed to the willNotCommit lists used for save and
	 * delete.
	 */
	public List<GlsUsage> updateUsageRecords(List<GlsUsage> willCommit);

	/**
	 * Usage count for one feature, as a long.
	 */
	public long getAggregateUsage(GlsFeature feature);

	/**
	 * Boolean form of getAggregateUsage.
	 */
	boolean isFeatureInUse(GlsFeature feature);

	/**
	 * All usage records of one client.
	 */
	List<GlsUsage> findUsagesByClient(GlsClient client);

	/**
	 * Concurrent (session) usage records of one client, kept apart from listClientHistory.
	 */
	List<GlsUsage> findConcurrentUsages(GlsClient glsClient);

	/**
	 * Reads the given usage records anew from the database.
	 */
	List<GlsUsage> loadUsages(List<GlsUsage> usages);

	/**
	 * Those of the given usage records that are not undone yet.
	 */
	List<GlsUsage> findPendingUsages(List<GlsUsage> usages);

	/**
	 * The original records of the given usage records, as first stored.
	 */
	List<GlsUsage> getOriginalUsages(List<GlsUsage> usages);

	/**
	 * Those of the given usage records whose counts go back to their features when the client is
	 * dropped.
	 */
	List<GlsUsage> getUsagesToReturn(List<GlsUsage> usages);

	/**
	 * History records of one client; removal goes through purgeUsageRecords.
	 */
	List<GlsUsage> listClientHistory(GlsClient glsClient);

	/**
	 * Remove specified usage history
	 *
	 * @param sUsages list of client usage records
	 */
	void purgeUsageRecords(@Nonnull List<GlsUsage> sUsages);

	/**
	 * Deletes synced clients with given ids.
	 *
	 * @param clientIds the client ids
	 * @return the int
	 */
	public int deleteSyncedClientsByIds(List<Long> clientIds);
	
    /**
	 * Retrieves client delete records (subset) from last sync timestamp.
	 *
	 * @param sInstance the instance
	 * @param lastTime the last sync time
	 * @return the list of relevant client references
	 */
	public List<GlsClientDeleteSubset> findClientsToDelete(GlsServerInstance sInstance, Timestamp lastTime, int maxResults);

	/**
	 * Applies to every record older than the cutoff, across instances; returns the count as an
	 * int.
	 */
	public int deleteSyncClientsH2(final Timestamp olderThan);
	
	/**
	 * Takes no instance, so the timestamp is not tied to a single instance.
	 */
	public Timestamp getLastSyncTimestamp();

	/**
	 * The current time of the database.
	 *
	 * @return the database's current timestamp
	 */
	public Timestamp getCurrentTimestamp();

	/**
	 * Usage of one client, in pages.
	 */
	public Page<GlsUsage> pageUsageByClient(GlsClient client, Pageable page);

	/**
	 * Usage of one feature, in pages.
	 */
	public Page<GlsUsage> pageUsageByFeature(GlsFeature feature, Pageable page);

	/**
	 * License usage of one feature, in pages; a separate query from pageUsageByFeature.
	 */
	public Page<GlsUsage> pageFeatureLicenseUsage(final GlsFeature feature, final Pageable page);

	/**
	 * Clients of one instance; countTotalClients covers all instances.
	 */
	public long countServerInstanceClients(final GlsServerInstance glsInstance);

	/**
	 * Client count across every instance.
	 */
	public long countTotalClients();

	/**
	 * valuesList selects which config set form is returned; errors are reported as FlxException.
	 */
	public GlsConfigSet getConfigSet(GlsServerInstance instance, boolean valuesList) throws FlxException;

	/**
	 * noSave is passed explicitly, so creation and persisting can be separated.
	 */
	public GlsConfigSet createConfigSets(String category, String first, String second, boolean noSave) throws FlxException;
	
	/**
	 * Returns a single value; list options are read through getConfigValues.
	 */
	public String getConfigValue(ConfigSet configSet, String name) throws FlxException;
	/**
	 * Reads list values by category, unlike the single-name lookup above.
	 */
	public List<String> getConfigValues(ConfigSet configSet, String category) throws FlxException;
    /**
     * The requested class sets the type of the returned value.
     */
    public <T> T getConfigValue(Class<T> clazz, GlsServerInstance instance, String key) throws FlxException;
    /**
     * Integer form of getConfigValue for one key.
     */
    public int getIntConfigValue(GlsServerInstance instance, String key) throws FlxException;
    /**
     * Boolean form of getConfigValue for one key.
     */
    public boolean getBooleanConfigValue(GlsServerInstance instance, String key) throws FlxException;

    /**
     * Stores one configuration value, in its text form, in the named scope.
     */
    public void storeConfig(String scope, String name, Object value) throws FlxException;

    /**
     * While set, the configuration listeners are not told of each stored value.
     */
    public void setDeferredNotification(boolean deferred) throws FlxException;

	/**
	 * Checks whether a configuration flag is on for a server instance, given by its instance,
	 * enterprise and tenant ids.
	 */
	public boolean isConfigEnabled(String serverInstanceId, String enterpriseId, String tenantId, String key) throws FlxException;

	/**
	 * The category and id set the scope the credentials are checked in.
	 */
	public boolean verifyCredentials(String username, String password, String category, String id) throws FlxException;

	/**
	 * Saves a non-list value in its appropriate location given a category and
	 * option.
	 * @param configSet the config set
	 * @param option the option name
	 * @param v the value
	 * @throws FlxException
	 *             an Exception occurred elsewhere in the library
	 */
	public void setValue(ConfigSet configSet, String option, Object v) throws FlxException;

	/**
	 * Save list value.
	 *
	 * @param configSet the config set
	 * @param option the option name
	 * @param list the list
	 * @throws FlxException the flx exception
	 */
	public void setValues (ConfigSet configSet, String option, List<Object>  list) throws FlxException;
	
	/**
	 * Remove config entry.
	 *
	 * @param configSet the config set
	 * @param option the option name
	 */
	public void removeValue (ConfigSet configSet, String option) throws FlxException;
	
	/**
	 * Set option value.
	 *
	 * @param configSet the config set
	 * @param option the option name
	 * @param value the option value
	 * @throws FlxException the flx exception
	 */
	public void setConfigString (ConfigSet configSet, 
			String option, String value) throws FlxException;
	
	/**
	 * Checks whether a configuration option may be shown to the given role.
	 */
	public boolean isVisible(ConfigSet configSet, String option, String role) throws FlxException;

	/**
	 * Checks that the given role may change a configuration option; throws if not.
	 */
	public void validateSetting(ConfigSet configSet, String option, String role) throws FlxException;

	/**
	 * Checks if flag is set for the given option.
	 *
	 * @param configSet the config set
	 * @param option the option
	 * @param value the option value
	 * @return true, if option value indicates enabled state
	 */
	public boolean isConfigValueSet (ConfigSet configSet, 
			String option, String value) throws FlxException;

    /**
     * Sets configuration maintenance mode
     * 
     * @param enabled - (de)activation flag
     * @throws FlxException - the flx exception
     */
	public void setMaintenanceMode(boolean enabled) throws FlxException;

	/**
	 * Creates or updates user reference.
	 *
	 * @param sUser the user
	 * @return the saved user
	 */
	public GlsUser saveUser(GlsUser sUser);

	/**
	 * Returns user by database PK.
	 *
	 * @param instance the instance
	 * @param userId the user id
	 * @return the user
	 */
	public GlsUser findUserById(GlsServerInstance instance, Long userId) throws SharedStateException;

	/**
	 * Returns user by name in given instance context.
	 *
	 * @param userName the user name
	 * @return the user
	 */
	public GlsUser findUserByName(GlsServerInstance sInstance, String userName);

	/**
	 * Retrieve all users, attached to the instance, in case of RBAC.
	 *
	 * @param pageable the paging parameters
	 * @return page containing all instance users
	 */
	public Page<GlsUser> pageUsers(GlsServerInstance instance, Pageable pageable);

	/**
	 * Counts the users of the instances of the tenant.
	 */
	public int countUsersMatching(String tenantId);

	/**
	 * Sets the password (already hashed) and expiry of the user on every instance of the tenant
	 * that holds a user of that name, and enables them.
	 *
	 * @return the number of users updated
	 */
	public int updateUsersMatching(GlsUser user, String tenantId);
	
	/**
	 * Deletes current user.
	 *
	 * @param glsUser the gls user
	 */
	public void deleteUser(GlsUser glsUser);

	/**
	 * Merges source user to target.
	 *
	 * @param source the source user
	 * @param target the target user
	 */
	public GlsUser mergeUsers(GlsUser source, GlsUser target);

	/**
	 * Creates or updates user role binding.
	 *
	 * @param sBinding the s binding
	 */
	public void saveUserRole(GlsUserRole sBinding);

	/**
	 * Deletes user role.
	 *
	 * @param glsUserRole the user role
	 */
	public void deleteUserRole(GlsUserRole glsUserRole);

	/**
	 * Count attached users.
	 *
	 * @param glsInstance the instance, which holds users
	 * @return the long
	 */
	public long countUsers(GlsServerInstance glsInstance);

	/**
	 * Adds listener.
	 *
	 * @param glsServerInstanceDispatcher the triggered adapter, to persist logging data
	 */
	public void registerSaveDispatcher(
			SaveDispatcher  glsServerInstanceDispatcher);

	/**
	 * Removes trigger adapter.
	 *
	 * @param glsServerInstanceDispatcher the triggered adapter, to persist logging data
	 */
	public void unregisterSaveDispatcher(
			SaveDispatcher glsServerInstanceDispatcher);

	/**
	 * Updates instance identifier.
	 *
	 * @param glsServerInstance the server instance
	 * @param value the updated identifier
	 */
	public void setInstanceIdentifier(GlsServerInstance glsServerInstance,
			String value);

	/**
	 * Returns the token secret key of given instance.
	 */
	public SecretKey getInstanceTokenSecretKey(GlsServerInstance gsi) throws FlxException;

	/**
	 * Global key, as opposed to the per-instance key from getInstanceTokenSecretKey.
	 */
	public SecretKey getGlobalTokenSecretKey() throws FlxException;

	/**
	 * Returns the updated instance; keep that reference rather than the argument.
	 */
	public GlsServerInstance revokeInstanceTokenSecretKey(GlsServerInstance gsi) throws FlxException;

	/**
	 * Global counterpart of revokeInstanceTokenSecretKey.
	 */
	public void revokeGlobalTokenSecretKey() throws FlxException;
	
	/**
	 * Reads the single public access key of the instance.
	 */
	public PublicKey getAccessKey(GlsServerInstance gsi);
	
	/**
	 * Sets only the access public key; setAccessKeys sets three keys at once.
	 */
	public void setAccessKey(GlsServerInstance gsi,PublicKey key);	
	
	/**
	 * Sets the provider, consumer and private access keys in one call.
	 */
	public void setAccessKeys(GlsServerInstance gsi,PublicKey providerKey, PublicKey consumerKey, PrivateKey accessKey);
	
	/**
	 * Removes the instance's REST licensing keys.
	 */
	public void deleteRestLicensingKeys(GlsServerInstance gsi);

	/**
	 * Returns raw key bytes, not a PublicKey object.
	 */
	public byte[] getResponseSigningPublicKey(GlsServerInstance gsi) throws FlxException; 

	/**
	 * Private access key of the instance; errors are reported as FlxException.
	 */
	public PrivateKey getAccessPrivateKey(GlsServerInstance gsi) throws FlxException;

	/**
	 * Boxed Long, so null is a possible result and must be checked before unboxing.
	 */
	public Long getMaxId();

	/**
	 * Boxed Integer; check for null before unboxing.
	 */
	public Integer getMaxClients(GlsServerInstance serverInstance);

	/**
	 * Boxed Integer; check for null before unboxing.
	 */
	public Integer getMaxFeatures(GlsServerInstance glsServerInstance);

	/**
	 * Boxed Integer; check for null before unboxing.
	 */
	public Integer getMaxUsers(GlsServerInstance glsServerInstance);
	
	/**
	 * Boxed Integer; check for null before unboxing.
	 */
	public Integer getMaxRequests(GlsServerInstance glsServerInstance);

	/**
	 * Default limit not tied to an instance; boxed, so it may be null.
	 */
	public Integer getDefaultMaxClients();

	/**
	 * Default limit not tied to an instance; boxed, so it may be null.
	 */
	public Integer getDefaultMaxFeatures();

	/**
	 * Checks given flag is set for the instance.
	 *
	 * @param sInstance the instance
	 * @param flag the flag
	 * @return true, if flag is set
	 */
	public boolean isInstanceFlagSet(GlsServerInstance sInstance, String flag);

	/**
	 * Checks if user is bound to a role with given name.
	 *
	 * @param user the gls user
	 * @param name the role name
	 * @return the user role count
	 */
	public int getUserRoleCount(GlsUser user, String name);

	/**
	 * Counts number of server instances by name.
	 *
	 * @param serverName the server name
	 * @return the total count
	 */
	public int countByName(String serverName);

	/**
	 * Retrieves request mapping entry.
	 *
	 * @param sInstance the instance, containing mapping details
	 * @param derivedHostId the derived host id
	 * @return the request mapping
	 */
	public GlsRequestMapping findRequestMapping(final GlsServerInstance sInstance, final GlsHostid derivedHostId);

	/**
	 * Counts request mappings of given instance.
	 *
	 * @param sInstance the instance, containing mapping details
	 * @return the number of request mappings
	 */
	public long countRequestMappings(GlsServerInstance sInstance);

	/**
	 * Retrieve all mappings, known to given server.
	 *
	 * @param sInstance the instance
	 * @return the list
	 */
	public List<GlsRequestMapping> listRequestMappings(final GlsServerInstance sInstance);

	/**
	 * Merge mapping with the db state.
	 *
	 * @param mapping the mapping
	 * @return saved mapping
	 */
	public GlsRequestMapping saveRequestMapping(final GlsRequestMapping mapping);
	  
	/**
	 * List of ids changed after timestamp.
	 */
    public List<String> listIdsSince (Timestamp tstamp);

	/**
	 * Returns the saved rules, to be used in place of the argument.
	 */
	public GlsRules saveRules(GlsRules sRules);
	/**
	 * Returns one rules object per instance, not a list.
	 */
	public GlsRules getRules(GlsServerInstance sInstance);

    /**
     * readyState is applied as given; the updated instance is returned.
     */
    public GlsServerInstance setServerReady(GlsServerInstance instance,
			boolean readyState);
    
    /**
     * Checks if PROCESSING client exists
     * @param instance
     * @return count of pending operation for the given instance
     */
    public long countPendingSyncs(GlsServerInstance instance);

    /**
     * Checks whether a client of the instance already uses the given correlation id.
     */
    public boolean isCorrelationIdUsed(GlsServerInstance instance, String correlationId);
}
