package com.tellenix.glservice.interfaces.persistence;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Finds, counts and stores server instances, and lists the enterprises (tenants) they belong to.
 */
public interface ServerInstanceService {

    Optional<GlsServerInstance> findServerInstance(String exid);

    Optional<GlsServerInstance> findRefreshedInstance(Long instanceId, Long version);

    List<String> getServerInstanceIds();

    int getServerInstanceCount();

    List<GlsServerInstance> findInstancesByEnterprise(String enterpriseName);

    List<String> findTenantInstances(String enterpriseName);

    List<String> findAllEnterprises();

    Page<String> findEnterprisePage(Pageable enterprisePageable);

    List<GlsServerInstance> findAllInstances();

    Page<GlsServerInstance> findInstancePage(Pageable instancePage);

    Page<GlsServerInstance> findEnterpriseInstancePage(String enterpriseId, Pageable instancePage);

    int countInstancesByTenant(String enterpriseId);

    void saveServerInstance(GlsServerInstance serverInstance);
}

