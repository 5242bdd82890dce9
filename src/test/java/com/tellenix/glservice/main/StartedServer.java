package com.tellenix.glservice.main;

import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.types.Port;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The server as Main starts it, for the tests: the command line's options, the database in the
 * given directory, and two free loopback ports in place of the defaults (the command line can't
 * name a port here: the port pattern is hidden).
 */
public final class StartedServer implements AutoCloseable {

    public final ConfigurableApplicationContext context;

    public final int port;

    private final HttpClient client = HttpClient.newHttpClient();

    private StartedServer(ConfigurableApplicationContext context, int port) {
        this.context = context;
        this.port = port;
    }

    public static StartedServer start(Path databaseDirectory, String... args) throws IOException {
        return start(databaseDirectory, context -> { }, args);
    }

    /**
     * The server as {@link #start(Path, String...)} starts it, with the initializer applied to its
     * context before it is refreshed (a test gives there a value whose setting has a hidden name).
     */
    public static StartedServer start(Path databaseDirectory,
            ApplicationContextInitializer<ConfigurableApplicationContext> initializer, String... args) throws IOException {
        final int http = freePort();
        final int tls = freePort();
        LocallyDeployedServiceConfigurationImpl.setCmdlineOptions(new CmdlineOptionImpl(args) {
            @Override
            public Port getListeningPort() {
                return new Port(http);
            }

            @Override
            public Port getTlsListeningPort() {
                return new Port(tls);
            }
        });
        return new StartedServer(new SpringApplicationBuilder(WebAppInitializer.class).initializers(initializer)
                .properties("database.directory=" + databaseDirectory).run(args), http);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Override
    public void close() {
        context.close();
    }
}
