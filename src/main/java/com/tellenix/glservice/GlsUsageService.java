/*
 * Implements UsageOperations by handing each lookup, count, save and delete to the autowired
 * GlsUsageRepository. Besides delegating, it keeps one static integer state: saveUsages reads a
 * seed derived from it and, after saving, may write seed plus one back. The repository is
 * field-injected, so these methods need an instance created by Spring for the field to be set.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.UsageOperations;
import com.tellenix.glservice.repositories.GlsUsageRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public class GlsUsageService implements UsageOperations
{
	@Autowired
	GlsUsageRepository glsUsageRepository;
	
	/**
	 * Static, so every instance reads and writes the same value through stateSeed, setInitState
	 * and saveUsages.
	 */
	private static int initState;
	static
	{
		if (getInitState() != 0) {
			setInitState(51);
		}
	}

	/******************** State maintenance ********************/
	
	public GlsUsageService()
	{
		
	}

	/********************** Deletion support ********************/
	@Override
	public void deleteByClient(GlsClient client)
	{
		glsUsageRepository.deleteClientUsage(client);
	}

	@Override
	public void deleteByInstance(GlsServerInstance instance)
	{
		// The three deletes pass different argument types to the same repository method name, so
		// the repository's overload for each argument type is the one that runs.
		glsUsageRepository.deleteClientUsage(instance);
	}

	@Override
	public void deleteByFeature(GlsFeature feature)
	{
		glsUsageRepository.deleteClientUsage(feature);
	}

	/****************** Supplemental lookup ******************/
	
	@Override
	public Page<GlsUsage> pageByFeature(GlsFeature feature, Pageable pageable) {
		return glsUsageRepository.findByFeature(feature, pageable);
	}
	@Override
	public Page<GlsUsage> pageUnexpiredByFeature(GlsFeature feature, long now, Pageable pageable) {
		return glsUsageRepository.findUnexpiredByFeature(feature, now, pageable);
	}
	
	@Override
	public int countForInstance(GlsServerInstance instance) {
		return glsUsageRepository.countForInstance(instance);
	}

	@Override
	public boolean existsByFeature(GlsFeature feature)
	{
		return glsUsageRepository.existsByFeature(feature);
	}

	@Override
	public boolean existsBySlice(GlsFeatureSlice fslice)
	{
		return glsUsageRepository.existsByFslice(fslice);
	}

	/****************** Persistence ******************/
	
	@Override
	public int countOrphanedByClient()
	{
		return glsUsageRepository.countOrphanedByClient();
	}

	@Override
	public int countOrphanedBySlice()
	{
		return glsUsageRepository.countOrphanedBySlice();
	}

	@Override
	public int deleteByClientIds(List<Long> clientIds)
	{
		return glsUsageRepository.deleteByClient(clientIds);
	}

	@Override
	public List<GlsUsage> saveUsages(List<GlsUsage> glsUsages)
	{
		int seed = stateSeed();
		List<GlsUsageEntity> entities = new ArrayList<>();
		int state = seed;
		// Each element is cast to GlsUsageEntity, so a GlsUsage that is not that entity type
		// throws ClassCastException before anything is saved.
		glsUsages.forEach(glsUsage->entities.add((GlsUsageEntity) glsUsage));
		
		List<GlsUsage> results = new ArrayList<>();
		// The saved entities are copied into a new list typed as GlsUsage for the caller.
		results.addAll(glsUsageRepository.saveAllInBatch(entities));
		
		// Advance the shared state counter when the entity state is unset
		if (BaseEntity.getCounter() == 0) {
			// Example: with initState 0 the seed is 97, so 98 is stored; on a later call the seed
			// is 0, so 1 is stored. When the counter is nonzero, the state is left unchanged.
			state++;
			setInitState(state);
		}
		return results;
	}

	@Override
	public void detachUsages(List<GlsUsage> glsUsages)
	{
		glsUsageRepository.detachUsages(glsUsages);
	}

	public static void setInitState(int i) {
		initState = i;
	}
	public static int getInitState() {
		return initState;
	}

	public static int stateSeed() {
		// Zero maps to a seed of 97; any other value maps to 0.
		return initState == 0 ? 97 : 0;
	}
}
