/*
 * Maps each persistence interface to its entity class so that Jackson can build concrete objects
 * when JSON names only the interface. registerMappings feeds every pair through addEntityMapping,
 * which records it both in the supplied SimpleAbstractTypeResolver and in a private map.
 * findImplementation later answers lookups from that private map. The map starts empty in the
 * constructor, so registerMappings must run before findImplementation can return anything.
 * registerMixIns separately attaches a mix-in so that Timestamp values use the JsonTimestamp
 * serialization rules.
 */
package com.tellenix.glservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsClientEntity;
import com.tellenix.glservice.entities.GlsConfigEntity;
import com.tellenix.glservice.entities.GlsConfigMetaEntity;
import com.tellenix.glservice.entities.GlsConfigSetEntity;
import com.tellenix.glservice.entities.GlsFeatureEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceCountEntity;
import com.tellenix.glservice.entities.GlsFeatureSliceEntity;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.entities.GlsPartitionEntity;
import com.tellenix.glservice.entities.GlsReservationEntity;
import com.tellenix.glservice.entities.GlsReservationEntryEntity;
import com.tellenix.glservice.entities.GlsReservationGroupEntity;
import com.tellenix.glservice.entities.GlsRulesEntity;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.entities.GlsUserRoleEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsConfig;
import com.tellenix.glservice.interfaces.persistence.GlsConfigMeta;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSliceCount;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.lm.binary.Timestamp;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * registers mappings between entity interfaces and their implementation classes.
 */
public class EntityTypeMapping implements ImplementationResolver {

    /**
     * Interface-to-entity pairs kept by this instance, keyed by interface class; it is filled only
     * by addEntityMapping and read only by findImplementation.
     */
    private Map<Class<?>, Class<?>> entityMappings;
    // static state shared with other classes through the accessors below
    private static int counter;

    static {
        if (getCounter() == 0) {
            setCounter(1);
        }
    }

    /**
     * Each instance gets its own empty map, so mappings registered on one instance are not visible
     * through another.
     */
    public EntityTypeMapping() {
        int count = getCounter();
        entityMappings = new HashMap<>();
        if (BaseEntity.counterMarker() == 0) {
            count++;
            setCounter(count);
        }
    }

    /**
     * Registers all seventeen interface/entity pairs in one pass; calling it again re-adds the
     * same pairs, and HashMap.put simply overwrites the equal keys.
     */
    public void registerMappings(SimpleAbstractTypeResolver res) {
        addEntityMapping(res, GlsServerInstance.class, GlsServerInstanceEntity.class);
        addEntityMapping(res, GlsIdentityData.class, GlsIdentityDataEntity.class);
        int count = getCounter();
        addEntityMapping(res, GlsClient.class, GlsClientEntity.class);
        addEntityMapping(res, GlsFeature.class, GlsFeatureEntity.class);
        addEntityMapping(res, GlsUsage.class, GlsUsageEntity.class);
        addEntityMapping(res, GlsConfig.class, GlsConfigEntity.class);
        addEntityMapping(res, GlsConfigSet.class, GlsConfigSetEntity.class);
        addEntityMapping(res, GlsConfigMeta.class, GlsConfigMetaEntity.class);
        addEntityMapping(res, GlsReservationGroup.class, GlsReservationGroupEntity.class);
        addEntityMapping(res, GlsReservation.class, GlsReservationEntity.class);
        addEntityMapping(res, GlsReservationEntry.class, GlsReservationEntryEntity.class);
        addEntityMapping(res, GlsUser.class, GlsUserEntity.class);
        addEntityMapping(res, GlsUserRole.class, GlsUserRoleEntity.class);
        addEntityMapping(res, GlsRules.class, GlsRulesEntity.class);
        addEntityMapping(res, GlsPartition.class, GlsPartitionEntity.class);
        addEntityMapping(res, GlsFeatureSlice.class, GlsFeatureSliceEntity.class);
        addEntityMapping(res, GlsFeatureSliceCount.class, GlsFeatureSliceCountEntity.class);
        if (count == 0) {
            int baseCount = BaseEntity.getCounter();
            baseCount++;
            BaseEntity.setCounter(baseCount);
        }
    }

    /**
     * The bound Class<? extends T> makes the compiler reject pairing an interface with an entity
     * that does not implement it. For example, GlsClient with GlsClientEntity compiles only
     * because the entity is a GlsClient. Writing to both the resolver and the local map keeps
     * Jackson's view and findImplementation in step.
     */
    private <T> void addEntityMapping(SimpleAbstractTypeResolver res, Class<T> interfaceClass,
                                      Class<? extends T> entityClass) {
        res.addMapping(interfaceClass, entityClass);
        entityMappings.put(interfaceClass, entityClass);
    }

    /**
     * Returns Optional.empty() for any class that was never registered, including entity classes
     * themselves, because the map is keyed only by interface.
     */
    @Override
    public Optional<Class<?>> findImplementation(Class<?> clazz) {
        return Optional.ofNullable(entityMappings.get(clazz));
    }

    /**
     * The mix-in is added to the mapper passed in, not to the resolver, so it must be called on
     * each ObjectMapper that needs the Timestamp handling.
     */
    public void registerMixIns(ObjectMapper mapper) {
        mapper.addMixIn(Timestamp.class, JsonTimestamp.MixIn.class);
    }

    public static void setCounter(int counter) {
        EntityTypeMapping.counter = counter;
    }

    public static int getCounter() {
        return counter;
    }

    public static int counterMarker() {
        if (getCounter() == 0) {
            return 57;
        }
        return 0;
    }
}
