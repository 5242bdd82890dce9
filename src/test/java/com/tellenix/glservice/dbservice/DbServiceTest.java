package com.tellenix.glservice.dbservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.TestIdentity;
import com.tellenix.glservice.entities.GlsClientBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsConfigSetEntity;
import com.tellenix.glservice.entities.GlsFeatureBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsHostIdBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsReservationEntity;
import com.tellenix.glservice.entities.GlsReservationEntryEntity;
import com.tellenix.glservice.entities.GlsReservationGroupEntity;
import com.tellenix.glservice.entities.GlsServerInstanceBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.entities.GlsUsageBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.dbservice.SignerProvider;
import com.tellenix.glservice.interfaces.dbservice.TimestampDbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.FeatureCounts;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.jconfig.UllsDatabaseBeanConfiguration;
import com.tellenix.glservice.repositories.GlsConfigSetRepository;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.signer.RsaSigner;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A server instance with a counted and a metered feature, a client and its feature usage is
 * stored, read back by id and by host id, updated and deleted through the DbService the licensing
 * code calls, against the embedded H2 database made from the shipped changelog. The shared cache
 * is emptied before reads, so the values come from the database.
 */
class DbServiceTest {

    /** The repositories and services as UllsBeanConfiguration and CommonBeanConfiguration set them up. */
    @Configuration
    @EnableTransactionManagement
    @EnableJpaRepositories(basePackageClasses = GlsServerInstanceRepository.class)
    static class ServiceConfiguration {
        @Bean(name = "dbservice")
        DbService dbService() {
            return new DbServiceImpl();
        }

        @Bean(name = "timestampService")
        TimestampDbService timestampService() {
            return new CurrentTimestampService();
        }

        @Bean(name = "reserveservice")
        ReservationService reserveservice() {
            return new ReservationDbService();
        }

        /** Partitions are licensing's business; the reservation service only holds the reference. */
        @Bean(name = "partitioning")
        PartitioningService partitioning() {
            return Mockito.mock(PartitioningService.class);
        }
    }

    @TempDir
    Path folder;

