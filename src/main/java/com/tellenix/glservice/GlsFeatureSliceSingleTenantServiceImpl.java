/*
 * Answers feature-slice lookups for a single tenant by passing each query straight to an injected
 * repository, and is active only under the "lls" Spring profile. Each method casts the
 * repository's elements to GlsFeatureSlice and collects them into a new list, since Java generics
 * would not accept the repository's list type as List<GlsFeatureSlice> directly.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSliceSingleTenantService;
import com.tellenix.glservice.repositories.GlsFeatureSliceSingleTenantRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile("lls")
public class GlsFeatureSliceSingleTenantServiceImpl implements GlsFeatureSliceSingleTenantService {

    /**
     * Field injection means Spring must set the repository before either method is called, or the
     * calls fail with NullPointerException.
     */
    @Autowired
    GlsFeatureSliceSingleTenantRepository glsFeatureSliceSingleTenantRepository;

    @Override
    public List<GlsFeatureSlice> findByFeatureAndPartitions(String featureName, List<String> partitionNames) {
        return glsFeatureSliceSingleTenantRepository.findAllByFeatureNameAndPartitionNameIn(featureName,partitionNames).stream().map(m -> (GlsFeatureSlice) m).collect(Collectors.toList());
    }

    @Override
    public List<GlsFeatureSlice> findSlicesWithCountShortfall(List<String> partition, String featureName) {
        return glsFeatureSliceSingleTenantRepository.findActiveSlicesWithCountShortfall(partition,featureName).stream().map(m -> (GlsFeatureSlice) m).collect(Collectors.toList());
    }

}
