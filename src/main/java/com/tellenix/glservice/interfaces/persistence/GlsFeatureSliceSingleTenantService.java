/*
 * Finds feature slices by feature name and partition names under the lls Spring profile: all of
 * them, or the active ones whose counts fall short.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.context.annotation.Profile;

@Profile("lls")
public interface GlsFeatureSliceSingleTenantService
{
    List<GlsFeatureSlice> findByFeatureAndPartitions(String featureName, List<String> partitionNames);

    List<GlsFeatureSlice> findSlicesWithCountShortfall(List<String> partitionNames, String featureName);
}
