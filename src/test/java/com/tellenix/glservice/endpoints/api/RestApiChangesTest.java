package com.tellenix.glservice.endpoints.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.TestIdentity;
import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.RequestFeatureInfo;
import com.tellenix.glservice.endpoints.api.json.RestApiConfigInfo;
import com.tellenix.glservice.endpoints.api.json.RestApiPreviewResponse;
import com.tellenix.glservice.entities.GlsClientBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsHostIdBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ClientException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.ReservationStatus;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.DefaultCapabilityOutcome;
import com.tellenix.glservice.licensing.LicensingConfigurationSource$ConfigSource;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.glservice.operations.MXRightsId;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.ReservationEntryState;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.signer.RsaSigner;

import java.lang.reflect.Constructor;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.http.MockHttpOutputMessage;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The REST API's jobs that change the server's data and configuration, from the started server.
 * Over HTTP every endpoint behind a role answers 403 (no token can be presented, README), so each
 * job is also run behind that check: the test gives the request the role the endpoint's annotation
 * asks for and calls the controller as the dispatcher does, with the instance as the request
 * interceptor reads it. The instance holds what an accepted activation leaves (publisher identity,
 * ready, two features of five in its partition); the server's host id comes from -override-hostid.
 * The server runs with the profile {@code integration} too, which adds the events and database
 * error endpoints.
 */
class RestApiChangesTest {

    @TempDir
    static Path folder;

    static StartedServer server;

    static DbService db;

    static String instanceId;

    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        server = StartedServer.start(folder, builder -> builder.profiles("integration"), "-console",
                "-override-hostid", "X");
        db = server.bean(DbService.class);
        final GlsServerInstance single = server.bean(SingleInstanceConfig.class).getSingleInstance();
        instanceId = single.getServerInstanceId();
        final RsaSigner serverKeys = new RsaSigner();
        serverKeys.generateKeys();
        final RsaSigner backOffice = new RsaSigner();
        backOffice.generateKeys();
        ((GlsServerInstanceEntity) single).join(new GlsIdentityDataEntity(null, "demo",
                TestIdentity.publisherIdentity(serverKeys, backOffice, null), null));
        db.setServerReady(db.saveServerInstance(single), true);