    private AnnotationConfigApplicationContext start() {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("database.directory", folder.toString())));
        context.register(UllsDatabaseBeanConfiguration.class, ServiceConfiguration.class);
        context.refresh();
        return context;
    }

    /** A server instance in its configuration set, stored. */
    private static GlsServerInstance storeInstance(AnnotationConfigApplicationContext context, DbService db) {
        final GlsServerInstance instance = new GlsServerInstanceBuilderBeanImplementation().createBuilder()
                .withEnterpriseId("ENT-1").withTenantId("TEN-1").withSiteName("site-a").withRequestId("REQ-1")
                .build();
        // every instance has its configuration set, which the instance lookup joins
        final GlsConfigSetEntity configSet = new GlsConfigSetEntity();
        configSet.setName("instance-set");
        instance.setConfigSet(context.getBean(GlsConfigSetRepository.class).save(configSet));
        return db.saveServerInstance(instance);
    }

    @Test
    void serverInstanceFeaturesClientsAndUsage() {
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            final EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
            final TransactionTemplate tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));

            // store
            final GlsServerInstance instance = storeInstance(context, db);
            final Long instanceId = instance.getId();
            assertNotNull(instanceId);
            final String serverInstanceId = instance.getServerInstanceId();

            final GlsFeatureBuilderBeanImplementation features = new GlsFeatureBuilderBeanImplementation();
            final GlsFeature counted = features.createBuilder("counted", "1.0")
                    .withFeatureId("F-COUNTED").withSignedFeature(new byte[] {1, 2, 3})
                    .withType(FeatureType.CONCURRENT).withFeatureCount(5).build();
            final GlsFeature metered = features.createBuilder("metered", "2.0")
                    .withFeatureId("F-METERED").withSignedFeature(new byte[] {4, 5, 6})
                    .withType(FeatureType.METERED).withFeatureCount(100).build();
            instance.join(counted);
            instance.join(metered);
            db.saveFeature(counted);
            db.saveFeature(metered);

            final GlsHostid hostId = new GlsHostIdBuilderBeanImplementation()
                    .createHostId("A1B2C3D4E5F6", SharedConstants.HostIdType.ETHERNET);
            GlsClient client = new GlsClientBuilderBeanImplementation().createClientBuilder(hostId)
                    .withHostName("host-1").build();
            ((GlsServerInstanceEntity) instance).join(client);
            client = db.persistClient(client);
            assertNotNull(client.getId());

            final GlsUsageBuilderBeanImplementation usages = new GlsUsageBuilderBeanImplementation();
            db.saveClientUsage(usages.newBuilder().withUseCount(2).build(), counted, client);
            db.saveClientUsage(usages.newBuilder().withUseCount(30).build(), metered, client);

            // read back by id, by name and by host id
            emf.getCache().evictAll();
            final GlsServerInstance readInstance = db.findServerInstanceById(instanceId);
            assertEquals(serverInstanceId, readInstance.getServerInstanceId());
            assertEquals("TEN-1", readInstance.getTenantId());
            assertEquals(instanceId, db.findServerInstance(serverInstanceId).getId());
            assertEquals(2, db.countFeatures(readInstance));
            final GlsFeature readCounted = db.findFeatureByName(readInstance, "counted");
            assertEquals(FeatureType.CONCURRENT, readCounted.getType());
            assertEquals(5, readCounted.getFeatureCount());
            final GlsFeature readMetered = db.findFeatureByName(readInstance, "metered");
            assertEquals(FeatureType.METERED, readMetered.getType());
            assertEquals(100, readMetered.getFeatureCount());
            assertEquals(1, db.countClients(readInstance));
            final GlsClient readClient = db.findClientByHostId(readInstance,
                    new GlsHostIdBuilderBeanImplementation().createHostId("a1b2c3d4e5f6", SharedConstants.HostIdType.ETHERNET));
            assertNotNull(readClient);
            assertEquals(client.getId(), readClient.getId());
            assertEquals("host-1", readClient.getHostName());
            assertEquals(client.getId(), db.findClientById(readInstance, client.getId()).getId());
            final List<GlsUsage> clientUsage = db.findUsagesByClient(readClient);
            assertEquals(2, clientUsage.size());
            assertEquals(2, db.getAggregateUsage(readCounted));
            assertEquals(30, db.getAggregateUsage(readMetered));
            assertTrue(db.isFeatureInUse(readCounted));
            assertEquals(2, db.countUsage(readInstance));

            // update; each save hands back the stored instance with its new version
            db.suspend(db.setServerReady(readInstance, true));
            readCounted.setAssignedReserved(2);
            db.saveFeature(readCounted);
            emf.getCache().evictAll();
            final GlsServerInstance updated = db.findServerInstanceById(instanceId);
            assertTrue(updated.isReady());
            assertTrue(updated.isSuspended());
            assertEquals(2, db.findFeatureByName(updated, "counted").getAssignedReserved());

            // delete, inside a transaction as the licensing code runs it
            tx.executeWithoutResult(status -> assertTrue(db.tryDeleteServerInstance(updated)));
            emf.getCache().evictAll();
            assertNull(db.findServerInstanceById(instanceId));
            assertNull(db.findServerInstance(serverInstanceId));
            assertEquals(0, db.countTotalClients());
            assertFalse(db.isFeatureInUse(readCounted));
        }
    }

    private static GlsReservationEntryEntity entry(String name, long count, ReservationEntryState state) {
        final GlsReservationEntryEntity entry = new GlsReservationEntryEntity();
        entry.setFeatureName(name);
        entry.setFeatureVersion("1.0");
        entry.setFeatureCount(count);
        entry.setState(state);
        return entry;
    }

    @Test
    void reservationGroupsReservationsAndEntries() {
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            final ReservationService reservations = context.getBean(ReservationService.class);
            final GlsServerInstance instance = storeInstance(context, db);
            final GlsHostid hostId = new GlsHostIdBuilderBeanImplementation()
                    .createHostId("A1B2C3D4E5F6", SharedConstants.HostIdType.ETHERNET);

            // a group with one reservation for a host, holding two enabled entries of one
            // feature and a disabled one of another
            final GlsReservationGroupEntity group = new GlsReservationGroupEntity();
            group.setName("lab");
            final GlsReservationEntity reservation = new GlsReservationEntity();
            reservation.setHostId(hostId);
            reservation.addReservationEntry(entry("counted", 2, ReservationEntryState.ENABLED));
            reservation.addReservationEntry(entry("counted", 3, ReservationEntryState.ENABLED));
            reservation.addReservationEntry(entry("other", 4, ReservationEntryState.DISABLED));
            group.addRelationships(instance);
            group.addReservation(reservation);
            final Long groupId = reservations.save(group);
            assertNotNull(groupId);

            context.getBean(EntityManagerFactory.class).getCache().evictAll();
            final ReservationDbService reads = (ReservationDbService) reservations;
            assertEquals(groupId, reads.findGroupByName(instance, "lab").getId());
            assertEquals(1, reservations.findGroups(instance).size());
            final GlsReservation readReservation = reads.findReservation(instance, hostId);
            assertEquals(3, readReservation.getReservationEntries().size());
            assertEquals(4L, reads.findEntry(instance, hostId, "other", "1.0").getFeatureCount());
            assertNull(reads.findEntry(instance, hostId, "missing", "1.0"));
            assertEquals(3, reads.countReservationEntries(instance));
            // a host reserved in one group is not available to another
            final GlsReservationGroupEntity otherGroup = new GlsReservationGroupEntity();
            otherGroup.setName("office");
            otherGroup.addRelationships(instance);
            reservations.save(otherGroup);
            assertFalse(reads.isHostIdAvailable(instance, otherGroup, hostId));
            assertTrue(reads.isHostIdAvailable(instance, reads.findGroupByName(instance, "lab"), hostId));

            // only enabled entries count, summed per feature name and version
            final List<FeatureCounts> counts = reads.getFeatureCounts(instance);
            assertEquals(1, counts.size());
            assertEquals("counted", counts.get(0).getFeatureName());
            assertEquals(5L, counts.get(0).getFeatureCount());
        }
    }

    /** Whether a record signed by the signer carries a signature the verifier accepts. */
    private static boolean verifies(Signer signer, RsaSigner verifier) throws Exception {
        final Record parsed = new Record();
        parsed.parseAll(new CapabilityRequestRecord(signer, "tx-1", 0L).getBytes());
        return parsed.areSignaturesValid(verifier, PropSigSource.CLIENT);
    }

    private static KeyPair rsaKeys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    void signingKeysSurviveAReload() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            assertNull(db.getSignerFactory(storeInstance(context, db)));

            // the publisher identity holds the server's pair; the REST response pair is imported
            final RsaSigner serverKeys = new RsaSigner();
            serverKeys.generateKeys();
            db.createServer("srv-1", "REQ-S", "ENT-1", "TEN-1", "site-a", UUID.randomUUID(),
                    TestIdentity.publisherIdentity(serverKeys, null, null), null, null);
            final KeyPair response = rsaKeys();
            db.setAccessKeys(db.findServerInstance("srv-1"), rsaKeys().getPublic(), response.getPublic(), response.getPrivate());

            context.getBean(EntityManagerFactory.class).getCache().evictAll();
            final GlsServerInstance read = db.findServerInstance("srv-1");
            final SignerProvider signers = db.getSignerFactory(read);
            assertEquals("demo", signers.getName());
            final RsaSigner serverVerifier = new RsaSigner();
            serverVerifier.setPublicKey(serverKeys.getPublicKey());
            assertTrue(verifies(signers.getSigner(SignatureType.CLIENT_SERVER), serverVerifier));

            final RsaSigner responseSigner = new RsaSigner();
            responseSigner.setPrivateKey(db.getAccessPrivateKey(read).getEncoded());
            final RsaSigner responseVerifier = new RsaSigner();
            responseVerifier.setPublicKey(db.getResponseSigningPublicKey(read));
            assertTrue(verifies(responseSigner, responseVerifier));
            assertFalse(verifies(responseSigner, serverVerifier));
        }
    }

    @Test
    void tokenSecretUntilRevokedAndRestKeys() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            final EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
            final SecretKey first = db.getGlobalTokenSecretKey();
            emf.getCache().evictAll();
            assertEquals(first, db.getGlobalTokenSecretKey());
            db.revokeGlobalTokenSecretKey();
            emf.getCache().evictAll();
            final SecretKey second = db.getGlobalTokenSecretKey();
            assertNotEquals(first, second);
            assertEquals(second, db.getGlobalTokenSecretKey());

            // an access key imported where no response pair is stored yet, then the keys deleted
            final Long id = storeInstance(context, db).getId();
            assertThrows(FlxException.class, () -> db.getResponseSigningPublicKey(db.findServerInstanceById(id)));
            final KeyPair access = rsaKeys();
            db.setAccessKey(db.findServerInstanceById(id), access.getPublic());
            emf.getCache().evictAll();
            assertEquals(access.getPublic(), db.getAccessKey(db.findServerInstanceById(id)));
            db.deleteRestLicensingKeys(db.findServerInstanceById(id));
            emf.getCache().evictAll();
            assertNull(db.getAccessKey(db.findServerInstanceById(id)));
        }
    }

    @Test
    void configurationValuesSetReadRemovedAndRefused() throws Exception {
        final String option = "dbtest.option";
        ConfigService.addGroup("dbtest").addString(option);
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            final GlsServerInstance instance = db.createServer("srv-c", "REQ-C", "ENT-1", "TEN-1", "site-a", null, null, null, null);
            final ConfigSet own = instance.getConfigSet();
            final ConfigSet defaults = db.createConfigSets(null, null, null, false);
            assertThrows(FlxException.class, () -> db.validateSetting(own, "dbtest.unknown", "admin"));
            db.validateSetting(own, option, "admin");
            assertTrue(db.isVisible(own, option, "admin"));

            db.setValue(defaults, option, 5);
            db.setValues(own, option, Arrays.asList("a", "b"));
            context.getBean(EntityManagerFactory.class).getCache().evictAll();
            assertEquals(Arrays.asList("a", "b"), db.getConfigValues(own, option));
            assertEquals(Collections.singletonList("5"), db.getConfigValues(defaults, option));
            db.removeValue(own, option);
            assertTrue(db.getConfigValues(own, option).isEmpty());
            assertEquals("5", db.getConfigValue(String.class, instance, option));

            // a set made without being stored is stored with its first value
            final ConfigSet tenant = db.createConfigSets(null, null, "TEN-2", true);
            assertNull(tenant.getId());
            db.setValue(tenant, option, 7);
            assertEquals("7", db.getConfigValue(context.getBean(GlsConfigSetRepository.class).findByName("TEN-2"), option));
        }
    }

    @Test
    void reportCountsAndMergedUsers() throws Exception {
        try (AnnotationConfigApplicationContext context = start()) {
            final DbService db = context.getBean(DbService.class);
            final GlsServerInstance instance = storeInstance(context, db);
            final long entities = db.globalEntityCount();
            final long rows = db.globalRowCount();
            final GlsUserEntity user = new GlsUserEntity();
            user.setUser("alice");
            user.setPassword("hash-1");
            user.addRole("ROLE_A");
            user.addRole("ROLE_B");
            instance.addUser(user);
            db.saveServerInstance(instance);
            assertEquals(entities + 3, db.globalEntityCount());
            assertEquals(rows + 3, db.globalRowCount());

            // an edit as the REST API hands it over: a copy with a new password and other roles
            final GlsUserEntity edit = new GlsUserEntity();
            edit.setUser("alice");
            edit.setPassword("hash-2");
            edit.addRole("ROLE_B");
            edit.addRole("ROLE_C");
            db.mergeUsers(edit.copyUser(), db.findUserByName(instance, "alice"));
            // the copy takes no role away from the edit it was made from
            assertTrue(edit.getRoles().stream().allMatch(role -> role.getUser() == edit));
            context.getBean(EntityManagerFactory.class).getCache().evictAll();
            final GlsUser read = db.findUserByName(instance, "alice");
            assertEquals("hash-2", read.getPassword());
            assertEquals(Arrays.asList("ROLE_B", "ROLE_C"),
                    read.getRoles().stream().map(GlsUserRole::getRole).sorted().collect(Collectors.toList()));
            assertEquals(entities + 3, db.globalEntityCount());
        }
    }
}
