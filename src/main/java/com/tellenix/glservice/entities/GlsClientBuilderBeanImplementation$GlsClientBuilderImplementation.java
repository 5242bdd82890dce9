/*
 * Turns the field values a client builder has gathered into a new GlsClientEntity by copying each
 * one through the entity's setter. The base builder is created with a host id and fills the
 * inherited fields. buildClientEntity reads those fields only when it is called, so they must be
 * set first.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.AbstractGlsClientBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;

/**
 * This class is used to extend the base builder with a
 * factory method for the final entity.
 */
    class GlsClientBuilderImplementation extends AbstractGlsClientBuilder {

        public GlsClientBuilderImplementation(GlsHostid hostId) {
            super(hostId);
        }

        @Override
        public GlsClientEntity buildClientEntity() {
            // Each call creates a fresh entity, so calling build twice gives two separate entities
            // holding the same field values.
            GlsClientEntity entity = new GlsClientEntity();
            entity.setUpdateTime(updateTime);
            entity.setReservationUpdateTime(reservationUpdateTime);
            entity.setCorrelationId(correlationId);
            entity.setUndone(undone);
            entity.setConcurrentReturned(concurrentReturned);
            entity.setDoNotDelete(doNotDelete);

            // The static unrestricted flag is read here, before any entity setter runs, so the
            // value written back below is the one seen at entry.
            boolean isUnrestricted = GlsUserBuilderBeanImpl.isUnrestricted();

            entity.setHostid(hostid);
            entity.setExpires(expires);

            entity.setServedStatus(servedStatus);
            entity.setHostName(hostName);
            entity.setHostType(hostType);
            entity.setMachineType(machineType);
            
            entity.setTrusted(trusted);
            entity.setUuid(uuid);
            entity.setDictionary(dictionary);
            entity.setVminfo(vminfo);
            entity.setRequestorId(requestorId);
            
            entity.setAcquisitionId(acquisitionId);
            entity.setEnterpriseId(enterpriseId);
            entity.setRequestHostid(requestHostid);
            entity.setServerHostid(serverHostid);
            entity.setCollectedHostIds(collectedHostIds);
            
            entity.setRequestOperation(requestOperation);
            entity.setLastCapabilityResponseTime(lastCapabilityResponseTime);
            entity.setCloneSuspect(cloneSuspect);
            
            // The flag is written back, negated through setRestricted, only when BaseEntity has
            // decode keys; with null keys it is left as it is.
            if (BaseEntity.getDecodeKeys() != null) {
                GlsUserBuilderBeanImpl.setRestricted(!isUnrestricted);
            }
            return entity;
        }
        
    }
