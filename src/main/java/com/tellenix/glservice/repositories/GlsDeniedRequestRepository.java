/*
 * Repository for denied requests that adds, to JpaBatchRepository and specification support, two
 * queries scoped to one server instance.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsDeniedRequestEntity;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequest;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Both queries match by exact equality, so feature name and version must be given as stored; for
 * example, a version of 1.0 does not match 1.00. They return entities typed as GlsDeniedRequest in
 * no set order, and an empty list when nothing matches.
 */
@Repository
public interface GlsDeniedRequestRepository extends JpaBatchRepository<GlsDeniedRequestEntity,Long>
        , JpaSpecificationExecutor<GlsDeniedRequestEntity> {

    /**
     * Retrieve all entries for a specific feature in a given server ID.
     * @param featureName feature in question
     * @param featureVersion version of the feature on which denials ocurred
     * @param server server ID to filter on
     * @return List view of all of the denied requests that match the given criteria
     */
    @Query("select d from GlsDeniedRequestEntity d where d.instance = :instance and d.featureName = :featureName and d.featureVersion = :featureVersion")
    List<GlsDeniedRequest> findAllByFeatureNameAndFeatureVersionAndInstance(@Param("featureName") String featureName,
                                                                            @Param("featureVersion") String featureVersion,
                                                                            @Param("instance") GlsServerInstance server);


    /**
     * Retrieve all of the denied requests for a given server ID.
     * @param server filter on this server with this query
     * @return List view of all of the denied requests indictaed by the query criteria
     */
    @Query("select d from GlsDeniedRequestEntity d where d.instance = :instance")
    List<GlsDeniedRequest> findAllByInstance(@Param("instance") GlsServerInstance server);
}
