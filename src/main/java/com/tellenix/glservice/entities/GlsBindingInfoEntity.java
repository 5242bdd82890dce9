/*
 * JPA entity for table binding_info that stores a binding's sequence number, its type and its
 * detail bytes, exposed through the GlsBindingInfo interface.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBindingInfo;
import com.tellenix.glservice.types.PdBindingType;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table( name = "binding_info" )
public class GlsBindingInfoEntity extends BaseEntity
        implements
            GlsBindingInfo
{

    private static final long serialVersionUID = 8179949619554339826L;

    public GlsBindingInfoEntity()
    {
        super();
    }

    @Column( name = "bind_sequence" )
    private long bindSequence;

    @Column( name = "binding_type" )
    @Enumerated
    private PdBindingType   bindingType;

    @Column( name = "binding_details" )
    private byte[]      bindingDetails;

    public long getBindSequence()
    {
        return bindSequence;
    }

    public void setBindSequence( long bindSequence )
    {
        this.bindSequence = bindSequence;
    }

    @Override
    public PdBindingType getBindingType()
    {
        return bindingType;
    }

    @Override
    public byte[] getBindingDetails()
    {
        // Returns the stored array itself, so callers who modify the result modify the entity's
        // state.
        return bindingDetails;
    }

    public void setBindingType( PdBindingType bType )
    {
        this.bindingType = bType;
    }

    public void setBindingDetails( byte[] bDetails )
    {
        // Stores a copy, so later changes to the caller's array do not reach the entity. A null
        // argument throws NullPointerException on .length.
        this.bindingDetails = Arrays.copyOf( bDetails, bDetails.length );
    }

}
