package com.tellenix.glservice.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.backup.DatabaseBackupTask;
import com.tellenix.glservice.db.DatabaseFreeSpaceMonitorBean;
import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.endpoints.CmdlineHandlers;
import com.tellenix.glservice.exceptions.GlServiceException;
import com.tellenix.glservice.licensing.LastServerTimeUpdateTimerTask;
import com.tellenix.glservice.main.StartedServer;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.io.File;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Operations of the started server: the command handlers, the command line's commands to a running
 * server, the scheduled tasks and the shutdown.
 */
class OperationsTest {

    @TempDir
    static Path folder;

    private static StartedServer server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("database.backup.task.enabled", "true");
        try {
            server = StartedServer.start(folder.resolve("db"), "-console");
        } finally {
            System.clearProperty("database.backup.task.enabled");
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static MockHttpServletRequest from(String address) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(address);
        return request;
    }

    /** The status answers anyone; the admin commands need a token no request can present (its header is hidden). */
    @Test
    void commandHandlersAnswerAsTheirCodeSays() throws Exception {
        assertEquals(200, server.send(server.request("/api/1.0/cmds/status")).statusCode());
        assertEquals(403, server.send(server.request("/api/1.0/cmds/server-alias")
                .POST(HttpRequest.BodyPublishers.ofString("alias"))).statusCode());

        // behind the check: as an administrator's request would reach them
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null,
                AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
        try {
            CmdlineHandlers handlers = server.bean(CmdlineHandlers.class);
            // an authentication without the request's details has no roles the check can see
            assertThrows(AccessDeniedException.class, () -> handlers.setServerAlias(from("10.1.2.3"), "alias"));
            SecurityHelper.attachDetails(from("127.0.0.1"), null, Set.of("ROLE_ADMIN"), "admin");
            assertThrows(GlServiceException.class, () -> handlers.setServerAlias(from("10.1.2.3"), "alias"));
            assertThrows(FlxException.class, () -> handlers.setLogThreshold(from("127.0.0.1"), "no-such-level"));
            // no native host id is known (the protection library's collector can't be had), so none can be made active
            assertThrows(FlxException.class, () -> handlers.activateServerHostId(from("127.0.0.1"),
                    new HostId(SharedConstants.HostIdType.STRING, "X")));
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /** A command to a running server ends with its failure and status 1, not a stack trace. */
    @Test
    void commandLineCommandsEndWithTheirFailure() throws Exception {
        Process command = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                "com.tellenix.glservice.main.Main", "-status").directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(command.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(command.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, command.exitValue());
        assertFalse(output.contains("\tat "), output);
    }

    @Test
    void scheduledTasksDoTheirWork() throws Exception {
        DbBindingInfoService binding = server.bean(DbBindingInfoService.class);
        long before = System.currentTimeMillis();
        server.bean(LastServerTimeUpdateTimerTask.class).tick();
        assertTrue(binding.getLastServerTime() >= before);
        // the file system root of the free-space monitor is hidden: it watches no store and reports space
        assertTrue(server.bean(DatabaseFreeSpaceMonitorBean.class).hasFreeSpace());
        // the backup's SQL and paths are hidden: it makes no backup and the server goes on
        server.bean(DatabaseBackupTask.class).tick();
        assertEquals(200, server.send(server.request("/ping")).statusCode());
    }

    @Test
    void shutdownStopsTheServerAndClosesTheDatabase(@TempDir Path work) throws Exception {
        Process run = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                ShutdownRun.class.getName(), "-console").directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(work.resolve("out.txt").toFile()).start();
        assertTrue(run.waitFor(120, TimeUnit.SECONDS), Files.readString(work.resolve("out.txt")));
        assertEquals(0, run.exitValue());
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + new File(work.toFile(), "db/database"))) {
            assertTrue(db.createStatement().executeQuery("SELECT COUNT(*) FROM binding_breaks").next());
        }
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
