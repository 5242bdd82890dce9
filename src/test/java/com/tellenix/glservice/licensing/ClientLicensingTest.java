package com.tellenix.glservice.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.TestIdentity;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.ErrorRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.signer.HmacSigner;
import com.tellenix.lm.signer.RsaSigner;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Client devices license from the started server. Over HTTP a capability request ends at the
 * server's refusals: the instance isn't ready, then the trusted-storage stand-in breaks the
 * anchoring. Behind that check the tests store what an accepted activation leaves (the publisher
 * identity with the server's keys, the ready instance, its features in a partition) through the
 * server's own services, and run a request as the dispatcher does once anchoring is intact.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientLicensingTest {

    @TempDir
    static Path folder;

    static StartedServer server;

    static DbService db;

    static RsaSigner serverKeys;

    static HmacSigner clientKeys;

    @BeforeAll
    static void start() throws Exception {
        // the server's host id from the command line: the machine's native ones can't be collected
        server = StartedServer.start(folder, "-console", "-override-hostid", "X");
        db = server.bean(DbService.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** The single instance as an accepted activation leaves it: identity, ready, features. */
    static GlsServerInstance activated() throws Exception {
        final GlsServerInstance current = server.bean(SingleInstanceConfig.class).getSingleInstance();
        if (current.getIdentity() != null) {
            return current;
        }
        serverKeys = new RsaSigner();
        serverKeys.generateKeys();
        clientKeys = new HmacSigner();
        clientKeys.generateKeys();
        final RsaSigner backOffice = new RsaSigner();
        backOffice.generateKeys();
        ((GlsServerInstanceEntity) current).join(new GlsIdentityDataEntity(null, "demo",
                TestIdentity.publisherIdentity(serverKeys, backOffice, clientKeys), null));
        final GlsServerInstance ready = db.setServerReady(db.saveServerInstance(current), true);

        // the back office's features, loaded as its capability response is
        TestIdentity.loadFeatures(server, ready.getServerInstanceId(), backOffice,
                feature("f1", "FID-1", 5), feature("f2", "FID-2", 5), metered("f3", "FID-3", 5));
        return db.findServerInstance(ready.getServerInstanceId());
    }

    private static Feature feature(String name, String id, long count) {
        final Feature feature = new Feature(Feature.Type.IncrementType, name, "demo", "1.0", "permanent", count);
        feature.setFeatureId(id);
        return feature;
    }

    /** A metered feature whose use may be undone within an hour. */
    private static Feature metered(String name, String id, long count) {
        final Feature feature = feature(name, id, count);
        feature.setMetered(true);
        feature.setUndoInterval(3600);
        return feature;
    }

    /** A client's capability request, signed with the publisher's client key where there is one. */
    private static CapabilityRequestRecord request(String hostId, FeatureInfo... features) {
        final CapabilityRequestRecord request = new CapabilityRequestRecord(clientKeys, "tx-" + hostId, 0L);
        request.setSourceId(hostId);
        request.setSourceIdType(HostIdType.ETHERNET);
        request.setDesiredFeatures(features);
        return request;
    }

    private static HttpResponse<byte[]> post(String path, byte[] body) throws Exception {
        return server.sendForBytes(server.request(path).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private static ErrorRecord error(HttpResponse<byte[]> response) throws Exception {
        assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").orElse(null));
        final Record record = new Record();
        record.parseAll(response.body());
        assertTrue(record.getProperties(0).isMessageType(PropMessageType.ERROR));
        return new ErrorRecord(record.getProperties(0));
    }

    /**
     * Runs a request as the dispatcher does once the anchoring is intact: the request session
     * reads it as the endpoint does, the acquire or undo processor serves it, and the response is
     * signed; the signature is checked with the server's public key.
     */
    private static CapabilityResponseRecord serve(GlsServerInstance instance, CapabilityRequestRecord request)
            throws Exception {
        final MockHttpServletRequest http = new MockHttpServletRequest("POST", "/request");
        http.setContent(request.getBytes());
        final ServletRequestAttributes attributes = new ServletRequestAttributes(http);
        RequestContextHolder.setRequestAttributes(attributes);
        try {
            final GlsRequest session = server.context.getBean("glsrequest", GlsRequest.class);
            session.asCapabilityRequest(http, db.findServerInstance(instance.getServerInstanceId()), false);
            final RequestOperation operation = request.getRequestOperation();
            final DefaultCapabilityOutcome outcome = new DefaultCapabilityOutcome();
            server.context.getBean(operation == RequestOperation.UNDO ? "capaundo" : "capaacquire",
                    CapabilityRequestProcessor.class).dispatch(outcome);
            if (operation != RequestOperation.REQUEST && operation != RequestOperation.PREVIEW) {
                outcome.commit();
            }
            session.getCapabilityResponse().setStatusList(outcome.getStatusList());
            final Record record = new Record();
            record.parseAll(session.getCapabilityResponse().getBytes());
            final CapabilityResponseRecord response = new CapabilityResponseRecord(record.getProperties(0));
            final RsaSigner verifier = new RsaSigner();
            verifier.setPublicKey(serverKeys.getPublicKey());
            assertTrue(record.areSignaturesValid(verifier, response.getSignatureSource()));
            return response;
        } finally {
            attributes.requestCompleted();
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /** Granted counts by feature name. */
    private static Map<String, Long> granted(CapabilityResponseRecord response) {
        final Map<String, Long> counts = new HashMap<>();
        Arrays.stream(response.getFeatures()).forEach(f -> counts.merge(f.getName(), f.getLongCount(), Long::sum));
        return counts;
    }

    @Test
    @Order(1)
    void requestFromTheStartIsRefusedAtTheAnchorCheck() throws Exception {
        final byte[] body = request("A1B2C3D4E5F6", new FeatureInfo("f1", "1.0", 1)).getBytes();
        // the new instance waits for its activation
        final HttpResponse<byte[]> notReady = post("/request", body);
        assertEquals(503, notReady.statusCode());
        error(notReady);

        activated();
        final HttpResponse<byte[]> refused = post("/fne/bin/capability", body);
        assertEquals(400, refused.statusCode());
        assertEquals("ErrorCode.TS_ANCHOR_BREAK", error(refused).getError());
    }

    @Test
    void damagedRequestAndUnknownInstanceAreRefused() throws Exception {
        activated();
        final byte[] body = request("A1B2C3D4E5F6", new FeatureInfo("f1", "1.0", 1)).getBytes();
        // a byte of the signature changed: the frame's checksum no longer holds
        body[body.length - 2] ^= 1;
        final HttpResponse<byte[]> damaged = post("/request", body);
        assertEquals(400, damaged.statusCode());
        assertEquals("ErrorCode.DATA_CORRUPTED", error(damaged).getError());

        final HttpResponse<byte[]> unknown = post("/instances/no-such-instance/request",
                request("A1B2C3D4E5F6").getBytes());
        assertEquals(404, unknown.statusCode());
        error(unknown);
    }

    @Test
    void grantsSignedCountsUntilNoneAreLeft() throws Exception {
        final GlsServerInstance instance = activated();
        final CapabilityResponseRecord first = serve(instance, request("0A0000000001", new FeatureInfo("f1", "1.0", 3)));
        assertEquals(Map.of("f1", 3L), granted(first));
        assertEquals(3, used(instance, "f1"));

        // two are left: a second client asking for three is denied them
        final CapabilityResponseRecord second = serve(instance, request("0A0000000002", new FeatureInfo("f1", "1.0", 3)));
        assertTrue(granted(second).isEmpty());
        assertTrue(second.getStatusList().contains(PropStatusCode.FEATURE_COUNT_INSUFFICIENT));
        assertEquals(3, used(instance, "f1"));
    }

    @Test
    void returnedAndExpiredCountsComeBack() throws Exception {
        final GlsServerInstance instance = activated();
        serve(instance, request("0B0000000001", new FeatureInfo("f2", "1.0", 2)));
        assertEquals(2, used(instance, "f2"));
        // the client's next request asks for none: it holds none
        final CapabilityResponseRecord returned = serve(instance, request("0B0000000001"));
        assertTrue(granted(returned).isEmpty());
        assertEquals(0, used(instance, "f2"));

        // a client that borrows for two seconds is expired by the expiry task once they are over
        final CapabilityRequestRecord borrow = request("0B0000000002", new FeatureInfo("f2", "1.0", 2));
        borrow.setBorrowInterval(2);
        borrow.setBorrowGranularity(ExpirationUnits.SECOND);
        assertEquals(Map.of("f2", 2L), granted(serve(instance, borrow)));
        final ClientExpiryTimerTask expiry = server.bean(ClientExpiryTimerTask.class);
        expiry.tick();
        assertEquals(2, used(instance, "f2"));
        Thread.sleep(2200);
        expiry.tick();
        assertEquals(0, used(instance, "f2"));
    }

    @Test
    void undoGivesBackTheCountsOfTheRequestItNames() throws Exception {
        final GlsServerInstance instance = activated();
        // the client names its request with a correlation id, and its undo names the same
        final CapabilityRequestRecord take = request("0E0000000001", new FeatureInfo("f3", "1.0", 2));
        take.setCorrelationId("order-1");
        assertEquals(Map.of("f3", 2L), granted(serve(instance, take)));
        assertEquals(2, used(instance, "f3"));
        final CapabilityRequestRecord undo = request("0E0000000001");
        undo.setRequestOperation(RequestOperation.UNDO);
        undo.setCorrelationId("order-1");
        serve(instance, undo);
        assertEquals(0, used(instance, "f3"));
        // a request without features still answers after the undo
        assertTrue(granted(serve(instance, request("0E0000000002"))).isEmpty());
    }

    @Test
    void checkoutFilterTakesOnlyFeaturesWhoseSelectorsMatch() throws Exception {
        final GlsServerInstance instance = activated();
        // the features carry no selectors: a request that names selectors matches none of them
        final Dictionary selectors = new Dictionary();
        selectors.setStringValue("site", "lab");
        final CapabilityRequestRecord selecting = request("0C0000000001", new FeatureInfo("f2", "1.0", 1));
        selecting.setFeatureSelectorDictionary(selectors);
        final CapabilityResponseRecord filtered = serve(instance, selecting);
        assertTrue(granted(filtered).isEmpty());
        assertTrue(filtered.getStatusList().contains(PropStatusCode.FEATURE_COUNT_INSUFFICIENT));
        assertEquals(Map.of("f2", 1L), granted(serve(instance, request("0C0000000002", new FeatureInfo("f2", "1.0", 1)))));
        assertEquals(1, used(instance, "f2"));
        serve(instance, request("0C0000000002"));
    }

    @Test
    void hostMatchingRulesChooseWhoIsServed() throws Exception {
        final GlsServerInstance instance = activated();
        final RulesCache rules = server.bean(RulesCache.class);
        // the rules a script compiles to: the host "kiosk" is denied, every other host allowed
        final String compiled = "{\"modelName\":\"hosts\",\"onRules\":["
                + "{\"matcher\":{\"@class\":\"com.tellenix.glservice.HostNameMatcherClause\",\"params\":[\"kiosk\"]},"
                + "\"action\":\"DENY\"},"
                + "{\"matcher\":{\"@class\":\"com.tellenix.glservice.AnyMatcher\"},\"action\":\"ALLOW\"}]}";
        db.saveRules(server.bean(GlsRulesBuilder.class).build(instance, null, compiled.getBytes(StandardCharsets.UTF_8)));
        rules.rebuild(instance);
        try {
            final CapabilityRequestRecord kiosk = request("0D0000000001", new FeatureInfo("f2", "1.0", 1));
            kiosk.setHostName("kiosk");
            assertTrue(granted(serve(instance, kiosk)).isEmpty());
            final CapabilityRequestRecord desk = request("0D0000000002", new FeatureInfo("f2", "1.0", 1));
            desk.setHostName("desk");
            assertEquals(Map.of("f2", 1L), granted(serve(instance, desk)));
        } finally {
            rules.installDefaultModelAfterDeletingRules(instance);
            serve(instance, request("0D0000000002"));
        }
    }

    /** The count the instance's slices of a feature have given out. */
    private static long used(GlsServerInstance instance, String feature) {
        final PartitioningService partitions = server.bean(PartitioningService.class);
        return partitions.findFeatureSlices(partitions.getPartitions(instance, List.of("p1"))).stream()
                .filter(slice -> slice.getFeatureName().equals(feature)).mapToLong(GlsFeatureSlice::getUsed).sum();
    }
}
