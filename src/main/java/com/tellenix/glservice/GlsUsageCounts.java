/*
 * Counts usage rows through the repository's specification-based count, narrowed by client or by
 * feature, and for two methods also by usage kind via UsageKindSpecFactory. Each public method
 * builds a fresh chain: a base spec wrapped by Specification.where, then, for the kind counts,
 * joined with a kind spec using and. The class keeps no state, and the private constructor keeps
 * it from being instantiated.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind;
import com.tellenix.glservice.repositories.GlsUsageRepository;

import org.springframework.data.jpa.domain.Specification;

public class GlsUsageCounts
{
	private GlsUsageCounts() { }

	private static Specification<GlsUsageEntity> clientSpec(GlsClient client)
	{
		return new ClientUsageSpec(client);
	}
	private static Specification<GlsUsageEntity> featureSpec(GlsFeature feature)
	{
		return new FeatureUsageSpec(feature);
	}
	
	private static Specification<GlsUsageEntity> whereSpec(Specification<GlsUsageEntity> initial)
	{
		return Specification.where(initial);
	}
	/**
	 * The result requires both the base condition and the kind equality; a new factory is created
	 * on every call.
	 */
	private static Specification<GlsUsageEntity> withKind(Specification<GlsUsageEntity> baseCriteria, UsageKind kind)
	{
		return Specification.where(baseCriteria).and(new UsageKindSpecFactory().forKind(kind));
	}

	public static long countByFeature(GlsUsageRepository repository, GlsFeature feature)
	{
		return repository.count(whereSpec(featureSpec(feature)));
	}

	public static long countByClient(GlsUsageRepository repository, GlsClient client)
	{
		return repository.count(whereSpec(clientSpec(client)));
	}
	
	public static long countConcurrentByClient(GlsUsageRepository repository, GlsClient client)
	{
		// The concurrent and metered counts differ only in the UsageKind passed to withKind.
		return repository.count(withKind(whereSpec(clientSpec(client)), UsageKind.CONCURRENT_USAGE));
	}
	public static long countMeteredByClient(GlsUsageRepository repository, GlsClient client)
	{
		return repository.count(withKind(whereSpec(clientSpec(client)), UsageKind.METERED_USAGE));
	}
}
