/*
 * Back-office response repository, active only under the datacenter profile, that combines paging,
 * specification and CRUD methods with the GlsBackOfficeResponseRepositoryCustom fragment, which
 * Spring Data binds to the class named with this interface's name plus Impl. Lookups pair a server
 * instance with a host id, and bulk deletes clear responses for a whole instance or for one host
 * id.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsBackOfficeResponseEntity;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseRepositoryCustom;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Profile("datacenter")
public interface GlsBackOfficeResponseRepository
  extends PagingAndSortingRepository<GlsBackOfficeResponseEntity,Long>
         ,JpaSpecificationExecutor<GlsBackOfficeResponseEntity>
         ,CrudRepository<GlsBackOfficeResponseEntity, Long>
         ,GlsBackOfficeResponseRepositoryCustom {
  /**
   * Derived query matching both instance and host id; it is declared to return one response, so no
   * match gives null and more than one matching row makes Spring Data throw rather than pick one.
   */
  GlsBackOfficeResponse findByInstanceAndHostid(GlsServerInstance instance, GlsHostid hostId);

  /**
   * Bulk JPQL delete run directly against the database inside a licensing transaction; it skips
   * per-entity lifecycle handling, so entities already loaded in the current persistence context
   * are not updated by it.
   */
  @LicensingTransaction
  @Modifying
  @Query("delete from GlsBackOfficeResponseEntity r where r.instance = :instance")
  void deleteResponses(@Param("instance") GlsServerInstance server);

  /**
   * The overload is chosen by argument type: passing a GlsHostid removes that host's responses
   * across every instance.
   */
  @LicensingTransaction
  @Modifying
  @Query("delete from GlsBackOfficeResponseEntity r where r.hostid = :hostid")
  void deleteResponses(@Param("hostid") GlsHostid hostId);
}
