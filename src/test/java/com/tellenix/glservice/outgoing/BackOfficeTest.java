package com.tellenix.glservice.outgoing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.backoffice.BackOfficeStandIn;
import com.tellenix.glservice.TestIdentity;
import com.tellenix.glservice.endpoints.CmdlineHandlers;
import com.tellenix.glservice.entities.GlsClientBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsFeatureBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsHostIdBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.entities.GlsUsageBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.GlServiceException;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.sync.SyncController;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.glservice.operations.MXRightsId;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.glservice.types.UserRole;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.signer.RsaSigner;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The back-office jobs from the started server against the back-office stand-in, which refuses
 * everything: activation, sync and the offline exchange. The name of the back office's address
 * setting (the LFS URL) is hidden, so the test gives the stand-in's address the way StartedServer
 * gives the ports, through the server's configuration; the server's host id comes from
 * -override-hostid. No setting holds the publisher identity: it is stored with the instance, with a
 * metered feature and a client using it, through the server's own services. The command-line
 * handlers are called as an administrator on loopback, behind the REST API's admin check.
 */
class BackOfficeTest {

    @TempDir
    static Path db;

    static BackOfficeStandIn backOffice;

    static StartedServer server;

    static GlsClient client;

    /** The back office's address the server is given. */
    static volatile String backOfficeUrl;

    /** The server's configuration, answering the given address as the back office's. */
    public static class AtStandIn extends LocallyDeployedServiceConfigurationImpl {
        @Override
        public String getLfsUrl() {
            return backOfficeUrl;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        backOffice = BackOfficeStandIn.start(0);
        backOfficeUrl = backOffice.getUrl();
        server = StartedServer.start(db, builder -> builder.initializers(context -> context.addBeanFactoryPostProcessor(factory -> {
            final BeanDefinitionRegistry registry = (BeanDefinitionRegistry) factory;
            registry.removeBeanDefinition("serverConfiguration");
            registry.registerBeanDefinition("serverConfiguration", new RootBeanDefinition(AtStandIn.class));
        })), "-console", "-override-hostid", "S");
        final DbService dbService = server.bean(DbService.class);
        GlsServerInstance instance = instance();
        final RsaSigner serverKeys = new RsaSigner();
        serverKeys.generateKeys();
        final RsaSigner backOfficeKeys = new RsaSigner();
        backOfficeKeys.generateKeys();
        instance.join(new GlsIdentityDataEntity("demo-server", "demo",
                TestIdentity.publisherIdentity(serverKeys, backOfficeKeys, null), null));
        instance = dbService.saveServerInstance(instance);

        final GlsFeature metered = new GlsFeatureBuilderBeanImplementation().createBuilder("metered", "2.0")
                .withFeatureId("F-METERED").withSignedFeature(new byte[] {4, 5, 6})
                .withType(FeatureType.METERED).withFeatureCount(100).build();
        instance.join(metered);
        dbService.saveFeature(metered);
        client = new GlsClientBuilderBeanImplementation().createClientBuilder(new GlsHostIdBuilderBeanImplementation()
                .createHostId("A1B2C3D4E5F6", HostIdType.ETHERNET)).withHostName("host-1").build();
        ((GlsServerInstanceEntity) instance).join(client);
        client = dbService.persistClient(client);
        final GlsUsage usage = new GlsUsageBuilderBeanImplementation().newBuilder().withUseCount(30).build();
        ((GlsUsageEntity) usage).setUsageKind(GlsUsage.UsageKind.METERED_USAGE);
        dbService.saveClientUsage(usage, metered, client);
    }

    @AfterAll
    static void stop() {
        server.close();
        backOffice.close();
    }

    @Test
    void activationIsRefusedRecordedAndReported() throws Exception {
        final List<String> licences = licences();
        final long connected = instance().getCapabilityData().getLastBackOfficeConnection().getMilliseconds();

        final FlxException refusal = assertThrows(FlxException.class, () -> asAdmin(request ->
                handlers().activateRightsIds(request, List.of(new MXRightsId("ACT-1", 2)))));

        // the stand-in read the request: the server's host id and the rights it asked for
        final CapabilityRequestRecord asked = lastReceived(PropMessageType.CAPABILITY_REQUEST);
        assertEquals("S", asked.getTransactionId());
        assertEquals("ACT-1", asked.getActivationIds()[0].getId());
        assertEquals(2, asked.getActivationIds()[0].getCopies());
        // the refusal is reported with the back office's error, the connection recorded
        assertEquals(List.of("no licence for S"), refusal.getArguments()[0]);
        assertTrue(instance().getCapabilityData().getLastBackOfficeConnection().getMilliseconds() > connected);
        assertEquals(List.of("F-METERED:100"), licences);
        assertEquals(licences, licences());
    }

    @Test
    void anUnreachableOrFailingBackOfficeFailsTheActivation() throws Exception {
        final long connected = instance().getCapabilityData().getLastBackOfficeConnection().getMilliseconds();
        final String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        // no connection, then an HTTP error status (the server's own /ping takes no binary post)
        for (String url : List.of(closed, "http://127.0.0.1:" + server.port + "/ping")) {
            backOfficeUrl = url;
            try {
                assertThrows(GlServiceException.class, () -> asAdmin(request ->
                        handlers().activateRightsIds(request, List.of(new MXRightsId("ACT-3", 1)))));
            } finally {
                backOfficeUrl = backOffice.getUrl();
            }
        }
        assertEquals(connected, instance().getCapabilityData().getLastBackOfficeConnection().getMilliseconds());
    }

