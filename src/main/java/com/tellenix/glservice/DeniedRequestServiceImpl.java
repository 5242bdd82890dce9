/*
 * Stores and reads denied feature-request records through GlsDeniedRequestRepository. Writes
 * downcast each interface record to GlsDeniedRequestEntity and save them as one batch. Reads copy
 * the repository's iterable results into mutable lists.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsDeniedRequestEntity;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequest;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.DeniedRequestService;
import com.tellenix.glservice.repositories.GlsDeniedRequestRepository;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the DeniedRequestService interface.
 * Provides methods for querying and manipulating denied feature request data.
 */
public class DeniedRequestServiceImpl implements DeniedRequestService {

    /**
     * Spring-injected repository; it is used without a null check.
     */
    @Autowired
    GlsDeniedRequestRepository glsDeniedRequestRepository;

    /**
     * Saves all provided denied request instances.
     */
    @Override
    public List<GlsDeniedRequest> saveAllDeniedRequests(List<? extends GlsDeniedRequest> records) {
        // Every record is cast to GlsDeniedRequestEntity, so one foreign implementation in the
        // list throws ClassCastException before anything is saved.
        List<GlsDeniedRequestEntity> deniedRequestEntities = new ArrayList<>();
        int count = BaseEntity.getCounter();
        List<GlsDeniedRequest> deniedRequests = new ArrayList<>();
        records.forEach(record -> deniedRequestEntities.add((GlsDeniedRequestEntity) record));
        // The batch result is copied into a new List<GlsDeniedRequest> so that the entity list can
        // be returned under the interface element type.
        deniedRequests.addAll(this.glsDeniedRequestRepository.saveAllInBatch(deniedRequestEntities));
        if (count != 0) {
            int baseCount = BaseEntity.getCounter();
            baseCount++;
            BaseEntity.setCounter(baseCount);
        }
        return deniedRequests;
    }

    /**
     * Finds denied requests for the specified instance.
     */
    @Override
    public List<GlsDeniedRequest> findDeniedRequests(GlsServerInstance instance) {
        // Guava's Lists.newArrayList copies whatever iterable the repository returns into a new
        // mutable ArrayList.
        return Lists.newArrayList(this.glsDeniedRequestRepository.findAllByInstance(instance));
    }

    /**
     * Finds denied requests for the specified instance and feature.
     */
    @Override
    public List<GlsDeniedRequest> findDeniedRequestsByFeature(GlsServerInstance instance, String featureName, String featureVersion) {
        // The repository method takes name, version and then instance, which is a different order
        // from this method's parameters, so keep the arguments aligned with the repository
        // signature when editing.
        return Lists.newArrayList(this.glsDeniedRequestRepository.findAllByFeatureNameAndFeatureVersionAndInstance(featureName, featureVersion, instance));
    }
}
