package com.tellenix.glservice.endpoints.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.glservice.types.UserRole;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The REST API of the started server, called over HTTP on loopback as a client calls it. The token,
 * cookie and passkey headers and the instance path variable have hidden names, so every request
 * comes without a token and without its instance (README "Limited by hidden values").
 */
class RestApiTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path db;

    static StartedServer server;

    static String instance;

    static GlsUser alice;

    @BeforeAll
    static void start() throws Exception {
        server = StartedServer.start(db, "-console");
        // a built-in user stored as the users endpoint stores one: with its instance, password hashed
        final DbService dbService = server.bean(DbService.class);
        final GlsServerInstance single = server.bean(SingleInstanceConfig.class).getSingleInstance();
        final GlsUserEntity user = new GlsUserEntity();
        user.setUser("alice");
        user.setPassword(new BCryptPasswordEncoder().encode("Secret#123"));
        user.addRole(UserRole.ROLE_ADMIN.name());
        single.addUser(user);
        dbService.saveServerInstance(single);
        instance = single.getServerInstanceId();
        alice = dbService.findUserByName(single, "alice");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return server.send(server.request(path).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private static void assertRefused(int status, HttpResponse<String> response) throws Exception {
        assertEquals(status, response.statusCode(), response.uri().toString());
        if (!"HEAD".equals(response.request().method())) {
            // the error controller's body: a 404 names the method (its message is hidden), others the status
            final JsonNode body = JSON.readTree(response.body());
            assertTrue(status == 404 ? body.get("arguments").get(0).asText().equals(response.request().method())
                    : body.get("key").asText().startsWith(Integer.toString(status)), response.body());
        }
    }

    private static HttpResponse<String> authorize(String endpoint, String user, String password) throws Exception {
        return call("POST", "/api/1.0/instances/" + instance + "/" + endpoint,
                "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}");
    }

    /**
     * Without its instance the user is looked up as a global user, which the server doesn't keep: the
     * right password is refused as a wrong one (401); the fourth try of a name is throttled (429).
     */
    @Test
    void authorizeRefusesAndThrottles() throws Exception {
        assertRefused(401, authorize("authorize", "alice", "Secret#123"));
        assertRefused(401, authorize("authorize.token", "alice", "wrong"));
        assertRefused(401, authorize("authorize", "alice", "wrong"));
        assertRefused(429, authorize("authorize", "alice", "Secret#123"));
        assertRefused(401, authorize("authorize", "bob", "Secret#123"));
    }

    /** A request's roles come with its token alone; the user endpoints refuse the caller without one. */
    @Test
    void usersRefusedWithoutARole() throws Exception {
        final String users = "/api/1.0/instances/" + instance + "/users";
        final String edit = "{\"user\":\"alice\",\"password\":\"Other#4567\",\"roles\":[\"ROLE_READ\"]}";
        assertRefused(403, call("GET", users, null));
        assertRefused(403, call("HEAD", users, null));
        assertRefused(403, call("POST", users, edit.replace("alice", "carol")));
        assertRefused(403, call("GET", users + "/" + alice.getId(), null));
        assertRefused(403, call("DELETE", users + "/" + alice.getId(), null));
        // a caller without the role may edit only its own record, and this one is nobody
        assertRefused(400, call("PUT", users + "/" + alice.getId(), edit));
        assertRefused(404, call("PUT", users + "/" + (alice.getId() + 1000), edit));
        // the name parameter's key is hidden, so an edit by name names no user
        assertRefused(400, call("PUT", users + "?name=alice", edit));
        final GlsUser stored = server.bean(DbService.class).findUserByName(
                server.bean(SingleInstanceConfig.class).getSingleInstance(), "alice");
        assertNotNull(stored);
        assertEquals(alice.getPassword(), stored.getPassword());
    }

    /** The status map's keys are hidden, so every status answers an empty object; any instance id is taken. */
    @Test
    void statusAndHealth() throws Exception {
        for (String path : new String[] {"/ping", "/api/1.0/health", "/version", "/api/1.0/version",
                "/api/1.0/instances/" + instance + "/health", "/api/1.0/instances/" + instance + "/version",
                "/api/1.0/instances/unknown/health"}) {
            final HttpResponse<String> response = call("GET", path, null);
            assertEquals(200, response.statusCode(), path);
            assertEquals("{ }", response.body(), path);
        }
    }

    /** Every read view needs a role; the redirects to the instance's views have no target (hidden path). */
    @Test
    void readViewsNeedARole() throws Exception {
        final String at = "/api/1.0/instances/" + instance;
        for (String path : new String[] {"/api/1.0/binding", "/api/1.0/enterprises", "/api/1.0/hostids",
                "/api/1.0/hostids/selected", "/api/1.0/configuration", "/api/1.0/configuration/metadata",
                at + "/configuration", at + "/configuration/metadata", at + "/features/1", at + "/overages",
                at + "/partitions", at + "/partitions/1"}) {
            assertRefused(403, call("GET", path, null));
        }
        assertRefused(403, call("HEAD", at + "/partitions", null));
        assertRefused(403, call("HEAD", at + "/usage", null));
        assertRefused(404, call("GET", "/api/1.0/overages", null));
        assertRefused(404, call("GET", "/api/1.0/features/1", null));
    }

    /** The reports need a role; the meter reports without one have hidden meter names and keys. */
    @Test
    void reports() throws Exception {
        final String at = "/api/1.0/instances/" + instance + "/reports/";
        for (String path : new String[] {"/api/1.0/reports/sync-status", "/api/1.0/reports/next-client-expiry",
                "/api/1.0/reports/next-sync", "/api/1.0/reports/dbsizes", "/api/1.0/reports/dbsize",
                "/api/1.0/reports/h2/in-doubt", "/api/1.0/reports/h2/sessions", "/api/1.0/instances/reports/execution-times",
                at + "entity-counts", at + "client-sync-count", at + "client-expired-count",
                at + "client-unexpired-count", at + "feature-counts", at + "client-activity"}) {
            assertRefused(403, call("GET", path, null));
        }
        for (String path : new String[] {"/api/1.0/disconnects", "/api/1.0/reports/pool"}) {
            final HttpResponse<String> response = call("GET", path, null);
            assertEquals(200, response.statusCode(), path);
            assertEquals("{ }", response.body(), path);
        }
    }

    /** The OpenAPI description is JSON and names the endpoints; the swagger-ui page and its styles are served. */
    @Test
    void openApiAndSwaggerUi() throws Exception {
        final HttpResponse<String> docs = call("GET", "/v3/api-docs", null);
        assertEquals(200, docs.statusCode());
        assertTrue(JSON.readTree(docs.body()).get("paths").has("/api/1.0/instances/{instanceid}/authorize"));
        final HttpResponse<String> page = call("GET", "/swagger-ui/index.html", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        final HttpResponse<String> css = call("GET", "/swagger-ui/swagger-ui.css", null);
        assertEquals(200, css.statusCode());
        assertTrue(css.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
    }
}
