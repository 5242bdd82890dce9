/*
 * Spring-wired ServerInstanceService that looks up, lists, pages, counts and saves server
 * instances through GlsServerInstanceRepository. Lookups work either by external id, by instance
 * id with a version, or by enterprise. Every method is a one-line pass-through.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.ServerInstanceService;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Implementation of the ServerInstanceService interface.
 * Provides methods for obtaining references to server instances.
 */
public class ServerInstanceServiceImpl implements ServerInstanceService {

    /**
     * Injected by Spring; it is used without a null check.
     */
    @Autowired
    GlsServerInstanceRepository glsServerInstanceRepository;

    @Override
    public Optional<GlsServerInstance> findServerInstance(String exid) {
        // Looks up by the exid string and returns Optional, so a missing instance gives
        // Optional.empty() rather than null.
        return this.glsServerInstanceRepository.findServerInstance(exid);
    }

    @Override
    public Optional<GlsServerInstance> findRefreshedInstance(Long instanceId, Long version) {
        // Both instanceId and version go to the repository; whether a match on the version yields
        // an empty result is decided by the repository query.
        return this.glsServerInstanceRepository.findRefreshedInstance(instanceId, version);
    }

    /**
     * Returns all instance ids.
     */
    @Override
    public List<String> getServerInstanceIds() {
        return this.glsServerInstanceRepository.getServerInstanceIds();
    }

    @Override
    public int getServerInstanceCount() {
        return this.glsServerInstanceRepository.getServerInstanceCount();
    }

    @Override
    public List<GlsServerInstance> findInstancesByEnterprise(String enterpriseName) {
        // The parameter named enterpriseName is forwarded to findByEnterpriseId, so the value must
        // be whatever the repository treats as the enterprise id.
        return this.glsServerInstanceRepository.findByEnterpriseId(enterpriseName);
    }

    @Override
    public List<String> findTenantInstances(String enterpriseName) {
        // Returns instance id strings for the enterprise, not instance objects as
        // findInstancesByEnterprise does.
        return this.glsServerInstanceRepository.findTenantInstances(enterpriseName);
    }

    @Override
    public List<String> findAllEnterprises() {
        return this.glsServerInstanceRepository.findAllEnterprises();
    }

    @Override
    public Page<String> findEnterprisePage(Pageable enterprisePageable) {
        return this.glsServerInstanceRepository.findEnterprises(enterprisePageable);
    }

    @Override
    public List<GlsServerInstance> findAllInstances() {
        // Loads every instance without paging; findInstancePage uses the Pageable overload of the
        // same repository method.
        return this.glsServerInstanceRepository.findAllInstances();
    }

    @Override
    public Page<GlsServerInstance> findInstancePage(Pageable instancePage) {
        return this.glsServerInstanceRepository.findAllInstances(instancePage);
    }

    @Override
    public Page<GlsServerInstance> findEnterpriseInstancePage(String enterpriseId, Pageable instancePage) {
        return this.glsServerInstanceRepository.findEnterpriseInstances(enterpriseId, instancePage);
    }

    @Override
    public int countInstancesByTenant(String enterpriseId) {
        return this.glsServerInstanceRepository.countInstancesByTenantId(enterpriseId);
    }

    /**
     * The repository's save result is discarded, so callers keep using the object they passed in.
     */
    @Override
    public void saveServerInstance(GlsServerInstance serverInstance) { this.glsServerInstanceRepository.save(serverInstance); }
}
