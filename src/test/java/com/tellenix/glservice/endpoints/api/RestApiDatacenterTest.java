package com.tellenix.glservice.endpoints.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenix.glservice.main.StartedServer;

import java.net.http.HttpRequest;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The datacenter controllers with the profile {@code datacenter} added to the server's. Added as it
 * is, the start stops: the datacenter variant's REST user ({@code duser}) and the server's are both
 * primary (README). Without the variant's one, the controllers run on the server's beans.
 */
class RestApiDatacenterTest {

    /** Leaves out the datacenter variant's REST user, once the component scan has registered it. */
    static class WithoutDatacenterUser implements BeanDefinitionRegistryPostProcessor {
        @Override
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
            registry.removeBeanDefinition("duser");
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        }
    }

    /**
     * The global authorize finds no global user (the server keeps its users with their instance), so
     * it refuses (401); the global users' list needs a role that only a token gives (403).
     */
    @Test
    void globalAuthorizeAndUsers(@TempDir Path db) throws Exception {
        try (StartedServer server = StartedServer.start(db, builder -> builder.profiles("datacenter").initializers(
                context -> ((GenericApplicationContext) context).registerBean(WithoutDatacenterUser.class)), "-console")) {
            assertEquals(401, server.send(server.request("/api/1.0/authorize").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"user\":\"alice\",\"password\":\"Secret#123\"}")))
                    .statusCode());
            assertEquals(403, server.send(server.request("/api/1.0/users")).statusCode());
        }
    }
}
