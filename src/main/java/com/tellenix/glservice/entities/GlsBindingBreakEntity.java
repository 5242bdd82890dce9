/*
 * JPA entity for table binding_breaks that records when a binding break happened and the last
 * server clock time seen, both stored as milliseconds.
 */
package com.tellenix.glservice.entities;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table( name = "binding_breaks" )
public class GlsBindingBreakEntity extends BaseEntity
{

    @Column( name = "break_time" )
    private long breakTime;

    @Column( name = "last_server_time" )
    private long lastServerTime;

    public GlsBindingBreakEntity()
    {
        super();
    }

    public Timestamp getBreakTime()
    {
        // A stored 0 is treated as "no break time", so callers get null instead of a Timestamp at
        // the epoch.
        return breakTime == 0 ? null : new Timestamp( breakTime, SharedConstants.PropTimeUnits.MILLISECONDS );
    }

    public void setExpirationTime( final Timestamp t )
    {
        // This setter writes breakTime, the field read by getBreakTime. t must be non-null because
        // it is dereferenced.
        breakTime = t.getMilliseconds();

    }

    /** The latest server clock time seen, in milliseconds; 0 if none was stored. */
    public long getLastServerTime()
    {
        return lastServerTime;
    }

    public void setLastServerTime( final long lastServerTime )
    {
        this.lastServerTime = lastServerTime;
    }

}
