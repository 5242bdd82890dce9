/*
 * Persists a server instance's capability data: a lazily loaded one-to-one link to the owning
 * server instance, a tenant id copied from that instance, the last update time and hostid, the
 * last back-office connection time and a numeric-version flag. Public accessors convert between
 * Timestamp objects and stored millisecond longs, and they reach the fields only through the
 * _persistence_get_ and _persistence_set_ methods. Those methods implement EclipseLink's weaving
 * interfaces. Each read checks that the attribute is fetched, and each write checks fetch state,
 * then fires a property-change event with the old and new values before storing. The instance link
 * is held in a value holder that the accessors keep in step with the plain field, and attribute
 * names come from a static string table filled when the class loads.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceCapabilityData;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Mapped to its own table, this class serves both as the domain interface implementation and as
 * the object EclipseLink reads and writes through the weaving callbacks below.
 */
@Entity
@Table(name = "gls_server_instance_capadata")
public class GlsServerInstanceCapabilityDataEntity extends BaseEntity implements GlsServerInstanceCapabilityData,
        PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
        PersistenceWeavedChangeTracking {

    private static final long serialVersionUID = 7071684716162417771L;

    /**
     * The field is declared as the interface, so targetEntity names the concrete mapped class, and
     * the join column must always reference an instance.
     */
    @OneToOne(fetch = FetchType.LAZY, targetEntity = GlsServerInstanceEntity.class)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;
  
    /**
     * Stored as epoch milliseconds; 0 stands for a time that has never been set.
     */
    @Column(name = "last_update_time")
    private long lastUpdateTime = 0L;
    
    @Column(name = "last_bo_connection")
    private long lastBackOfficeConnection = 0L;
    
    @Column(name = "use_numeric_version")
    private boolean useNumericVersion;
    /**
     * The overrides give the embedded hostid's two fields their own last_update_ column names in
     * this table.
     */
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "hostidType", column = @Column(name = "last_update_hostidtype")),
        @AttributeOverride(name = "hostidValue", column = @Column(name = "last_update_hostidvalue"))
        })
    private GlsHostIdImplementation lastUpdateHostid;
    
    /**
     * Filled only as a side effect of setInstance, never set directly by the public API.
     */
    @Column(name = "tenant_id")
    private String tenantId;
    
    public String getTenantId() {
        return _persistence_get_tenantId();
    }   

    public GlsServerInstance getInstance() {
        return _persistence_get_instance();
    }
    
    /**
     * The instance must not be null, because its tenant id is read right after linking. Later
     * tenant changes on the instance are not copied here.
     */
    public void setInstance(GlsServerInstance instance) {
        _persistence_set_instance(instance);
        _persistence_set_tenantId(instance.getTenantId());
    }

    public Timestamp getLastUpdateTime() {
        return new Timestamp(_persistence_get_lastUpdateTime(), PropTimeUnits.MILLISECONDS);
    }

    @Override
    public void setLastUpdateTime(Timestamp lastUpdateTime) {
        // The argument must not be null; only its millisecond value is kept.
        this._persistence_set_lastUpdateTime(lastUpdateTime.getMilliseconds());
    }

    public GlsHostid getLastUpdateHostid() {
        return _persistence_get_lastUpdateHostid();
    }

    public void setLastUpdateHostid(GlsHostid lastUpdateHostid) {
        // Converts any GlsHostid into the embeddable implementation type that the mapping needs.
        this._persistence_set_lastUpdateHostid(GlsHostIdImplementation.copyOf(lastUpdateHostid));
    }

    /**
     * Return the last update time in case the hostid of this capa data entity matches
     * the given hostid. Otherwise, return 0.
     */
    public Timestamp getLastUpdateTimeForHostId(HostId hostid) {
        // If no hostid is stored, the result is 0 and the argument is never touched; otherwise the
        // argument must be non-null. For example, with a matching hostid and 1500 stored, the
        // result is 1500 ms; on any mismatch it is 0.
        if (this._persistence_get_lastUpdateHostid() != null && hostid.equals(this._persistence_get_lastUpdateHostid().toHostId()) ) {
            return new Timestamp(_persistence_get_lastUpdateTime(), PropTimeUnits.MILLISECONDS);
        }
        return new Timestamp(0L, PropTimeUnits.MILLISECONDS);
    }
               
    @Override
    public Timestamp getLastBackOfficeConnection() {
       return new Timestamp(_persistence_get_lastBackOfficeConnection(), PropTimeUnits.MILLISECONDS);
    }
    @Override
    public void setLastBackOfficeConnection(Timestamp lastCloudConnection) {
        // Null clears the stored value to 0; otherwise the timestamp is converted to milliseconds
        // before storing.
        this._persistence_set_lastBackOfficeConnection(lastCloudConnection == null ? 0 : lastCloudConnection.getTime(PropTimeUnits.MILLISECONDS));
    }   
    
    public boolean isUseNumericVersion() {
       return _persistence_get_useNumericVersion(); 
    }
    public void setUseNumericVersion(boolean useNumericVersion) {
        this._persistence_set_useNumericVersion(useNumericVersion);
    }
        
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike. Id, version,
        // instance, tenant and the flag are left out, so two rows with the same times and hostid
        // compare equal.
        return Objects.hash(_persistence_get_lastUpdateTime(), _persistence_get_lastUpdateHostid(), _persistence_get_lastBackOfficeConnection() );
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Subclass instances also pass this check and are compared on the same three fields.
        if (obj instanceof GlsServerInstanceCapabilityDataEntity) {
        	GlsServerInstanceCapabilityDataEntity other = (GlsServerInstanceCapabilityDataEntity) obj;
            return Objects.equals( _persistence_get_lastUpdateTime(), other._persistence_get_lastUpdateTime()) && 
                   Objects.equals( _persistence_get_lastUpdateHostid(), other._persistence_get_lastUpdateHostid()) &&
                   Objects.equals( _persistence_get_lastBackOfficeConnection(), other._persistence_get_lastBackOfficeConnection() );
        }
        return false;        
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each table entry is a label placed before the value that follows it; id and version come
        // from BaseEntity.
        builder.append(stringTable[2]);
        builder.append(getId());
        builder.append(stringTable[3]);
        builder.append(getVersion());
        builder.append(stringTable[7]);
        builder.append(Objects.toString(_persistence_get_lastUpdateTime()));
        builder.append(stringTable[12]);
        builder.append(_persistence_get_lastUpdateHostid());
        builder.append(stringTable[1]);
        builder.append(Objects.toString(_persistence_get_lastBackOfficeConnection()));
        builder.append(stringTable[6]);
        builder.append(Objects.toString(_persistence_get_useNumericVersion()));
        return builder.append("").toString();
    }

	/**
	 * PersistenceWeavedFetchGroups, PersistenceObject, PersistenceWeavedLazy, PersistenceWeaved, PersistenceWeavedChangeTracking
	 */
    
	@Override
	public Object _persistence_post_clone() {
		// The superclass state is reset first, then this class's own weaving state.
		super._persistence_post_clone();
		// The lazy holder is cloned so that the copy and the original do not share one holder,
		// where setting the instance on one would change the other.
		if (this._persistence_instance_vh != null) {
			this._persistence_instance_vh = (WeavedAttributeValueHolderInterface) this._persistence_instance_vh.clone();
		}
		// The copy starts with no change listener, fetch group, session or cached primary key, so
		// it is not tied to the original's tracking.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	
	@Override
	public Object _persistence_new(PersistenceObject parent) {
		return new GlsServerInstanceCapabilityDataEntity();
	}
	
	@Override
	public Object _persistence_get(String name) {
		// Names are compared by reference (==), so callers must pass the same interned String
		// instances that the table holds. A name that matches nothing falls through to the
		// superclass.
		if(name == stringTable[8]) {
			return this.lastBackOfficeConnection;
		}
		if(name == stringTable[5]) {
			return this.lastUpdateHostid;
		}
		if(name == stringTable[13]) {
			return this.instance;
		}
		if(name == stringTable[10]) {
			return this.useNumericVersion;
		}
		if(name == stringTable[15]) {
			return this.tenantId;
		}
		if(name == stringTable[17]) {
			return this.lastUpdateTime;
		}
		// Attributes that this class does not declare, such as those of BaseEntity, are handled by
		// the superclass.
		return super._persistence_get(name);
	}
	
	@Override
	public void _persistence_set(String name, Object value) {
		if(name == stringTable[8]) {
			// The casts require the boxed type of each field; a null value for a primitive field
			// throws on unboxing.
			this.lastBackOfficeConnection = (Long) value;
			return;
		}
		if(name == stringTable[5]) {
			this.lastUpdateHostid = (GlsHostIdImplementation) value;
			return;
		}
		if(name == stringTable[13]) {
			this.instance = (GlsServerInstance) value;
			return;
		}
		if(name == stringTable[10]) {
			this.useNumericVersion = (Boolean) value;
			return;
		}
		if(name == stringTable[14]) {
			this.tenantId = (String) value;
			return;
		}
		if(name == stringTable[17]) {
			this.lastUpdateTime = (Long) value;
			return;
		}
		// The same fallback as in _persistence_get, for inherited attributes.
		super._persistence_set(name, value);
	}
	
	/**
	 * PersistenceWeavedFetchGroups, PersistenceObject, PersistenceWeavedLazy, PersistenceWeaved, PersistenceWeavedChangeTracking
	 */
	
	public long _persistence_get_lastBackOfficeConnection() {
		this.checkAttributeFetched(stringTable[0]);
		return this.lastBackOfficeConnection;
	}
	
	public void _persistence_set_lastBackOfficeConnection(long lastBackOfficeConnection) {
		this.checkAttributeFetchedForSet(stringTable[8]);
		// The event fires before the assignment, so listeners receive the real old value. The
		// primitives are boxed because the event carries objects.
		this.firePropertyChange(stringTable[8], new Long(this.lastBackOfficeConnection),
				new Long(lastBackOfficeConnection));
		this.lastBackOfficeConnection = lastBackOfficeConnection;
	}
	
	public GlsHostIdImplementation _persistence_get_lastUpdateHostid() {
		this.checkAttributeFetched(stringTable[5]);
		return this.lastUpdateHostid;
	}
	
	public void _persistence_set_lastUpdateHostid(GlsHostIdImplementation lastUpdateHostid) {
		this.checkAttributeFetchedForSet(stringTable[4]);
		this.firePropertyChange(stringTable[5], this.lastUpdateHostid, lastUpdateHostid);
		this.lastUpdateHostid = lastUpdateHostid;
	}
	/**
	 * Transient and XML-transient, so the holder is neither persisted nor marshalled.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_instance_vh;
	
	/**
	 * Creates the holder on first use, seeded with whatever the plain field holds, and flags it as
	 * newly created so that the next holder access syncs it.
	 */
	protected void ensureInstanceValueHolder() {
		if (this._persistence_instance_vh == null) {
			this._persistence_instance_vh = new ValueHolder(this.instance);
			this._persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
		this.ensureInstanceValueHolder();
		// The holder is re-synced only when it tracks the property or was just created, so that a
		// holder installed by the persistence layer is not overwritten.
		if (this._persistence_instance_vh.isCoordinatedWithProperty()
				|| this._persistence_instance_vh.isNewlyWeavedValueHolder()) {
			GlsServerInstance newInstance = this._persistence_get_instance();
			if (newInstance != this._persistence_instance_vh.getValue()) {
				// Writing through the setter updates both the field and the holder and fires a
				// change event.
				this._persistence_set_instance(newInstance);
			}
		}
		return this._persistence_instance_vh;
	}
	
	public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
		String context = GlsFeatureSliceEntity.getContext();
		this._persistence_instance_vh = instance_vh;
		// For an instantiated holder, the field is brought in line with the fetched value.
		// Otherwise the field is cleared, so the next read goes through the holder.
		if (this._persistence_instance_vh.isInstantiated()) {
			GlsServerInstance newInstance = this._persistence_get_instance();
			GlsServerInstance fetchedInstance = (GlsServerInstance) this._persistence_instance_vh.getValue();
			if (newInstance != fetchedInstance) {
				this._persistence_set_instance(fetchedInstance);
			}
			if (context == null) {
				return;
			}
		} else {
			this.instance = null;
		}
	}
	
	public GlsServerInstance _persistence_get_instance() {
		this.checkAttributeFetched(stringTable[13]);
		this.ensureInstanceValueHolder();
		// The holder is the source of truth, so every read refreshes the field from it. A lazy
		// holder may load the instance at this point.
		this.instance = (GlsServerInstance) this._persistence_instance_vh.getValue();
		return this.instance;
	}
	
	public void _persistence_set_instance(GlsServerInstance instance) {
		this.checkAttributeFetchedForSet(stringTable[16]);
		this.ensureInstanceValueHolder();
		// The field is refreshed from the holder before the event fires, so the event reports the
		// real old value and not a stale field.
		this.instance = (GlsServerInstance) this._persistence_instance_vh.getValue();
		this.firePropertyChange(stringTable[13], this.instance, instance);
		this.instance = instance;
		// The field and the holder are both updated, so later reads through either one agree.
		this._persistence_instance_vh.setValue(instance);
	}
	
	public boolean _persistence_get_useNumericVersion() {
		this.checkAttributeFetched(stringTable[9]);
		return this.useNumericVersion;
	}
	
	public void _persistence_set_useNumericVersion(boolean useNumericVersion) {
		this.checkAttributeFetchedForSet(stringTable[10]);
		this.firePropertyChange(stringTable[10], new Boolean(this.useNumericVersion),
				new Boolean(useNumericVersion));
		this.useNumericVersion = useNumericVersion;
	}
	
	public String _persistence_get_tenantId() {
		this.checkAttributeFetched(stringTable[15]);
		return this.tenantId;
	}
	
	public void _persistence_set_tenantId(String tenantId) {
		this.checkAttributeFetchedForSet(stringTable[15]);
		this.firePropertyChange(stringTable[15], this.tenantId, tenantId);
		this.tenantId = tenantId;
	}
	
	public long _persistence_get_lastUpdateTime() {
		this.checkAttributeFetched(stringTable[17]);
		return this.lastUpdateTime;
	}
	
	public void _persistence_set_lastUpdateTime(long lastUpdateTime) {
		this.checkAttributeFetchedForSet(stringTable[11]);
		this.firePropertyChange(stringTable[17], new Long(this.lastUpdateTime), new Long(lastUpdateTime));
		this.lastUpdateTime = lastUpdateTime;
	}
	
    private static final String[] stringTable;

    // Decodes the string table from its XOR-encoded chunks.
    static {
        // Holds 18 slots, matching indices 0 to 17 used by the accessors above.
        String[] strings = new String[18];
        int stringsIndex = 0;
        String packedString = "";
        int packedStringLength = "".length();
        char chunkLength = '\u0018';
        int packedStringIndex = -1;
        // With no packed data, the table is published as it is and the decoding loop never runs.
        if (packedStringLength == 0) {
            stringTable = strings;
        } else
        main_loop:
        while (true) {
            // Each pass of the outer loop reads the chunk length stored in the character just
            // before the chunk, then decodes that chunk with key 20.
            int key = 20;
            packedStringIndex++;
            String chunk = packedString.substring(packedStringIndex, packedStringIndex + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles with the character position modulo 7 and is combined with
                    // the current key, so the same character decodes differently at different
                    // offsets.
                    switch (index % 7) {
                        case 0:
                            mask = 117;
                            break;
                        case 1:
                            mask = 92;
                            break;
                        case 2:
                            mask = 40;
                            break;
                        case 3:
                            mask = 61;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 45;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Interning makes the decoded names the canonical instances, which the ==
                // comparisons above depend on.
                String decoded = new String(chars).intern();
                // Stage -1 marks chunks from the first packed string: after storing one, the next
                // length is read and the outer loop restarts. When that string runs out, a second
                // packed string with an initial chunk length of 8 takes its place.
                switch (stage) {
                    case 0:
                        strings[stringsIndex++] = decoded;
                        // In stage 0 the inner loop keeps decoding with key 21 until the data runs
                        // out, and only then is the table published.
                        if ((packedStringIndex += chunkLength) < packedStringLength) {
                            chunkLength = packedString.charAt(packedStringIndex);
                            break;
                        }
                        stringTable = strings;
                        break main_loop;
                    default:
                        strings[stringsIndex++] = decoded;
                        if ((packedStringIndex += chunkLength) < packedStringLength) {
                            chunkLength = packedString.charAt(packedStringIndex);
                            continue main_loop;
                        }
                        packedString = "";
                        packedStringLength = "".length();
                        chunkLength = '\b';
                        packedStringIndex = -1;
                        break;
                }
                // The rest of the data is decoded with key 21, starting just past the length
                // character.
                key = 21;
                packedStringIndex++;
                chunk = packedString.substring(packedStringIndex, packedStringIndex + chunkLength);
                stage = 0;
            }
        }
	}
	
}