        // the back office's features for this server, loaded as its capability response is
        TestIdentity.loadFeatures(server, instanceId, backOffice, feature("f1", "FID-1"), feature("f2", "FID-2"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @AfterEach
    void leaveTheCheck() {
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    private static Feature feature(String name, String id) {
        final Feature feature = new Feature(Feature.Type.IncrementType, name, "demo", "1.0", "permanent", 5);
        feature.setFeatureId(id);
        feature.setServerHostId(new HostId(HostIdType.STRING, "X"));
        return feature;
    }

    /** The instance as the request interceptor reads it for each request. */
    static GlsServerInstance instance() {
        return db.findServerInstance(instanceId);
    }

    /** The request passes the role check as one whose token grants the roles would. */
    private static void as(String... roles) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("user", null,
                AuthorityUtils.createAuthorityList(roles)));
        SecurityHelper.attachDetails(new MockHttpServletRequest(), instance(), Set.of(roles), "user");
    }

    /** A request the dispatcher is serving, for the request-scoped licensing request. */
    private static MockHttpServletRequest serving() {
        final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    private static HttpResponse<String> call(String method, String path, String type, String body) throws Exception {
        return server.send(server.request(path).header("Content-Type", type).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private static void assertStatus(int status, String method, String path, String type, String body) throws Exception {
        assertEquals(status, call(method, path, type, body).statusCode(), method + " " + path);
    }

    private static void assertForbidden(String method, String path, String body) throws Exception {
        assertStatus(403, method, path, "application/json", body);
    }

    private static <T extends Throwable> T refused(Class<T> type, Callable<?> job) {
        return assertThrows(type, job::call);
    }

    private static GlsHostid host(String id) {
        return new GlsHostIdBuilderBeanImplementation().createHostId(id, HostIdType.STRING);
    }

    /**
     * A reservation group as the JSON reader makes it from a body of the API's form; the host id's
     * field names are hidden, so the reader can't fill it and it is set as the reader would.
     */
    private static GlsReservationGroup group(String name, String hostId, String feature, int count) throws Exception {
        final GlsReservationGroup group = server.bean(ObjectMapper.class).readValue("{\"name\":\"" + name
                + "\",\"reservations\":[{\"reservationEntries\":[{\"featureName\":\"" + feature
                + "\",\"featureVersion\":\"1.0\",\"featureCount\":" + count + "}]}]}", GlsReservationGroup.class);
        group.getReservations().get(0).setHostId(host(hostId));
        return group;
    }

    @Test
    void reservationsAreMadeReadChangedAndDeleted() throws Exception {
        final String groups = "/api/1.0/instances/" + instanceId + "/reservationgroups";
        assertForbidden("POST", groups, "{\"name\":\"lab\"}");
        assertForbidden("GET", groups, null);
        assertForbidden("DELETE", groups + "/1", null);
        assertForbidden("PUT", groups + "/1/reservations/1/entries/1/state", "\"DISABLED\"");

        as("ROLE_RESERVATIONS", "ROLE_READ");
        final RestApiReservationGroups api = server.bean(RestApiReservationGroups.class);
        final RestApiReservationEntries entries = server.bean(RestApiReservationEntries.class);
        final ReservationService reservations = server.bean(ReservationService.class);
        final ResponseEntity<?> made = api.newReservations(new MockHttpServletRequest(), instance(), instanceId,
                group("lab", "dev1", "f1", 3));
        assertEquals(HttpStatus.CREATED, made.getStatusCode());
        final long gid = reservations.findGroupByName(instance(), "lab").getId();
        assertTrue(JSON.readTree(JSON.writeValueAsString(api.reservations(new MockHttpServletRequest(), instance(),
                instanceId).getBody())).toString().contains("\"name\":\"lab\""));

        // three of f1's five are reserved: three more for another host are refused, as the report says
        final ErrorCodeException over = refused(ErrorCodeException.class, () -> api.newReservations(
                new MockHttpServletRequest(), instance(), instanceId, group("big", "dev3", "f1", 3)));
        assertEquals(ErrorCode.SERVER_BAD_REQUEST, over.getErrorCode());
        assertNull(reservations.findGroupByName(instance(), "big"));

        // a second host in the group, an entry added to the first, disabled and enabled again, then deleted
        final GlsReservation second = group("x", "dev2", "f2", 2).getReservations().get(0);
        assertEquals(HttpStatus.CREATED, api.appendSingleReservation(new MockHttpServletRequest(), null, instance(),
                instanceId, gid, second).getStatusCode());
        final long rid = reservations.findReservation(instance(), host("dev1")).getId();
        assertEquals(ReservationStatus.SUCCESS, entries.appendReservationEntry(new MockHttpServletRequest(), instance(),
                instanceId, gid, rid, List.of(group("x", "dev1", "f2", 1).getReservations().get(0)
                        .getReservationEntries().get(0))).getBody().getStatus());
        final GlsReservationEntry entry = reservations.findReservation(instance(), host("dev1")).getReservationEntries()
                .stream().filter(e -> e.getFeatureName().equals("f2")).findFirst().orElseThrow();
        assertEquals(1L, entries.singleReservationEntry(new MockHttpServletRequest(), instance(), instanceId, gid, rid,
                entry.getId()).getBody().getFeatureCount());
        entries.changeSingleReservationEntryState(new MockHttpServletRequest(), null, instance(), instanceId, gid, rid,
                entry.getId(), ReservationEntryState.DISABLED);
        assertEquals(ReservationEntryState.DISABLED, reservations.findEntryById(instance(), entry.getId()).getState());
        refused(ApiException.class, () -> entries.changeSingleReservationEntryState(new MockHttpServletRequest(), null,
                instance(), instanceId, gid, rid, entry.getId(), ReservationEntryState.UNASSIGNED));
        entries.changeSingleReservationEntryState(new MockHttpServletRequest(), null, instance(), instanceId, gid, rid,
                entry.getId(), ReservationEntryState.ENABLED);
        assertEquals(ReservationEntryState.ENABLED, reservations.findEntryById(instance(), entry.getId()).getState());
        entries.deleteSingleReservationEntry(new MockHttpServletRequest(), null, instance(), instanceId, gid, rid,
                entry.getId());
        refused(ResourceNotFoundException.class, () -> entries.singleReservationEntry(new MockHttpServletRequest(),
                instance(), instanceId, gid, rid, entry.getId()));

        // the group deleted, its counts are free again; then every group is deleted
        api.deleteReservationGroup(new MockHttpServletRequest(), instance(), instanceId, gid);
        refused(ResourceNotFoundException.class, () -> api.reservationGroup(new MockHttpServletRequest(), null,
                instance(), instanceId, gid));
        api.newReservations(new MockHttpServletRequest(), instance(), instanceId, group("big", "dev3", "f1", 3));
        api.deleteAllReservations(new MockHttpServletRequest(), instance(), instanceId);
        assertTrue(reservations.findGroups(instance()).isEmpty());
    }

    private static List<String> values(List<RestApiConfigInfo> infos, String id) {
        return infos.stream().filter(i -> id.equals(i.getId())).findFirst().orElseThrow().getValues();
    }

    /**
     * The items' names are hidden: the one name a request can give, the empty one, names the last
     * item added under it. An item the service doesn't know is refused; an item's validator refuses
     * a value it doesn't take (an item added as a configuration source adds one, with the licensing
     * configuration's validator of values that may not be negative).
     */
    @Test
    void configurationIsReadChangedAndValidated() throws Exception {
        for (String path : new String[] {"/api/1.0/configuration", "/api/1.0/instances/" + instanceId + "/configuration"}) {
            assertForbidden("PUT", path, "{\"\":\"true\"}");
        }
        final Constructor<?> unsigned = Class.forName("com.tellenix.glservice.licensing.UnsignedValidator")
                .getDeclaredConstructor(LicensingConfigurationSource$ConfigSource.class);
        unsigned.setAccessible(true);
        ConfigService.addGroup("resttest").addUnsigned("resttest.limit")
                .setValidator((ConfigService.Validator<?>) unsigned.newInstance(new LicensingConfigurationSource$ConfigSource()));

        as("ROLE_READ", "ROLE_OPERATOR", "ROLE_ADMIN");
        final RestApiConfiguration api = server.bean(RestApiConfiguration.class);
        // the metadata leaves out the groups under the one group id it skips (hidden: the empty one)
        assertTrue(api.metadata(new MockHttpServletRequest()).stream().anyMatch(g -> "resttest".equals(g.getId())
                && g.getItems().get(0).getId().equals("resttest.limit")));
        assertEquals(List.of("true"), values(api.set(new MockHttpServletRequest(), Map.of("", true)), ""));
        assertEquals(List.of("true"), values(api.get(new MockHttpServletRequest()), ""));
        assertEquals(List.of("false"), values(api.setInstance(new MockHttpServletRequest(), Map.of("", false),
                instance(), instanceId), ""));
        assertEquals(List.of("false"), values(api.getInstance(new MockHttpServletRequest(), instance(), instanceId), ""));

        assertEquals("flxErr.config.unknownItem", refused(FlxException.class, () -> api.set(new MockHttpServletRequest(),
                Map.of("no.such.item", "1"))).getKey());
        assertEquals(Errors.TOLERANT_BAD_VALUE, refused(FlxException.class, () -> api.set(new MockHttpServletRequest(),
                Map.of("resttest.limit", -1))).getKey());
        assertTrue(values(api.get(new MockHttpServletRequest()), "resttest.limit").isEmpty());
        assertEquals(List.of("4"), values(api.set(new MockHttpServletRequest(), Map.of("resttest.limit", 4)),
                "resttest.limit"));
    }

    /** The grammar is hidden: an uploaded script is kept and returned, and the default model stays. */
    @Test
    void rulesAreKeptReturnedAndDeleted() throws Exception {
        final String rules = "/api/1.0/instances/" + instanceId + "/rules";
        assertForbidden("GET", rules, null);
        assertStatus(403, "POST", rules, "text/plain", "model \"m\" { }");
        assertForbidden("DELETE", rules, null);

        as("ROLE_READ", "ROLE_ADMIN");
        final RestApiRules api = server.bean(RestApiRules.class);
        assertEquals(HttpStatus.NO_CONTENT, api.getRulesScript(new MockHttpServletRequest(), instance(), instanceId)
                .getStatusCode());
        api.addRulesScript(new MockHttpServletRequest(), "model \"m\" { }", instance(), instanceId);
        assertEquals("model \"m\" { }", api.getRulesScript(new MockHttpServletRequest(), instance(), instanceId).getBody());
        api.deleteRulesScript(new MockHttpServletRequest(), instance(), instanceId);
        assertEquals(HttpStatus.NO_CONTENT, api.getRulesScript(new MockHttpServletRequest(), instance(), instanceId)
                .getStatusCode());
    }

    /**
     * The global revocation needs a role, as the instance's does: its parameters' names are hidden, so
     * it renews the global token key. The instance's key is made with a hidden algorithm, so the
     * instance has none to renew.
     */
    @Test
    void revokeRenewsTheGlobalTokenKey() throws Exception {
        final Object before = db.getGlobalTokenSecretKey();
        assertForbidden("PUT", "/api/1.0/revoke", null);
        assertEquals(before, db.getGlobalTokenSecretKey());
        assertForbidden("PUT", "/api/1.0/instances/" + instanceId + "/revoke", null);

        as("ROLE_ADMIN");
        server.bean(RestApiRevoke.class).revokeAll(new MockHttpServletRequest());
        assertNotEquals(before, db.getGlobalTokenSecretKey());
        server.bean(RestApiRevoke.class).revokeInstance(new MockHttpServletRequest(), instance(), instanceId);
        assertNull(instance().getTokenSecretKey());
    }

    /** The integration endpoints answer without a role; the event and error names are hidden, so none is chosen. */
    @Test
    void integrationEndpoints() throws Exception {
        final HttpResponse<String> logged = call("POST", "/api/1.0/integration/logmessage", "application/json",
                "{\"client\":\"started\"}");
        assertEquals(200, logged.statusCode());
        assertEquals(Map.of("client", "started"), JSON.readValue(logged.body(), Map.class));
        for (String path : new String[] {"/api/1.0/instances/" + instanceId + "/events/counts", "/api/1.0/dberror/deadlock"}) {
            final HttpResponse<String> answer = call("POST", path, "application/json", null);
            assertEquals(200, answer.statusCode(), path);
            assertEquals("", answer.body(), path);
        }
    }

    /**
     * Over HTTP the host id of a preview or access request can't be read (its field names are hidden).
     * Behind the role check a preview ends at the anchoring check, which the trusted-storage stand-in
     * keeps broken; behind that check it is served as the dispatcher serves it and takes nothing. An
     * access request's borrow interval is refused (the duration pattern is hidden).
     */
    @Test
    void previewAndAccessRequests() throws Exception {
        final String body = "{\"hostId\":{\"type\":\"ETHERNET\",\"value\":\"0A0000000001\"},\"borrow-interval\":\"1w\"}";
        for (String endpoint : new String[] {"preview_request", "access_request", "signed_access_request"}) {
            assertStatus(400, "POST", "/api/1.0/instances/" + instanceId + "/" + endpoint, "application/json", body);
        }

        as("ROLE_CAPABILITY");
        final HostId hostId = HostId.newInstance(HostIdType.ETHERNET, "0A0000000001");
        final List<RequestFeatureInfo> features = List.of(new RequestFeatureInfo("f2", "1.0", 2));
        serving();
        final ClientException broken = refused(ClientException.class, () -> server.bean(RestApiPreview.class)
                .handlePreviewRequest(new PreviewRequest(hostId, features, null, null), instance(), instanceId));
        assertEquals(ErrorCode.TS_ANCHOR_BREAK, broken.getErrorCode());
        final RestApiAccess access = server.bean(RestApiAccess.class);
        refused(IllegalArgumentException.class, () -> access.handleRequest(serving(),
                new AccessRequest(hostId, false, "1w", false, features, null, null), instance(), instanceId));

        // behind the anchoring check
        serving();
        final GlsRequest session = server.context.getBean("glsrequest", GlsRequest.class);
        session.applyPreviewRequest(instance(), new PreviewRequest(hostId, features, Map.of("site", "lab"), null));
        assertEquals(Map.of("site", "lab"), session.getAttributes());
        final DefaultCapabilityOutcome outcome = new DefaultCapabilityOutcome();
        server.context.getBean("capaacquire", CapabilityRequestProcessor.class).dispatch(outcome);
        session.getCapabilityResponse().setStatusList(outcome.getStatusList());
        session.getCapabilityResponse().setPreviewResponse(true);
        assertEquals(hostId, new RestApiPreviewResponse(session.getCapabilityResponse()).getRequestHostId());
        final PartitioningService partitions = server.bean(PartitioningService.class);
        assertEquals(0L, partitions.findFeatureSlices(partitions.getPartitions(instance(), List.of("p1"))).stream()
                .mapToLong(GlsFeatureSlice::getUsed).sum());
    }

    /**
     * The back office's address is unset in this copy (its setting's name is hidden), so an activation
     * is refused before anything is sent; a capability response not signed with the back office's key
     * is refused; the client expiry runs.
     */
    @Test
    void fulfillment() throws Exception {
        final String at = "/api/1.0/instances/" + instanceId;
        assertForbidden("POST", at + "/activation_request", "[{\"id\":\"ACT-1\",\"copies\":1}]");
        assertStatus(403, "POST", at + "/capability_response", "application/octet-stream", "x");
        assertForbidden("POST", at + "/client_expiry", null);

        as("ROLE_ADMIN");
        final RestApiFulfillment api = server.bean(RestApiFulfillment.class);
        assertEquals("glsErr.noBackOfficeUrl", refused(FlxException.class, () -> api.sendRequestWithRights(
                new MockHttpServletRequest(), List.of(new MXRightsId("ACT-1", 1)), instance(), instanceId)).getKey());

        final RsaSigner other = new RsaSigner();
        other.generateKeys();
        final CapabilityResponseRecord forged = new CapabilityResponseRecord(other, 0);
        forged.addFeature(feature("f9", "FID-9"));
        final MockHttpServletRequest response = serving();
        response.setContent(forged.getBytes());
        refused(FlxException.class, () -> api.offlineResponse(response, instance(), instanceId));
        assertTrue(db.findFeatures(instance(), "f9", "1.0").isEmpty());

        api.performClientExpiry(new MockHttpServletRequest(), instance(), instanceId);
    }

    /** The checkout script is compiled before it is kept; one that doesn't compile is refused. */
    @Test
    void checkoutScriptIsSetAndDeleted() throws Exception {
        final String script = "/api/1.0/instances/" + instanceId + "/scripts/checkout";
        assertStatus(403, "PUT", script, "text/plain", "true");
        assertForbidden("DELETE", script, null);

        as("ROLE_PRODUCER", "ROLE_SECURITY_REQUIRED");
        final RestApiIdentityData api = server.bean(RestApiIdentityData.class);
        api.updateCheckoutScript(new MockHttpServletRequest(), "true", instance(), instanceId);
        assertEquals("true", instance().getIdentity().getCheckoutScript());
        refused(FlxException.class, () -> {
            api.updateCheckoutScript(new MockHttpServletRequest(), "this is ((( not", instance(), instanceId);
            return null;
        });
        assertEquals("true", instance().getIdentity().getCheckoutScript());
        api.deleteCheckoutScript(new MockHttpServletRequest(), instance(), instanceId);
        assertNull(instance().getIdentity().getCheckoutScript());
    }

    /** A reply written as the dispatcher writes it, through the server's JSON converter. */
    private static String json(Object body) throws Exception {
        final MockHttpOutputMessage out = new MockHttpOutputMessage();
        server.bean(MappingJackson2HttpMessageConverter.class).write(body, MediaType.APPLICATION_JSON, out);
        return out.getBodyAsString();
    }

    /**
     * The read views answer behind the role check: the binding with its absent break policy taken
     * as a hard one, a feature and the partitions with each slice written once, no feature over its
     * counts, the clients changed since the last sync, the H2 reports, and the other reports.
     */
    @Test
    void readViews() throws Exception {
        assertForbidden("GET", "/api/1.0/binding", null);
        assertForbidden("GET", "/api/1.0/reports/h2/sessions", null);

        as("ROLE_READ", "ROLE_GLOBALREAD", "ROLE_ADMIN");
        final MockHttpServletRequest get = new MockHttpServletRequest();
        assertTrue(JSON.readTree(json(server.bean(RestApiBindingInfo.class).showBinding(get))).isObject());
        final long f1 = db.findFeatures(instance(), "f1", "1.0").get(0).getId();
        final JsonNode feature = JSON.readTree(json(server.bean(RestApiFeatures.class).feature(get, null, instance(),
                instanceId, f1)));
        assertEquals("f1", feature.get("featureName").asText());
        assertEquals(1, feature.get("slices").size());
        assertEquals("p1", feature.get("slices").get(0).get("partitionName").asText());

        final RestApiPartitions partitions = server.bean(RestApiPartitions.class);
        final long p1 = server.bean(PartitioningService.class).getPartitions(instance(), List.of("p1")).get(0).getId();
        final JsonNode partition = JSON.readTree(json(partitions.partition(get, null, instance(), instanceId, p1).getBody()));
        assertEquals(2, partition.get("activeFeatureSlices").size());
        assertTrue(JSON.readTree(json(partitions.partitions(get, null, instance(), instanceId).getBody())).toString()
                .contains(partition.get("activeFeatureSlices").toString()));
        assertEquals("[]", JSON.readTree(json(server.bean(RestApiOverages.class).overageFeatures(get, null, instance(),
                instanceId).getBody())).toString());

        // a client stored since the last sync is counted
        final RestApiReports reports = server.bean(RestApiReports.class);
        final long before = reports.instanceClientSyncCounts(get, instance(), instanceId).getCount();
        final GlsClient client = new GlsClientBuilderBeanImplementation().createClientBuilder(host("reader")).build();
        ((GlsServerInstanceEntity) instance()).join(client);
        final GlsClient stored = db.persistClient(client);
        assertEquals(before + 1, reports.instanceClientSyncCounts(get, instance(), instanceId).getCount());
        // the configuration test's item (hidden name) can't be changed while the instance has clients
        db.deleteClient(stored);

        assertEquals("[]", json(reports.inDoubt()).replaceAll("\\s", ""));
        assertTrue(JSON.readTree(json(reports.sessions())).get(0).get("id").asInt() > 0);
        assertTrue(json(reports.instanceFeatureUsageCounts(get, instance(), instanceId)).contains("f2"));
        for (Callable<?> view : List.<Callable<?>>of(() -> reports.instanceEntityCounts(get, instance(), instanceId),
                () -> reports.clientActivityCounts(get, instance(), instanceId), () -> reports.clientActivityCounts(get),
                () -> reports.nextSync(get), () -> reports.nextClientExpiry(get), () -> reports.globalEntityCounts(get),
                () -> reports.instanceClientExpiredCounts(get, instance(), instanceId),
                () -> server.bean(RestApiBuiltinUser.class).users(get, instance(), instanceId).getBody(),
                () -> server.bean(RestApiHostids.class).hostids(get))) {
            assertTrue(json(view.call()).length() > 1);
        }
    }

    /**
     * The response-signing key is answered once the REST licensing keys are stored. The import that
     * would store them names its key algorithm with a hidden value: it is refused as an unknown one.
     */
    @Test
    void restLicensingKeys() throws Exception {
        assertForbidden("GET", "/api/1.0/instances/" + instanceId + "/rest_licensing_keys", null);

        as("ROLE_READ", "ROLE_ADMIN", "ROLE_SECURITY_REQUIRED");
        final RestApiImportKey api = server.bean(RestApiImportKey.class);
        assertEquals(Errors.NO_SIGNER, refused(FlxException.class, () -> api.getResponseValidationKey(
                new MockHttpServletRequest(), instance(), instanceId)).getKey());
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair access = generator.generateKeyPair();
        refused(ApiException.class, () -> api.processRestLicensingKeys(new MockHttpServletRequest(),
                access.getPublic().getEncoded(), instance(), instanceId));

        final KeyPair signing = generator.generateKeyPair();
        db.setAccessKeys(instance(), access.getPublic(), signing.getPublic(), signing.getPrivate());
        assertArrayEquals(signing.getPublic().getEncoded(), api.getResponseValidationKey(new MockHttpServletRequest(),
                instance(), instanceId).getPublicKey());
    }
}
