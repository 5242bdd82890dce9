/*
 * Central persistence contract for server instances and the data stored under them: features,
 * clients, usages, users and roles, config values, request mappings, rules, tokens and keys. Most
 * queries take a GlsServerInstance to scope them. Results come back as lists, Spring Data pages,
 * or StreamSource objects when paging is done by the source. A set of registered SaveDispatcher
 * objects is managed alongside flushSaves and clearSaves.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.db.StreamSource;
import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.exceptions.ServerInstanceException;
import com.tellenix.glservice.exceptions.UserLookupException;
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
import com.tellenix.glservice.interfaces.persistence.GlsUserAudit;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.interfaces.persistence.ReservationSaveDispatcher;
import com.tellenix.glservice.interfaces.persistence.SaveDispatcher;
import com.tellenix.glservice.types.FeatureFilter;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.LicenseVersionFormat;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.bs.ConfigKey;

import javax.annotation.Nonnull;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public interface ServerPersistenceService {

  /**
   * Returns a single server; findServersByName returns a list and countServersByName returns a
   * count for the same name.
   */
  GlsServerInstance findServerByName(final String name);

  GlsServerInstance findServerById(Long id);

  /**
   * Returns the signing context for one server and is declared to throw ServerInstanceException.
   */
  RecordSigningService getSigningContext(
      GlsServerInstance server) throws ServerInstanceException;

  /**
   * Several neighbouring parameters share a type (String contact and host fields, and byte arrays
   * key, publicKey, certstring, signingKey), so swapping two of them still compiles; keep the
   * order exact.
   */
  GlsServerInstance createServer(String id, String name,
                                 String contactName,
                                 String contactPhone,
                                 String contactEmail,
                                 UUID azUuid, byte[] key,
                                 String feServer,
                                 String hostname, String timezoneId,
                                 byte[] publicKey,
                                 byte[] certstring, byte[] signingKey)
      throws FlxException;

  /**
   * Attributes and properties are set through two separate methods, each taking a string key and
   * value.
   */
  void setServerAttribute(GlsServerInstance server, String key, String value);

  void setServerProperty(GlsServerInstance instance, String key, String value);

  /**
   * Returns a wildcard list, so callers can read clients but cannot add to it; declared to throw
   * LicensingFault.
   */
  List<? extends GlsClient> findClientsByQuery(GlsServerInstance si,
                                               RequestGroup group)
      throws LicensingFault;

  /**
   * suspend, resume and setPendingInstanceDeletion each return a GlsServerInstance rather than
   * void.
   */
  GlsServerInstance suspend(GlsServerInstance server);

  GlsServerInstance resume(GlsServerInstance server);

  GlsServerInstance setPendingInstanceDeletion(GlsServerInstance server,
                                               boolean pending);

  /**
   * findServers, findServerNames and countServers are the server queries declared to throw
   * LicensingFault.
   */
  List<? extends GlsServerInstance>
  findServers(EntryGroup eg) throws LicensingFault;

  List<String> findServerNames() throws LicensingFault;

  Page<String> findServerNamesPage(Pageable pageable);

  List<GlsServerInstance> findServersByName(String name);

  List<String> findServerNamesLike(String filter);

  long countServers(NamedList nl) throws LicensingFault;

  List<? extends GlsServerInstance>
  findAllServers();

  /**
   * Pages servers filtered by name; findServerNamesPage pages only the names.
   */
  Page<GlsServerInstance> findServersPage(String name, Pageable page);

  List<String> findServerIds();

  /**
   * Returns an int, while most other counts in this interface return long.
   */
  int countServerIds();

  List<GlsServerInstanceIdentifiers> findServerIdentifiers();

  /**
   * findServerIdentifiers and findAllServerIdentifiers share a signature; the contract does not
   * say how their results differ.
   */
  List<GlsServerInstanceIdentifiers> findAllServerIdentifiers();

  GlsServerInstance saveServerInstance(GlsServerInstance server);

  long countFeatures(GlsServerInstance instance);

  GlsFeature findFeatureById(GlsServerInstance instance,
                             Long id);

  GlsFeature findFeatureByName(GlsServerInstance server, String featureName);

  List<GlsFeature> findFeatures(GlsServerInstance server);

  List<GlsFeature> findFeaturesByType(GlsServerInstance server, FeatureType cat);

  List<GlsFeature> findFeaturesByNameAndType(GlsServerInstance server,
                                             String featureName,
                                             FeatureType cat);

  List<GlsFeature> findFeaturesByFilter(GlsServerInstance server,
                                        FeatureFilter filter);

  List<GlsFeature> findFeaturesByKey(GlsServerInstance server,
                         String featureName, String featureKey);

  /**
   * The third argument is a page size, whereas the client stream methods take an int offset in the
   * same position.
   */
  StreamSource<? extends GlsFeature> findFeatureStream(
      GlsServerInstance si, Sort sort, int pageSize);

  /**
   * Takes a feature name and two key strings but no server instance, as do findFeaturesByVersion
   * and findFeaturesByVersionName.
   */
  List<GlsFeature> findFeaturesByKeys(String featureName, String keyV11,
                                      String keyV12);

  List<GlsFeature> findFeaturesByVersion(String featureKey,
                             String featureName,
                             LicenseVersionFormat licenseVersionFormat,
                             String vendor);

  List<GlsFeature>
  findFeaturesByVersionName(String featureKey, LicenseVersionFormat lvf,
                            String vendor);

  Page<GlsFeature> findFeaturePage(GlsServerInstance server,
                                   Pageable pageable);

  Page<GlsFeature> findFeaturePageByName(GlsServerInstance server, String filer,
                                         Pageable page);

  /**
   * The four booleans come in the order meter, concurrent, invisible, supersede; they share a
   * type, so misordering compiles.
   */
  Page<GlsFeature> findFeaturePageByFlags(GlsServerInstance si,
                             boolean meter, boolean concurrent,
                             boolean invisible, boolean supersede,
                             Pageable page);

  /**
   * Adds a name filter and splitc string before the same four flags, in the same order as
   * findFeaturePageByFlags.
   */
  Page<GlsFeature> findFeaturePageFiltered(GlsServerInstance server,
                                           String filter,
                                           String splitc,
                                           boolean meter,
                                           boolean concurrent,
                                           boolean invisible,
                                           boolean supersede,
                                           Pageable page);

  void removeFeature(GlsFeature feature);

  void saveFeature(GlsFeature feature);

  /**
   * Accepts any Iterable of GlsFeature subtypes and returns a List<GlsFeature>.
   */
  List<GlsFeature> saveAllFeatures(Iterable<? extends GlsFeature> features);

  Page<GlsClient> findClientPage(GlsServerInstance si,
                                 Pageable page);

  Page<GlsClient> findActiveClientPage(GlsServerInstance si,
                                       Pageable pageable);

  /**
   * The int argument is an offset; the all-clients and active-clients streams share this
   * signature.
   */
  StreamSource<? extends GlsClient>
  findClientStream(final GlsServerInstance si, final Sort sort,
                   int offset);

  StreamSource<? extends GlsClient>
  findActiveClientStream(final GlsServerInstance si, final Sort sort,
                         int offset);

  List<GlsClient> findClientsByHostid(final GlsServerInstance server,
                                      GlsHostid glsHostid);

  GlsClient findClientByHostid(GlsServerInstance si,
                               GlsHostid glsHostid);

  List<GlsClient> findClientsByName(final GlsServerInstance si,
                                    String name);

  /**
   * Narrows a host id lookup to clients that also match the given public key bytes.
   */
  List<GlsClient> findClientsByHostidAndKey(GlsServerInstance si,
                                            GlsHostid hostid,
                                            byte[] publicKey);

  /**
   * Bounded by two timestamps; findUsagesBetween does the same for usages.
   */
  List<GlsClient> findClientsBetween(GlsServerInstance si,
                                     Timestamp startTime,
                                     Timestamp endTime);

  /**
   * findClientsSince and findClientsSinceLimit take the same parameter types, the last being named
   * limit or count.
   */
  List<GlsClient> findClientsSince(final GlsServerInstance si,
                                   final Timestamp lastSeq, int limit);

  StreamSource<? extends GlsClient> findClientStreamSince(
      final GlsServerInstance si, final Timestamp lastSeq);

  /**
   * Declared to throw ServerInstanceException, unlike the other client finders.
   */
  List<GlsClient> findClientsByFeature(final GlsServerInstance si,
                                       final String featureName)
      throws ServerInstanceException;

  List<GlsClient> findClientsSinceLimit(GlsServerInstance si,
                                        Timestamp lastSeq, int count);

  GlsClient findClientById(GlsServerInstance si,
                           Long id);

  GlsClient saveClient(GlsClient client);

  long countClients(GlsServerInstance si);

  void saveUsage(GlsUsage usage);

  /**
   * Takes the usage together with the feature and client it belongs to.
   */
  void saveClientUsage(GlsUsage usage, GlsFeature feature,
                       GlsClient client);

  /**
   * Three ways to remove a server: purge returns the instance, delete returns nothing, tryDelete
   * reports success as a boolean.
   */
  GlsServerInstance purgeServerInstance(GlsServerInstance si);

  void deleteServerInstance(GlsServerInstance server);

  boolean tryDeleteServerInstance(GlsServerInstance s);

  void deleteClient(final GlsClient client);

  void deleteFeature(GlsFeature feature);

  /**
   * The batch usage operations return lists of GlsUsage.
   */
  List<GlsUsage> saveUsages(final List<GlsUsage> usages);

  List<GlsUsage> updateUsages(List<GlsUsage> usages);

  List<GlsUsage> removeUsages(List<GlsUsage> usages);

  /**
   * countFeatureUsages returns a number; hasFeatureUsages only answers whether any exist.
   */
  long countFeatureUsages(GlsFeature feature);

  boolean hasFeatureUsages(GlsFeature feature);

  /**
   * Three client usage finders (plain, active and all) share this signature.
   */
  List<GlsUsage> findUsagesByClient(GlsClient client);

  List<GlsUsage> findActiveUsagesByClient(GlsClient client);

  List<GlsUsage> findAllUsagesByClient(GlsClient client);

  void deleteUsagesBatch(@Nonnull List<GlsUsage> usages);


  /**
   * Takes client ids rather than client objects and returns an int.
   */
  int deleteSyncedClientsByIds(List<Long> clients);

  /**
   * Bounded both by latestSeq and by limit.
   */
  List<GlsClientDeleteSubset> findClientDeleteSubsets(
      GlsServerInstance server,
      Timestamp latestSeq,
      int limit);

  /**
   * Takes only a timestamp and no server instance.
   */
  int deleteSyncClientsH2(Timestamp latestSeq);

  Timestamp getLatestTimestamp();

  Page<GlsUsage> findUsagePageByClient(GlsClient client,
                                       Pageable page);

  Page<GlsUsage> findUsagePageByFeature(GlsFeature feature,
                                        Pageable page);

  Page<GlsUsage> findUsagesPageForFeature(GlsFeature feature,
                                          Pageable page);

  long countServerClients(GlsServerInstance si);

  long countAllUsages();

  /**
   * autocreate is passed to the lookup along with the server instance.
   */
  GlsConfigSet findConfigSet(GlsServerInstance si,
                             boolean autocreate)
      throws FlxException;

  /**
   * Creates config sets from contact details, a server name and a masterLock flag.
   */
  GlsConfigSet createConfigSets(String contactPhone,
      String contactEmail, String serverName, boolean masterLock)
      throws FlxException;

  /**
   * Every config accessor below is declared to throw FlxException.
   */
  String getConfigValue(ConfigKey key, String s) throws FlxException;

  List<String> getConfigValues(ConfigKey key, String s)
      throws FlxException;

  <T> T getConfigObject(Class<T> classOfT,
                        GlsServerInstance instance,
                        String key) throws FlxException;

  /**
   * Returns a primitive int for the key.
   */
  int getConfigInt(GlsServerInstance instance, String key)
      throws FlxException;

  boolean hasConfigValue(GlsServerInstance instance, String
      key)
      throws FlxException;

  boolean checkConfigMatch(String contactPhone,
      String contactEmail, String key, String value)
      throws FlxException;

  /**
   * Stores a single Object; setConfigValues stores a list under the same kind of key.
   */
  void setConfigValue(ConfigKey key, String s,
                             Object value) throws FlxException;

  void setConfigValues(ConfigKey key, String s,
                              List<Object> values)
      throws FlxException;

  void removeConfigValue(ConfigKey key, String
      contactPhone) throws FlxException;

  void setConfigString(ConfigKey key, String contactPhone,
      String s) throws FlxException;

  boolean checkConfigValue(ConfigKey key, String contactPhone,
      String part)
      throws FlxException;

  /**
   * Declared to throw FlxException like the config setters.
   */
  void setMaintenanceMode(boolean maintenanceMode)
      throws FlxException;

  GlsUser saveUser(GlsUser user);

  /**
   * Declared to throw UserLookupException; findUserByName declares no exception.
   */
  GlsUser findUserById(GlsServerInstance instance,
                       Long userId)
      throws UserLookupException;

  GlsUser findUserByName(GlsServerInstance instance, String
      userName);

  /**
   * findUsers and findUserAuditsByName take a query and an orderby string but no server instance.
   */
  List<GlsUser> findUsers(String query, String orderby);

  List<GlsUserAudit> findUserAudits(GlsServerInstance server,
                                    String query);

  List<GlsUserAudit> findUserAuditsByName(String query,
                                          String orderby);

  Page<GlsUser> getUserPage(GlsServerInstance si,
                            Pageable page);

  void removeUser(GlsUser user);

  /**
   * Takes the new user first and the old user second and returns a GlsUser.
   */
  GlsUser mergeUsers(GlsUser newUser, GlsUser oldUser);

  void saveUserRole(GlsUserRole addedRole);

  void removeUserRole(GlsUserRole remRole);

  long countUsers(GlsServerInstance instance);

  /**
   * registerSaveDispatcher and unregisterSaveDispatcher form a pair; removeSaveDispatcher takes
   * the same argument.
   */
  void registerSaveDispatcher(SaveDispatcher sd);

  void flushSaves();

  void clearSaves();

  void unregisterSaveDispatcher(SaveDispatcher sd);

  /**
   * Reservation dispatchers have their own registration method.
   */
  void registerReservationDispatcher(ReservationSaveDispatcher sd);

  void removeSaveDispatcher(SaveDispatcher sd);

  void setServerProperties(final GlsServerInstance si,
                           final String server);

  /**
   * Token secret keys exist per instance and globally. Revoking an instance key returns the
   * instance, while revoking the global key returns nothing.
   */
  SecretKey getInstanceTokenSecretKey(GlsServerInstance instance)
        throws FlxException;

  SecretKey getGlobalTokenSecretKey() throws FlxException;

  GlsServerInstance revokeInstanceTokenSecretKey(GlsServerInstance instance)
        throws FlxException;

  void revokeGlobalTokenSecretKey() throws FlxException;

  PublicKey getAccessKey(GlsServerInstance server);

  void setAccessKey(GlsServerInstance server,
                           PublicKey accessPublicKey);

  /**
   * Stores the access public key and an ephemeral public and private key pair in one call.
   */
  void setAccessKeys(GlsServerInstance server,
                            PublicKey accessPublicKey,
                            PublicKey ephemeralPublicKey,
                            PrivateKey ephemeralPrivateKey);

  void deleteRestLicensingKeys(GlsServerInstance server);


  /**
   * Returns raw bytes, unlike getAccessKey, which returns a PublicKey.
   */
  byte[] getResponseSigningPublicKey(
      GlsServerInstance server) throws FlxException;

  PrivateKey getAccessPrivateKey(GlsServerInstance server)
      throws FlxException;

  Long getNextId();

  /**
   * These limits are boxed Integer values; assigning a null one to an int throws
   * NullPointerException.
   */
  Integer getMaxClients(GlsServerInstance server);

  Integer getMaxUsers(GlsServerInstance server);

  Integer getMaxFeatures(GlsServerInstance server);

  Integer getMaxSessions(GlsServerInstance server);

  Integer getDefaultLimit();

  Integer getDefaultTimeout();

  /**
   * Answers per server and feature name with a boolean.
   */
  boolean isFeatureEnabled(GlsServerInstance server,
                           String featureName);

  int countUserRoles(GlsUser user, String role);

  int countServersByName(final String serverName);

  /**
   * Request mappings are looked up by server and host id.
   */
  GlsRequestMapping findRequestMapping(GlsServerInstance server,
                                       GlsHostid host);

  long countRequestMappings(GlsServerInstance server);

  List<GlsRequestMapping> findRequestMappings(
      GlsServerInstance server);

  GlsRequestMapping saveRequestMapping(GlsRequestMapping mapping);

  /**
   * Takes only a last-sync timestamp and no server instance.
   */
  List<String> findServerNamesSince(final Timestamp lastSync);

  GlsRules saveRules(GlsRules rules);

  GlsRules findRules(GlsServerInstance server);
  /**
   * Returns the GlsServerInstance after setting the ready flag.
   */
  GlsServerInstance setServerReady(
      GlsServerInstance server,
      boolean isReady);

  long countRuleEntries(GlsServerInstance server);

  List<String> findAllServerNames();

  List<GlsUsage> findUsagesBetween(GlsServerInstance si,
                                   Timestamp start, Timestamp end);

  /**
   * Returns Optional, so a missing id yields an empty Optional, not null, unlike findRules.
   */
  Optional<GlsRules> findRulesById(long id);
}
