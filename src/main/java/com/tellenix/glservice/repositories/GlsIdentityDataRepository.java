/*
 * Bulk writes to the identity data of a server instance, deleting all of its rows or replacing its
 * checkout script; plain CRUD and paging come from PagingAndSortingRepository.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.entities.GlsIdentityDataEntity;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsIdentityDataRepository extends PagingAndSortingRepository<GlsIdentityDataEntity, Long>
{
    /**
     * Bulk JPQL delete without cascades or callbacks; because clearAutomatically is false, rows
     * already loaded stay in the persistence context.
     */
    @LicensingTransaction
    @Modifying(clearAutomatically = false)
    @Query("delete from GlsIdentityDataEntity u where u.instance = :instance")
    void deleteInstanceIdentityData(@Param("instance") GlsServerInstance instance);

    /**
     * Sets the same script on every identity row of the instance; entities already loaded keep the
     * old value until refreshed, because the context is not cleared.
     */
    @LicensingTransaction
    @Modifying(clearAutomatically = false)
    @Query("update GlsIdentityDataEntity u set u.checkoutScript= :checkoutScript where u.instance = :instance")
    void updateCheckoutScript(@Param("instance") GlsServerInstance instance,
                              @Param("checkoutScript") String checkoutScript
                              );

}
