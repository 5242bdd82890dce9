/*
 * Stores the last reservation time of a server instance, linked one-to-one to that instance and
 * tagged with its tenant. The time is a primitive long, so it can never be null, and it is boxed
 * only for change events, hashing and equality. The public accessors delegate to the _persistence_
 * accessors, which check that an attribute is fetched and raise change events. The instance link
 * is kept in step with a lazily built value holder. Attribute names come from a static table built
 * at class load, and the dispatch methods and toString pick entries from it by position.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceReservationData;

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
@Table(name="")
public class GlsServerInstanceReservationDataEntity extends BaseEntity implements GlsServerInstanceReservationData,
		PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = -2573760964154802909L;

	/**
	 * Loaded lazily and required by the join column. Access goes through the value holder below,
	 * so this field can lag behind the holder until an accessor resyncs it.
	 */
	@OneToOne( targetEntity=GlsServerInstanceEntity.class, fetch = FetchType.LAZY )
	@JoinColumn(name = "instance", nullable = false)
	private GlsServerInstance instance;

	
	/**
	 * A primitive value that defaults to 0 when no time has been set.
	 */
	@Column(name = "last_reservation_time")
	private long lastReservationTime;

	@Column(name="tenant_id")
	private String tenantId;
	
	
	public GlsServerInstanceReservationDataEntity()
	{
	  // Writes the field directly, so construction raises no change event.
	  this.lastReservationTime = 0L;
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
		// The instance is stored first and its tenant copied after. A null argument throws
		// NullPointerException at the tenant lookup, after the instance is already replaced.
		_persistence_set_instance(instance);
		_persistence_set_tenantId(instance.getTenantId());
	}

	/**
	 * @return the lastReservationTime
	 */
	public long getLastReservationTime() {
		return _persistence_get_lastReservationTime();
	}

	/**
	 * @param lastReservationTime the lastReservationTime to set
	 */
	@Override
	public void setLastReservationTime(long lastReservationTime) {
	  _persistence_set_lastReservationTime(lastReservationTime);
	}
	
	@Override
	public int hashCode() {
	  // Hashes only the reservation time, boxed by Objects.hash, which matches equals.
	  return Objects.hash(_persistence_get_lastReservationTime());
	}

	@Override
	public boolean equals(Object obj) {
	  if (this == obj) {
	    return true;
	  }
	  if (obj instanceof GlsServerInstanceReservationDataEntity) {
	    GlsServerInstanceReservationDataEntity other = (GlsServerInstanceReservationDataEntity) obj;
	    // Only the reservation time counts for equality. For example, two rows both at 0 are equal
	    // even when their instances differ.
	    return Objects.equals(Long.valueOf(_persistence_get_lastReservationTime()),
	      Long.valueOf(other._persistence_get_lastReservationTime()));
	  }
	  return false;
	}

	@Override
	public String toString() {
	  StringBuilder builder = new StringBuilder();
	  // Labels come by position from the attribute-name table, and the id and version go through
	  // Objects.toString, so a null prints as "null".
	  return builder.append(_persistence_attributeNames[8]).append(Objects.toString(getId()))
	      .append(_persistence_attributeNames[3]).append(Objects.toString(getVersion()))
	      .append(_persistence_attributeNames[5]).append(Objects.toString(Long.valueOf(_persistence_get_lastReservationTime())))
	      .append("").toString();
	}

