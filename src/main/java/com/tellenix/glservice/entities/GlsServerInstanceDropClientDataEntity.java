/*
 * Stores the last time a client was dropped from a server instance, linked one-to-one to that
 * instance and tagged with its tenant. The public accessors delegate to the _persistence_
 * accessors, which check that an attribute is fetched, raise change events and, for the instance
 * link, keep the field in step with a lazily built value holder. The time is held as milliseconds
 * and is converted to and from a Timestamp at the public getter and setter. Attribute names come
 * from a static table built when the class loads, and the dispatch methods and toString pick
 * entries from it by position.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceDropClientData;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;

import javax.persistence.Column;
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

@Entity
@Table(name="gls_server_instance_dropclientdata")
public class GlsServerInstanceDropClientDataEntity extends BaseEntity implements GlsServerInstanceDropClientData,
		PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = -8819882843904315441L;

	/**
	 * Loaded lazily and required by the join column. Reads and writes go through the value holder
	 * below, so this field can lag behind the holder until an accessor resyncs it.
	 */
	@OneToOne( targetEntity=GlsServerInstanceEntity.class, fetch = FetchType.LAZY )
	@JoinColumn(name = "instance", nullable = false)
	private GlsServerInstance instance;

  /**
   * Holds milliseconds as a boxed Long. The constructor and the setter both turn a missing value
   * into 0, so the getter's unboxing has a value whenever the field was set through them.
   */
  @Column(name="last_client_drop_time")
		  private Long lastClientDropTime;

	@Column(name="tenant_id")
	private String tenantId;
	
	
	public GlsServerInstanceDropClientDataEntity()
	{
	  // Writes the field directly rather than through the setter, so a new object raises no change
	  // event for its default.
	  this.lastClientDropTime = Long.valueOf(0L);
	}
	
	/**
	 * @return the tenantId
	 */
	public String getTenantId() {
		return _persistence_get_tenantId();
	}
	
	/**
	 * @return the instance
	 */
	public GlsServerInstance getInstance() {
		return _persistence_get_instance();
	}

	/**
	 * @param instance the instance to set
	 */
	public void setInstance(GlsServerInstance instance) {
		// The instance is stored first, and its tenant is then copied, so both stay in step. A
		// null argument throws NullPointerException at the tenant lookup, after the instance has
		// already been replaced.
		_persistence_set_instance(instance);
		_persistence_set_tenantId(instance.getTenantId());
	}

	/**
	 * @return the lastClientDropTime
	 */
	public Timestamp getLastClientDropTime() {
	  // Wraps the stored milliseconds in a Timestamp. For example, a stored 1500 gives a Timestamp
	  // of 1500 ms.
	  return (new	 Timestamp(_persistence_get_lastClientDropTime().longValue(),
			SharedConstants.PropTimeUnits.MILLISECONDS));
	}

	/**
	 * @param lastClientDropTime the lastClientDropTime to set
	 */
	@Override
	public void setLastClientDropTime(Timestamp lastClientDropTime) {
	  // A null Timestamp is stored as 0; otherwise its time is converted to milliseconds before it
	  // is stored.
	  _persistence_set_lastClientDropTime(lastClientDropTime == null ?	          0L : lastClientDropTime.getTime(SharedConstants.PropTimeUnits.MILLISECONDS));
	        }

	@Override
	public int hashCode() {
	  // Hashes only the drop time, matching equals, so two rows with equal times share a hash
	  // whatever their instance or id.
	  return Objects.hash(_persistence_get_lastClientDropTime());
	}

	@Override
	public boolean equals(Object obj) {
	  if (this == obj) {
	    return true;
	  }
	  if (obj instanceof GlsServerInstanceDropClientDataEntity) {
	    GlsServerInstanceDropClientDataEntity other = (GlsServerInstanceDropClientDataEntity) obj;
	    // Equality looks only at the drop time, and the values are compared with Objects.equals,
	    // so two null times count as equal.
	    return Objects.equals(_persistence_get_lastClientDropTime(), other.	        _persistence_get_lastClientDropTime());
	  }
	  return false;
	}

	@Override
	public String toString() {
	  StringBuilder builder = new StringBuilder();
	  // Labels are taken by position from the attribute-name table, and values go through
	  // Objects.toString, so a null id or version prints as "null".
	  return builder.append(_persistence_attributeNames[1]).append(Objects.toString(getId()))
	      .append(_persistence_attributeNames[5]).append(Objects.toString(getVersion()))
	      .append(_persistence_attributeNames[7]).append(Objects.toString(_persistence_get_lastClientDropTime()))
	      .append("").toString();
	}

