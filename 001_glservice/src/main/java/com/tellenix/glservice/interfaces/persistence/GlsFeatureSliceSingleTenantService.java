/*
 * Finds feature slices by tenant and slice keys under the lls Spring profile. The two finders take
 * the same inputs in opposite order.
 */
package com.tellenix.glservice.interfaces.persistence;

import java.util.List;

import org.springframework.context.annotation.Profile;

@Profile("lls")
public interface GlsFeatureSliceSingleTenantService
{
    List<GlsFeatureSlice> findSlicesByTenant(String tenantId, List<String> sliceKeys);

    List<GlsFeatureSlice> findSlicesByIdsAndTenant(List<String> sliceKeys, String tenantId);
}
