/*
 * Defines a JPA entity mapped to gls_anchor_data that adds one int column, seq_num, to BaseEntity.
 * It implements the EclipseLink weaving interfaces directly. The public getter and setter go
 * through _persistence_get_seqNum and _persistence_set_seqNum, which check that the attribute is
 * fetched, and the setter also fires a property change before assigning. The generic
 * _persistence_get and _persistence_set dispatch on the attribute name and pass other names to
 * BaseEntity. Attribute names and toString labels come from a lookup array filled at class load.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * 
 *         Persistent implementation of AnchorData objects
 *
 */
@Entity
@Table(name = "gls_anchor_data")
@Cache
public class GlsAnchorDataEntity extends BaseEntity implements GlsAnchorData, PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {

	// Serialization unique ID
	static final long serialVersionUID = 867713717669544121L;

	@Column(name = "seq_num")
	private int seqNum;

	public GlsAnchorDataEntity() {
		super();
	}

	/**
	 * Assigns the field directly, so no fetch check or change event occurs during construction.
	 */
	public GlsAnchorDataEntity(final int seqNum) {
		this.seqNum = seqNum;
	}

	public Integer getSeqNum() {
		return _persistence_get_seqNum();
	}

	/**
	 * The Integer is auto-unboxed, so passing null throws NullPointerException.
	 */
	public void setSeqNum(final Integer seqNum) {
		_persistence_set_seqNum(seqNum);
	}

	/**
	 * Mixes the BaseEntity hash with seqNum, matching equals, which needs the same class, equal
	 * base state and an equal seqNum.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(getSeqNum());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so an instance of a subclass is never equal to this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		GlsAnchorDataEntity other = (GlsAnchorDataEntity) obj;
		return super.equals(other) && Objects.equals(getSeqNum(), other.getSeqNum());
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append(lookupStrings[2])
				.append(super.toString())
				.append(lookupStrings[3])
				.append(Objects.toString(getSeqNum()))
				.append("")
				.toString();
	}

	/**
	 * After the base clone step, the listener, fetch group, session and primary key are reset to
	 * null in the copy rather than shared with the source.
	 */
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject source) {
		return new GlsAnchorDataEntity();
	}

	@Override
	public Object _persistence_get(String attribute) {
		// Compares by reference, so the caller must pass the same interned string; an equal but
		// non-interned name goes to BaseEntity instead.
		if (attribute == lookupStrings[1]) {
			return seqNum;
		}
		return super._persistence_get(attribute);
	}

	@Override
	public void _persistence_set(String attribute, Object value) {
		if (attribute == lookupStrings[0]) {
			// Casts and unboxes, so a non-Integer value throws ClassCastException and null throws
			// NullPointerException.
			seqNum = ((Integer) value).intValue();
			return;
		}
		super._persistence_set(attribute, value);
	}

	public int _persistence_get_seqNum() {
		this.checkAttributeFetched(lookupStrings[1]);
		return seqNum;
	}

	public void _persistence_set_seqNum(int value) {
		this.checkAttributeFetchedForSet(lookupStrings[1]);
		// The change event carries the old and new boxed values and is fired before the field
		// changes.
		firePropertyChange(lookupStrings[1], new Integer(seqNum), new Integer(value));
		seqNum = value;
	}

	private static final String[] lookupStrings;

	// decodes the lookup strings, stored in two blocks of length-prefixed chunks
	static {
		// Uses the same two-block, length-prefixed XOR decoding as EntitySequence, with its own
		// lengths, seeds and keys, filling 4 slots.
		String[] strings = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 6;
		int seed = 73;
		int pos = -1;
		boolean lastBlock = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 117;
					break;
				case 4:
					key = 115;
					break;
				case 5:
					key = 66;
					break;
				default:
					key = 54;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
			}
			strings[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 20;
			seed = 102;
			pos = -1;
			lastBlock = true;
		}
		lookupStrings = strings;
	}

}
