package com.tellenix.glservice.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.glservice.jconfig.UllsDatabaseBeanConfiguration;
import com.tellenix.glservice.types.FeatureKind;
import com.tellenix.glservice.types.FeatureType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A server instance with a feature is stored through the entity manager factory of the program's
 * database configuration (embedded H2 file database, schema from the shipped changelog), read back
 * in a new entity manager, updated and read back again. The shared cache is emptied before each
 * read, so the values come from the database.
 */
class EntityRoundTripTest {

    @TempDir
    Path folder;

    @Test
    void serverInstanceAndFeatureRoundTrip() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Collections.singletonMap("database.directory", folder.toString())));
            context.register(UllsDatabaseBeanConfiguration.class);
            context.refresh();
            final EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
            final JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));

            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            final GlsServerInstanceEntity instance = new GlsServerInstanceEntity();
            instance.setServerInstanceId("SI-1");
            instance.setRequestId("REQ-1");
            instance.setEnterpriseId("ENT-1");
            instance.setTenantId("TEN-1");
            instance.setSiteName("site-a");
            instance.setReady(true);
            instance.setHostUUID(new byte[] {1, 2, 3, 4});
            final GlsFeatureEntity feature = new GlsFeatureEntity();
            feature.setFeatureName("f1");
            feature.setFeatureVersion("1.0");
            feature.setFeatureId("F-ID-1");
            feature.setType(FeatureType.CONCURRENT);
            feature.setFeatureKind(FeatureKind.NORMAL_FEATURE);
            feature.setFeatureCount(5);
            feature.setSignedFeature(new byte[] {9, 8, 7});
            instance.join(feature);
            em.persist(instance);
            em.persist(feature);
            em.getTransaction().commit();
            em.close();
            final Long instanceId = instance.getId();
            final Long featureId = feature.getId();
            assertNotNull(instanceId);
            assertNotNull(featureId);

            // the rows hold the values
            final Map<String, Object> row = jdbc.queryForMap(
                    "SELECT serverinstanceid, sitename FROM gls_server_instance WHERE id = ?", instanceId);
            assertEquals("SI-1", row.get("SERVERINSTANCEID"));
            assertEquals("site-a", row.get("SITENAME"));
            assertEquals(instanceId, jdbc.queryForObject(
                    "SELECT instance FROM gls_feature WHERE id = ?", Long.class, featureId));

            emf.getCache().evictAll();
            em = emf.createEntityManager();
            final GlsServerInstanceEntity readInstance = em.find(GlsServerInstanceEntity.class, instanceId);
            assertEquals("SI-1", readInstance.getServerInstanceId());
            assertEquals("REQ-1", readInstance.getRequestId());
            assertEquals("ENT-1", readInstance.getEnterpriseId());
            assertEquals("TEN-1", readInstance.getTenantId());
            assertEquals("site-a", readInstance.getSiteName());
            assertTrue(readInstance.isReady());
            assertArrayEquals(new byte[] {1, 2, 3, 4}, readInstance.getHostUUID());
            assertNotNull(readInstance.getVersion());
            final GlsFeatureEntity readFeature = em.find(GlsFeatureEntity.class, featureId);
            assertEquals("f1", readFeature.getFeatureName());
            assertEquals("1.0", readFeature.getFeatureVersion());
            assertEquals("F-ID-1", readFeature.getFeatureId());
            assertEquals(FeatureType.CONCURRENT, readFeature.getType());
            assertEquals(5L, readFeature.getFeatureCount());
            assertArrayEquals(new byte[] {9, 8, 7}, readFeature.getSignedFeature());
            assertEquals(instanceId, readFeature.getInstance().getId());

            em.getTransaction().begin();
            readInstance.setSiteName("site-b");
            readFeature.setFeatureCount(7);
            em.getTransaction().commit();
            em.close();

            emf.getCache().evictAll();
            em = emf.createEntityManager();
            assertEquals("site-b", em.find(GlsServerInstanceEntity.class, instanceId).getSiteName());
            assertEquals(7L, em.find(GlsFeatureEntity.class, featureId).getFeatureCount());
            em.close();
        }
    }

    /** A slice count whose usage was forced above its limit takes no more: all that is added is excess. */
    @Test
    void sliceCountForcedAboveItsLimit() {
        final GlsFeatureSliceCountEntity count = new GlsFeatureSliceCountEntity(new GlsFeatureSliceEntity(), 0L, 5L);
        count.forceAddUsedCount(7L);
        assertEquals(3L, count.addUsedCount(3L));
        assertEquals(7L, count.getUsedCount());
    }
}
