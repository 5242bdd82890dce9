/*
 * Counts usage records through a GlsUsageRepository by composing JPA Specifications. A client or
 * feature spec is wrapped with Specification.where. The two kind-specific client counts then AND
 * that spec with a filter for one usage kind. The count methods are static and keep no state of
 * their own, while a static BaseEntity array is shared through its getter and setter.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.repositories.GlsUsageRepository;

import org.springframework.data.jpa.domain.Specification;

public class UsageCounts {
	
	public static void setEntityCache(BaseEntity[] entityCache) {
		UsageCounts.entityCache = entityCache;
	}

	public static BaseEntity[] getEntityCache() {
		return entityCache;
	}


	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private UsageCounts() {}
	
	private static Specification<GlsUsageEntity> clientSpec(GlsClient client) {
		return new ClientUsageSpec(client);
	}
	
	private static Specification<GlsUsageEntity> featureSpec(GlsFeature belongingto) {
		return new FeatureUsageSpec(belongingto);
	}
	
	private static Specification<GlsUsageEntity> wrapSpec(Specification<GlsUsageEntity> cs) {
		return Specification.where(cs);
	}
	
	/**
	 * Combines the given spec with a new kind filter, so only usage rows that match both are
	 * counted.
	 */
	private static Specification<GlsUsageEntity> withUsageKind(Specification<GlsUsageEntity> countSpec, GlsUsage.UsageKind kind) {
		return
				Specification.where(countSpec).and(new UsageKindSpecFactory().forKind(kind));
	}
	
	public static long countByFeature(GlsUsageRepository usages, GlsFeature feature) {
		return usages.count(wrapSpec(featureSpec(feature)));
	}

	public static long countByClient(GlsUsageRepository usages, GlsClient client) {
		return usages.count(wrapSpec(clientSpec(client)));
	}
	
	public static long countConcurrentByClient(GlsUsageRepository usages, GlsClient client) {
		// Counts only the rows of this client whose usage kind is CONCURRENT_USAGE.
		return usages.count(withUsageKind(wrapSpec(clientSpec(client)), GlsUsage.UsageKind.CONCURRENT_USAGE));
	}

	public static long countMeteredByClient(GlsUsageRepository usages, GlsClient client) {
		return usages.count(withUsageKind(wrapSpec(clientSpec(client)), GlsUsage.UsageKind.METERED_USAGE));
	}
	
	private static BaseEntity[] entityCache;

	// Replaces the cache with a fresh one-slot array only if a cache is already set
	static { if(getEntityCache() != null) setEntityCache(new BaseEntity[1]);}


}
