package com.tellenix.glservice.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The server as Main starts it, on an empty database directory: the context comes up with its one
 * server instance, /ping answers on the default port, and the server stops.
 */
class ServerStartTest {

    @Test
    void startsAnswersPingAndStops(@TempDir Path db) throws Exception {
        final String[] args = {"-console"};
        LocallyDeployedServiceConfigurationImpl.setCmdlineOptions(new CmdlineOptionImpl(args));
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(WebAppInitializer.class)
                .properties("database.directory=" + db).run(args)) {
            assertNotNull(context.getBean(SingleInstanceConfig.class).getSingleInstance());
            final HttpResponse<String> ping = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:7070/ping")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, ping.statusCode());
            assertEquals("{ }", ping.body());
        }
    }
}
