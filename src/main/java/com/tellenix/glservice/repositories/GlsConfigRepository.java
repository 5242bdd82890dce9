/*
 * Reads configuration entries, each of which is either global, with no configSet, or belongs to
 * one configuration set. Fixed-arity overloads fetch the entries of one to five sets, and each
 * WithGlobal twin also includes the global entries. Results have no ordering, so the caller
 * decides which entry wins when a name appears at several levels. The two get methods return one
 * named entry from a set or from the global level.
 */
package com.tellenix.glservice.repositories;

import com.tellenix.glservice.entities.GlsConfigEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GlsConfigRepository extends JpaRepository<GlsConfigEntity, Long>, JpaSpecificationExecutor<GlsConfigEntity> {
    @Override
    Optional<GlsConfigEntity> findById(Long id);

    /**
     * Returns only global entries, those whose configSet is null.
     */
    @Query("select c from GlsConfigEntity c where c.configSet is null")
    List<GlsConfigEntity> getGlobalList();
    @Query("select c from GlsConfigEntity c where c.configSet.id = :id1")
    List<GlsConfigEntity> getList(@Param("id1")Long id1);
    /**
     * Fetches the global entries and those of set id1 in a single query.
     */
    @Query("select c from GlsConfigEntity c where c.configSet is null or c.configSet.id = :id1")
    List<GlsConfigEntity> getListWithGlobal(@Param("id1")Long id1);

    /**
     * The overloads differ only in how many set ids they take, up to five; repeating an id gives
     * the same rows as listing it once.
     */
    @Query("select c from GlsConfigEntity c where c.configSet.id in (:id1, :id2)")
    List<GlsConfigEntity> getList(@Param("id1")Long id1, @Param("id2")Long id2);
    @Query("select c from GlsConfigEntity c where c.configSet is null or c.configSet.id in (:id1, :id2)")
    List<GlsConfigEntity> getListWithGlobal(@Param("id1")Long id1, @Param("id2")Long id2);

    @Query("select c from GlsConfigEntity c where c.configSet.id in (:id1, :id2, :id3)")
    List<GlsConfigEntity> getList(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3);
    @Query("select c from GlsConfigEntity c where c.configSet is null or c.configSet.id in (:id1, :id2, :id3)")
    List<GlsConfigEntity> getListWithGlobal(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3);

    @Query("select c from GlsConfigEntity c where c.configSet.id in (:id1, :id2, :id3, :id4)")
    List<GlsConfigEntity> getList(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3, @Param("id4")Long id4);
    @Query("select c from GlsConfigEntity c where c.configSet is null or c.configSet.id in (:id1, :id2, :id3, :id4)")
    List<GlsConfigEntity> getListWithGlobal(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3, @Param("id4")Long id4);

    @Query("select c from GlsConfigEntity c where c.configSet.id in (:id1, :id2, :id3, :id4, :id5)")
    List<GlsConfigEntity> getList(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3, @Param("id4")Long id4, @Param("id5")Long id5);
    @Query("select c from GlsConfigEntity c where c.configSet is null or c.configSet.id in (:id1, :id2, :id3, :id4, :id5)")
    List<GlsConfigEntity> getListWithGlobal(@Param("id1")Long id1, @Param("id2")Long id2, @Param("id3")Long id3, @Param("id4")Long id4, @Param("id5")Long id5);

    /**
     * Returns one named entry in set id; no match gives null, and duplicates of the name within
     * the set make Spring Data throw.
     */
    @Query("select c from GlsConfigEntity c where c.name = :name and c.configSet.id = :id")
    GlsConfigEntity get(@Param("name") String name, @Param("id")Long id);
    /**
     * Looks only at the global level and ignores any set-specific entry with the same name.
     */
    @Query("select c from GlsConfigEntity c where c.name = :name and c.configSet is null")
    GlsConfigEntity get(@Param("name")String name);
}
