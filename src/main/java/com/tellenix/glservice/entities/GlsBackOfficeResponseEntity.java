/*
 * JPA entity for table gls_bo_resp_data. It holds one back-office response blob for a host id,
 * owned by a server instance row through the non-null instance join column. Before each insert or
 * update, the tenant id is copied from that instance. The update time is stored as raw
 * milliseconds and handed out as a new Timestamp on each read. equals and hashCode cover the base
 * entity state plus every mapped field except the tenant id, comparing the response by content.
 * Instances are normally assembled through GlsBackOfficeResponseEntity$Builder.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponse;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.util.Arrays;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

@Entity
@Table( name = "gls_bo_resp_data" )
public class GlsBackOfficeResponseEntity extends BaseEntity implements GlsBackOfficeResponse {

    static final long serialVersionUID = -2209393144965726650L;

    /**
     * Filled once by the static initializer through decodeStrings. toString reads fixed slots from
     * it as label text.
     */
    private static final String[] STRINGS = new String[17];

    static {
        int next = decodeStrings( "", '\r', 83, 0 );
        // Starts at the index the first run returned, so the second run fills the slots after the
        // first one instead of overwriting them.
        decodeStrings( "", '\b', 110, next );
    }

    @ManyToOne(targetEntity = GlsServerInstanceEntity.class)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance   instance;

    @Embedded
    private GlsHostIdImplementation              hostid;

    @Column(name = "mod_time")
    private long                          updateTime;

    @Basic
    @Lob
    @Column(name = "response")
    private byte[]                        response;

    @Column(name = "need_confirmation")
    private boolean                       needConfirmation;
    
    @Column(name = "tenant_id")
    private String tenantId;

    public GlsBackOfficeResponseEntity() {

    }

	/**
	 * @return the tenantId
	 */
	public String getTenantId() {
		return tenantId;
	}

    
    /**
     * Runs before insert and before update. It dereferences instance, so setInstance must be
     * called before the entity is persisted or merged.
     */
    @PrePersist
	@PreUpdate
	public void updateTenantId()
	{
	    tenantId = instance.getTenantId(); 
	}

    @Override
    public GlsServerInstance getInstance() {
        return instance;
    }

    public void setInstance(GlsServerInstance instance) {
        this.instance = instance;
    }

    @Override
    public GlsHostid getHostid() {
        return hostid;
    }

    public void setHostid(GlsHostid hostid) {
        // Stores a GlsHostIdImplementation copy made by copyOf, so the embedded field is always of
        // that type whatever implementation the caller passed.
        this.hostid = GlsHostIdImplementation.copyOf( hostid );
    }

    @Override
    public Timestamp getUpdateTime() {
        // A new Timestamp is built on every call. Equality checks on the update time therefore
        // rely on Timestamp.equals rather than identity.
        return new Timestamp( updateTime, SharedConstants.PropTimeUnits.MILLISECONDS );
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        // Stores the caller's array reference without copying. getResponse also returns that same
        // reference.
        this.response = response;
    }

    @Override
    public boolean isConfirmationNeeded() {
        return needConfirmation;
    }

    public void setConfirmationNeeded(boolean confirmationNeeded) {
        this.needConfirmation = confirmationNeeded;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append( STRINGS[1] )
        .append( super.toString() )
        .append( STRINGS[7] )
        .append( LogFormatter.format( getInstance() ) )
        .append( STRINGS[6] )
        .append( getHostid() )
        .append( STRINGS[0] )
        .append( getUpdateTime())
        .append( STRINGS[12] )
        .append( isConfirmationNeeded() )
        .append( "" );
        return builder.toString();
    }

    @Override
    public boolean equals( final Object o ) {
        if( o == this )
            return true;
        if( ! (o instanceof GlsBackOfficeResponseEntity) )
            return false;
        final GlsBackOfficeResponseEntity other = (GlsBackOfficeResponseEntity) o;
        // Base entity state is compared first, so two rows that differ there are unequal even if
        // every field below matches.
        if( !super.equals( other ) )
        	return false;
        if( getInstance() == null ? other.getInstance() != null : !getInstance().equals( other.getInstance() ) )
            return false;
        if( getHostid() == null ? other.getHostid() != null : !getHostid().equals( other.getHostid() ) )
        	return false;
        if( getUpdateTime() == null ? other.getUpdateTime() != null : !getUpdateTime().equals( other.getUpdateTime() ) )
            return false;
        // Compares the array contents, not the references, which keeps it in line with
        // Arrays.hashCode in hashCode.
        if( getResponse() == null ? other.getResponse() != null : !Arrays.equals( getResponse(), other.getResponse() ) )
            return false;
        if( isConfirmationNeeded() != other.isConfirmationNeeded())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((getInstance() == null) ? 0 : getInstance().hashCode());
        result = prime * result + ((getHostid() == null) ? 0 : getHostid().hashCode());
        result = prime * result + ((getUpdateTime() == null) ? 0 : getUpdateTime().hashCode());
        result = prime * result + ((getResponse() == null) ? 0 : Arrays.hashCode(getResponse()));
        // Uses fixed constants in place of Boolean.hashCode; 13 and 7 keep the two flag states
        // distinct in the hash.
        result = prime * result + (isConfirmationNeeded() ? 13 : 7);
        return result;
    }

    /**
     * Decodes a packed run of length-prefixed, XOR-masked strings into STRINGS,
     * starting at the given index; returns the next free index.
     */
    private static int decodeStrings( String packed, int firstLength, int key, int index ) {
        // The first segment's length comes from the argument. Each later segment is prefixed by
        // one char whose value is its length. An empty input fills nothing and returns the index
        // unchanged.
        int length = firstLength;
        int pos = 0;
        if( packed.isEmpty() )
            return index;
        while( true ) {
            char[] chars = packed.substring( pos, pos + length ).toCharArray();
            for( int i = 0; i < chars.length; i++ ) {
                // The XOR mask cycles with period 7 over each segment's own positions. For
                // example, position 8 gives 8 % 7 = 1, so it uses key ^ mask(1) = key ^ 49.
                chars[i] = (char) (chars[i] ^ (key ^ mask( i % 7 )));
            }
            STRINGS[index++] = new String( chars ).intern();
            pos += length;
            if( pos >= packed.length() )
                return index;
            // The char right after a segment is read as the next segment's length, and pos then
            // skips past it.
            length = packed.charAt( pos );
            pos++;
        }
    }

    private static int mask( int position ) {
        switch( position ) {
            case 0:
                return 56;
            case 1:
                return 49;
            case 2:
                return 127;
            case 3:
                return 5;
            case 4:
                return 117;
            case 5:
                return 76;
            default:
                return 87;
        }
    }
}