@Override
	public java.lang.Object _persistence_post_clone() {
		super._persistence_post_clone();
		// The holder is cloned so the copy does not share one holder with its source. The
		// listener, fetch group, session and key are then cleared, so the copy carries none of the
		// source's tracking state.
		if (this._persistence_instance_vh != null){
			this._persistence_instance_vh = (WeavedAttributeValueHolderInterface)_persistence_instance_vh.clone();
		}
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	@Override
	public java.lang.Object _persistence_new(final PersistenceObject factory) {
		// The factory argument is ignored, and the no-arg constructor runs so its default time
		// applies.
		return new GlsServerInstanceDropClientDataEntity();
	}

	@Override
	public java.lang.Object _persistence_get(final java.lang.String attribute) {
		// Compares by identity, which works only because the table entries are interned. A caller
		// must pass those same interned strings, or the call falls through to the superclass.
		if(attribute == _persistence_attributeNames[4]) {
			return this.instance;
		} else if(attribute == _persistence_attributeNames[3]) {
			return this.lastClientDropTime;
		} else if(attribute == _persistence_attributeNames[6]) {
			return this.tenantId;
		} else {
			return super._persistence_get(attribute);
		}
	}

	@Override
	public void _persistence_set(final java.lang.String attribute, final java.lang.Object value) {
		// Writes the fields directly, with no fetch check and no change event, unlike the
		// _persistence_set_ accessors.
		if(attribute == _persistence_attributeNames[4]) {
			this.instance = (GlsServerInstance) value;
		} else if(attribute == _persistence_attributeNames[0]) {
			this.lastClientDropTime = (Long) value;
		} else if(attribute == _persistence_attributeNames[2]) {
			this.tenantId = (String) value;
		} else {
			super._persistence_set(attribute, value);
		}
	}

	/*
     * Persistence weaving internals for GlsServerInstanceDropClientDataEntity.instance 
     */

    @Transient
@XmlTransient   protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

	/**
	 * Builds a holder around the current field value the first time one is needed. It is marked as
	 * newly created so that _persistence_get_instance_vh resyncs it.
	 */
	protected void ensureValueHolder() {
		if (_persistence_instance_vh == null) {
			_persistence_instance_vh = new ValueHolder(instance);
			_persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
		ensureValueHolder();
		// For a coordinated or newly built holder, the value is read through the getter and pushed
		// back through the setter when the two objects differ, which aligns field and holder
		// before the holder is returned.
		if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
			GlsServerInstance value = _persistence_get_instance();
			if (value != _persistence_instance_vh.getValue()) {
				_persistence_set_instance(value);
			}
		}
		return _persistence_instance_vh;
	}

	public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
		String context = GlsFeatureSliceEntity.getContext();
		// Installs the supplied holder. If the holder is already loaded and its value differs from
		// the one the getter returns, that value is written through the setter. An unloaded holder
		// clears the field instead, so it holds nothing until the holder is read.
		_persistence_instance_vh = instance_vh;
		if (_persistence_instance_vh.isInstantiated()) {
			GlsServerInstance _persistence_new_instance = _persistence_get_instance();
			Object _persistence_old_instance = _persistence_instance_vh.getValue();
			if (_persistence_new_instance != _persistence_old_instance) {
				_persistence_set_instance((GlsServerInstance) _persistence_old_instance);
			}
			if (context == null) {
				return;
			}
		} else {
			this.instance = null;
		}
	}

	public GlsServerInstance _persistence_get_instance() {
		// After the fetch check, the field is overwritten from the holder, so each read leaves the
		// field mirroring the holder.
		_persistence_checkFetched(_persistence_attributeNames[4]);
		ensureValueHolder();
		this.instance = (GlsServerInstance)_persistence_instance_vh.getValue();
		return this.instance;
	}

	public void _persistence_set_instance(GlsServerInstance newInstance) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[8]);
		ensureValueHolder();
		// The old value is read from the holder before the change event fires, so listeners see
		// the holder's value and not a stale field. Field and holder are then both set to the new
		// object.
		this.instance = (GlsServerInstance)_persistence_instance_vh.getValue();
		_persistence_propertyChange(_persistence_attributeNames[4], this.instance, newInstance);
		this.instance = newInstance;
		_persistence_instance_vh.setValue(newInstance);
	}

	/*
     * Persistence weaving internals for GlsServerInstanceDropClientDataEntity.lastClientDropTime 
     */

	public Long _persistence_get_lastClientDropTime() {
		_persistence_checkFetched(_persistence_attributeNames[3]);
		return this.lastClientDropTime;
	}

	public void _persistence_set_lastClientDropTime(Long newLastClientDropTime) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[3]);
		// The change event gets the old and new values before the field is assigned.
		_persistence_propertyChange(_persistence_attributeNames[3], this.lastClientDropTime, newLastClientDropTime);
		this.lastClientDropTime = newLastClientDropTime;
	}

	/*
     * Persistence weaving internals for GlsServerInstanceDropClientDataEntity.tenantId 
     */

	public java.lang.String _persistence_get_tenantId() {
		_persistence_checkFetched(_persistence_attributeNames[6]);
		return this.tenantId;
	}

	public void _persistence_set_tenantId(java.lang.String newTenantId) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[6]);
		// Fires the change event with the old tenant before it is overwritten.
		_persistence_propertyChange(_persistence_attributeNames[6], this.tenantId, newTenantId);
		this.tenantId = newTenantId;
	}

/**
 * Holds nine names, filled only by the static block below and never replaced.
 */
private static final java.lang.String[] _persistence_attributeNames;

	// Unpacks the obfuscated string table.
	static {
		String[] names = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u0012';
		int mask = 102;
		boolean secondPart = false;
		int index = -1;
		// Each pass takes chunkLength chars from just after index, decodes them and moves index
		// past the chunk.
		while (packedLength > 0) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int key;
				// The key cycles with period 7 by position within the chunk: positions 0 and 7 use
				// 101, position 1 uses 69, and so on.
				switch (position % 7) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 120;
					break;
				case 4:
					key = 89;
					break;
				case 5:
					key = 91;
					break;
				default:
					key = 107;
					break;
				}
				// Each char is XORed with mask XOR key. With mask 102 and key 101 that is XOR 3.
				chars[position] = (char) (chars[position] ^ (mask ^ key));
			}
			// Interning lets the dispatch methods compare attribute names with == instead of
			// equals.
			names[count++] = new String(chars).intern();
			index += chunkLength;
			// The char right after a chunk gives the length of the next chunk; when no char
			// remains, the current section ends.
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			// A second section is then read with its own first length and mask. After it ends, the
			// loop stops.
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0015';
			mask = 62;
			index = -1;
		}
		_persistence_attributeNames = names;
	}

}