    @Test
    void syncSendsTheUsageAndKeepsItWhenRefused() {
        final String instanceId = instance().getServerInstanceId();
        final int before = backOffice.getReceived().size();
        final SyncController sync = server.bean(SyncController.class);
        sync.refreshInstance(instanceId);
        // the locally deployed server's throttle holds no sync back: the next sync sends it again
        final SyncThrottle throttle = server.bean(SyncThrottle.class);
        assertTrue(throttle.canSync(instanceId));
        assertFalse(throttle.isThrottled(instanceId));
        sync.refreshInstance(instanceId);

        final List<Record.PropertyMap> sent = backOffice.getReceived().subList(before, backOffice.getReceived().size());
        assertEquals(2, sent.size());
        for (Record.PropertyMap message : sent) {
            final ClientSync[] clients = new SyncMessageRecord(message).getClients();
            assertEquals(1, clients.length);
            assertEquals("host-1", clients[0].getClientName());
            assertEquals("metered", clients[0].getMeteredFeatures()[0].getName());
            assertEquals(30, clients[0].getMeteredFeatures()[0].getCount());
        }
        // refused: the last sync time stays and the usage is kept
        assertEquals(0L, instance().getLastSyncTime().getMilliseconds());
        assertEquals(List.of(30L), server.bean(DbService.class).findUsagesByClient(client).stream()
                .map(GlsUsage::getUseCount).collect(Collectors.toList()));
    }

    @Test
    void offlineRequestIsTheOnlineOneAndAnUnsignedResponseIsRefused() throws Exception {
        final List<String> licences = licences();
        assertThrows(FlxException.class, () -> asAdmin(request ->
                handlers().activateRightsIds(request, List.of(new MXRightsId("ACT-2", 1)))));
        final CapabilityRequestRecord online = lastReceived(PropMessageType.CAPABILITY_REQUEST);

        // the version 1.0 path is sent on to an instance path whose pieces are hidden: not found
        assertEquals(404, server.send(server.request("/fne/bin/offline-capability-request")).statusCode());
        // the offline request asks for what the refused online one asked for, under the server's names
        final byte[] offlineRequest = asAdmin(handlers()::offlineCapabilityRequest);
        final Record written = new Record();
        written.parseAll(offlineRequest);
        final CapabilityRequestRecord offline = new CapabilityRequestRecord(written.getProperties(0));
        assertEquals(online.getTransactionId(), offline.getTransactionId());
        assertEquals("demo-server", offline.getPropertyMap().getStringValue(PropName.IDENTITY_NAME));
        assertEquals("ACT-2", offline.getActivationIds()[0].getId());
        // the offline request holds the back-office lock; when no response comes, the release task gives it back
        final LicenseRequestorImpl requestor = AopTestUtils.getUltimateTargetObject(server.bean(LicenseRequestorImpl.class));
        final String instanceId = instance().getServerInstanceId();
        assertTrue(LicenseRequestorImpl.getLockStamps(requestor).containsKey(instanceId));
        LicenseRequestorImpl.getReleaseTasks(requestor).get(instanceId).run();
        assertFalse(LicenseRequestorImpl.getLockStamps(requestor).containsKey(instanceId));

        // a capability response signed by another key than the back office's is refused
        final RsaSigner other = new RsaSigner();
        other.generateKeys();
        final byte[] response = new CapabilityResponseRecord(other, 0).getBytes();
        final FlxException refusal = assertThrows(FlxException.class, () -> asAdmin(request -> {
            handlers().offlineCapabilityResponse(request, response);
            return null;
        }));
        // the signature refusal (its message key is hidden) names nothing, unlike an error or a wrong type
        assertNull(refusal.getArguments());
        assertEquals(licences, licences());
    }

    interface AdminCall<T> {
        T call(HttpServletRequest request) throws Exception;
    }

    /** Calls a command-line handler on loopback as an administrator of the server. */
    private static <T> T asAdmin(AdminCall<T> call) throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest();
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        SecurityHelper.attachDetails(request, instance(), Set.of(UserRole.ROLE_ADMIN.name()), "admin");
        try {
            return call.call(request);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private static CmdlineHandlers handlers() {
        return server.bean(CmdlineHandlers.class);
    }

    private static GlsServerInstance instance() {
        return server.bean(SingleInstanceConfig.class).getSingleInstance();
    }

    private static CapabilityRequestRecord lastReceived(PropMessageType type) {
        final List<Record.PropertyMap> received = backOffice.getReceived().stream()
                .filter(message -> message.isMessageType(type)).collect(Collectors.toList());
        return new CapabilityRequestRecord(received.get(received.size() - 1));
    }

    /** The server's features, each as its id and count. */
    private static List<String> licences() {
        return server.bean(DbService.class).getFeatures(instance()).stream()
                .map(feature -> feature.getFeatureId() + ":" + feature.getFeatureCount()).collect(Collectors.toList());
    }
}
