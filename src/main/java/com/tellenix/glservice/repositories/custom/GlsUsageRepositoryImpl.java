/*
 * Saves and deletes usage records through the Spring Data repository, casting the interface object
 * to its entity class. It can also detach one usage or a whole list of usages from the JPA
 * persistence context.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsageRepositoryCustom;
import com.tellenix.glservice.repositories.GlsUsageRepository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsUsageRepositoryImpl implements GlsUsageRepositoryCustom {

	@Autowired
	private GlsUsageRepository rep;
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public GlsUsage save(GlsUsage entity) {
		return rep.save((GlsUsageEntity) entity);
	}

	@Override
	public void delete(GlsUsage entity) {
		rep.delete((GlsUsageEntity) entity);
	}

	public void detachUsage(GlsUsage u) {
		entityManager.detach(u);
	}

	/**
	 * Each element is detached on its own. Afterwards none of them is tracked, so changes made to
	 * them are not written back on flush.
	 */
	public void detachUsages(List<? extends GlsUsage> usageList) {
		usageList.forEach(e -> entityManager.detach(e));
	}
}
