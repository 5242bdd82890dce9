package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsClientEntity;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

/**
 * The <code>EqualityColumnSpecFactory</code> class is a source of {@link GlsClientEntity}
 * specifications that match a single column by equality.
 * @see Specification
 */
class EqualityColumnSpecFactory implements GlsClientSpecificationSource {
    final String columnName;

    public EqualityColumnSpecFactory(final String columnName) {
        super();
        this.columnName = columnName;
    }

    /**
     * Create a specification that matches entities whose <code>columnName</code> column value
     * equals <code>hostId</code>.
     * @param hostId String containing the value to match.
     * @return Specification<GlsClientEntity>
     */
    @Override
    public Specification<GlsClientEntity> byHostId(final String hostId) {
        return (Specification<GlsClientEntity> & Serializable)
        (root, query, builder) ->
            builder.equal(root.<String>get(columnName),
                          hostId);
    }
}