@Override
	public java.lang.Object _persistence_post_clone() {
		super._persistence_post_clone();
		// The holder is cloned so that source and copy do not share it. The listener, fetch group,
		// session and key are then cleared, so the copy carries none of the source's tracking
		// state.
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
		// The factory argument is ignored, and the no-arg constructor supplies the 0 default.
		return new GlsServerInstanceReservationDataEntity();
	}

	@Override
	public java.lang.Object _persistence_get(final java.lang.String attribute) {
		// Identity comparison works only with the interned table entries. The long field is
		// autoboxed on return.
		if(attribute == _persistence_attributeNames[4]) {
			return this.lastReservationTime;
		} else if(attribute == _persistence_attributeNames[0]) {
			return this.instance;
		} else if(attribute == _persistence_attributeNames[7]) {
			return this.tenantId;
		} else {
			return super._persistence_get(attribute);
		}
	}

	@Override
	public void _persistence_set(final java.lang.String attribute, final java.lang.Object value) {
		if(attribute == _persistence_attributeNames[4]) {
			// The cast to Long is unboxed into the primitive field, so a null value throws
			// NullPointerException here.
			this.lastReservationTime = (Long) value;
		} else if(attribute == _persistence_attributeNames[0]) {
			this.instance = (GlsServerInstance) value;
		} else if(attribute == _persistence_attributeNames[7]) {
			this.tenantId = (String) value;
		} else {
			super._persistence_set(attribute, value);
		}
	}

	/*
     * Persistence weaving internals for GlsServerInstanceReservationDataEntity.lastReservationTime 
     */

	public long _persistence_get_lastReservationTime() {
		// Returns the primitive directly after the fetch check, with no boxing.
		_persistence_checkFetched(_persistence_attributeNames[1]);
		return this.lastReservationTime;
	}

	public void _persistence_set_lastReservationTime(long newLastReservationTime) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[4]);
		// Both values are boxed for the change event, which takes objects, and the event fires
		// before the field changes.
		_persistence_propertyChange(_persistence_attributeNames[4], new Long(this.lastReservationTime), new Long(newLastReservationTime));
		this.lastReservationTime = newLastReservationTime;
	}

	/*
     * Persistence weaving internals for GlsServerInstanceReservationDataEntity.instance 
     */

    @Transient
@XmlTransient   protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

	/**
	 * Creates the holder around the current field on first use and marks it newly created so
	 * _persistence_get_instance_vh resyncs it.
	 */
	protected void ensureValueHolder() {
		if (_persistence_instance_vh == null) {
			_persistence_instance_vh = new ValueHolder(instance);
			_persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
		ensureValueHolder();
		// A coordinated or newly built holder is resynced by reading through the getter and
		// writing back through the setter when the objects differ.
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
		// Installs the given holder. A loaded holder whose value differs from the getter's result
		// has that value written through the setter. An unloaded holder clears the field until it
		// is read.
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
		// After the fetch check, the field is refreshed from the holder, so each read leaves field
		// and holder in agreement.
		_persistence_checkFetched(_persistence_attributeNames[2]);
		ensureValueHolder();
		this.instance = (GlsServerInstance)_persistence_instance_vh.getValue();
		return this.instance;
	}

	public void _persistence_set_instance(GlsServerInstance newInstance) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[0]);
		ensureValueHolder();
		// The previous value is taken from the holder so the change event reports it, and then
		// field and holder both receive the new object.
		this.instance = (GlsServerInstance)_persistence_instance_vh.getValue();
		_persistence_propertyChange(_persistence_attributeNames[0], this.instance, newInstance);
		this.instance = newInstance;
		_persistence_instance_vh.setValue(newInstance);
	}

	/*
     * Persistence weaving internals for GlsServerInstanceReservationDataEntity.tenantId 
     */

	public java.lang.String _persistence_get_tenantId() {
		_persistence_checkFetched(_persistence_attributeNames[6]);
		return this.tenantId;
	}

	public void _persistence_set_tenantId(java.lang.String newTenantId) {
		_persistence_checkFetchedForSet(_persistence_attributeNames[7]);
		// Raises the change event with the old tenant before assigning the new one.
		_persistence_propertyChange(_persistence_attributeNames[7], this.tenantId, newTenantId);
		this.tenantId = newTenantId;
	}

private static final java.lang.String[] _persistence_attributeNames;

	// Unpacks the obfuscated string table.
	static {
		// Nine slots are filled in order by count as each chunk is decoded.
		String[] names = new String[9];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\b';
		int mask = 86;
		boolean secondPart = false;
		int index = -1;
		// Each pass decodes chunkLength chars after index and then moves index past them.
		while (packedLength > 0) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int key;
				// The key repeats every 7 positions within a chunk. Position 0 uses 75, position 1
				// uses 19, and position 7 uses 75 again.
				switch (position % 7) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 116;
					break;
				case 4:
					key = 32;
					break;
				case 5:
					key = 84;
					break;
				default:
					key = 24;
					break;
				}
				// Each char is XORed with mask XOR key. With mask 86 and key 75 that is XOR 29.
				chars[position] = (char) (chars[position] ^ (mask ^ key));
			}
			// Entries are interned so that the dispatch methods can match them with ==.
			names[count++] = new String(chars).intern();
			index += chunkLength;
			// The char after a chunk gives the next chunk's length, and the section ends when no
			// chars remain.
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			// A second section follows with its own mask and first length, and the loop breaks
			// when that one ends.
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			mask = 25;
			index = -1;
		}
		_persistence_attributeNames = names;
	}
}
