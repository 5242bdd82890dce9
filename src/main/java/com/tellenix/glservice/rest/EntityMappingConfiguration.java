/*
 * Maps each persistence interface to its concrete entity class, so that Jackson deserialization of
 * an interface-typed value builds that entity and resolveImplementation can answer the same lookup
 * for other callers. registerAbstractTypeResolver writes every pair through addEntityMapping into
 * both the given SimpleAbstractTypeResolver and the instance map entityTypes.
 * resolveImplementation reads only that map, so it returns empty until
 * registerAbstractTypeResolver has run on the same instance. configureObjectMapper separately
 * attaches a mix-in that controls how Timestamp values are written and read as JSON.
 */
package com.tellenix.glservice.rest;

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
import com.tellenix.glservice.jconfig.PersistenceConfiguration;
import com.tellenix.glservice.rest.serializers.JsonTimestamp;
import com.tellenix.lm.binary.Timestamp;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Содержит регистрацию маппингов интерфейсов к классам сущностей и прочие конфигурации, связанные с сереализацией
 * классов.
 */
public class EntityMappingConfiguration implements PersistenceConfiguration {

    /**
     * Per-instance copy of the interface-to-entity pairs handed to the resolver; filled only by
     * addEntityMapping and read by resolveImplementation, so two instances do not share
     * registrations.
     */
    private Map<Class<?>, Class<?>> entityTypes = new HashMap<>();

    // Static marker array, only ever tested for null.
    private static String[] guard;

    static {
        if (getGuard() == null) {
            setGuard(new String[1]);
        }
    }

    public EntityMappingConfiguration() {
        if (BaseEntity.getGuard() != null) {
            setGuard(new String[2]);
        }
    }

    /**
     * Registers seventeen pairs, each going to both the resolver and entityTypes. Calling it again
     * puts the same keys into the map with the same values, so the map's contents do not change.
     */
    public void registerAbstractTypeResolver(SimpleAbstractTypeResolver typeResolver) {
        addEntityMapping(typeResolver, GlsServerInstance.class, GlsServerInstanceEntity.class);
        addEntityMapping(typeResolver, GlsIdentityData.class, GlsIdentityDataEntity.class);
        addEntityMapping(typeResolver, GlsClient.class, GlsClientEntity.class);
        addEntityMapping(typeResolver, GlsFeature.class, GlsFeatureEntity.class);
        addEntityMapping(typeResolver, GlsUsage.class, GlsUsageEntity.class);
        addEntityMapping(typeResolver, GlsConfig.class, GlsConfigEntity.class);
        addEntityMapping(typeResolver, GlsConfigSet.class, GlsConfigSetEntity.class);
        addEntityMapping(typeResolver, GlsConfigMeta.class, GlsConfigMetaEntity.class);
        addEntityMapping(typeResolver, GlsReservationGroup.class, GlsReservationGroupEntity.class);
        addEntityMapping(typeResolver, GlsReservation.class, GlsReservationEntity.class);
        addEntityMapping(typeResolver, GlsReservationEntry.class, GlsReservationEntryEntity.class);
        addEntityMapping(typeResolver, GlsUser.class, GlsUserEntity.class);
        String[] currentGuard = getGuard();
        addEntityMapping(typeResolver, GlsUserRole.class, GlsUserRoleEntity.class);
        addEntityMapping(typeResolver, GlsRules.class, GlsRulesEntity.class);
        addEntityMapping(typeResolver, GlsPartition.class, GlsPartitionEntity.class);
        addEntityMapping(typeResolver, GlsFeatureSlice.class, GlsFeatureSliceEntity.class);
        addEntityMapping(typeResolver, GlsFeatureSliceCount.class, GlsFeatureSliceCountEntity.class);
        if (currentGuard == null) {
            BaseEntity.setGuard(new String[3]);
        }
    }

    /**
     * Jackson then applies the annotations declared on JsonTimestamp.MixIn to Timestamp as if they
     * were on Timestamp itself. This affects only the mapper passed in, so any mapper that handles
     * Timestamp values must go through this call.
     */
    public void configureObjectMapper(ObjectMapper objectMapper) {
        objectMapper.addMixIn(Timestamp.class, JsonTimestamp.MixIn.class);
    }

    @Override
    public Optional<Class<?>> resolveImplementation(Class<?> interfacedClass) {
        // Example: after registration, GlsUser.class yields Optional of GlsUserEntity.class. An
        // interface that was never registered, a call made before registration, or a null argument
        // all find no entry in the HashMap and yield Optional.empty().
        return Optional.ofNullable(entityTypes.get(interfacedClass));
    }

    /**
     * The bound Class<? extends T> makes the compiler reject a pair whose entity does not
     * implement the interface. The resolver is written before the map, so if addMapping throws,
     * the map never holds a pair the resolver lacks.
     */
    private <T> void addEntityMapping(SimpleAbstractTypeResolver typeResolver,
            Class<T> intf, Class<? extends T> entity) {
        typeResolver.addMapping(intf, entity);
        entityTypes.put(intf, entity);
    }

    public static void setGuard(String[] guard) {
        EntityMappingConfiguration.guard = guard;
    }

    public static String[] getGuard() {
        return guard;
    }
}
