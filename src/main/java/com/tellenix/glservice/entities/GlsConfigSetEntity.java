/*
 * Persists a config set row in table gls_config_set with a name, a level and an optional parent
 * config set, so sets form a tree through a lazily loaded self-reference. The public getters and
 * setters delegate to _persistence_* accessors. These check fetch groups, fire change events and
 * keep the parent field in step with an EclipseLink value holder. Attribute names for the generic
 * get and set lookups, and the labels used by toString, come from a static table built when the
 * class loads.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.lm.bs.domain.ConfigSet;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
@Table(name = "gls_config_set")
public class GlsConfigSetEntity extends BaseEntity implements GlsConfigSet, PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
	
	/**
	 * Many config sets may share one parent, and the nullable join column allows a top-level set
	 * with no parent.
	 */
	@ManyToOne(targetEntity=GlsConfigSetEntity.class, fetch=FetchType.LAZY)
	@JoinColumn(name="parent", nullable=true)
	private GlsConfigSet parent;
	
	@Column(name="name")
	private String name;
	
	@Column(name="config_set_level")
	private int level;

	/**
	 * Holds the parent for lazy loading; it is neither mapped nor serialised, and is created on
	 * first use by _persistence_initialize_parent_vh.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_parent_vh;

	// Encoded strings used for attribute lookups and toString
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[11];
		int count = decode("", 5, 23, decoded, 0);
		decode("", 6, 57, decoded, count);
		STRINGS = decoded;
	}

	/**
	 * Decodes the length-prefixed chunks of {@code packed} into {@code target}, starting at {@code count}.
	 * The first chunk has the given length; every later chunk is preceded by a char holding its length.
	 * Returns the next free index in {@code target}.
	 */
	private static int decode(String packed, int firstLength, int key, String[] target, int count) {
		final int[] mask = {74, 108, 58, 6, 33, 117, 112};
		int chunkLength = firstLength;
		int pos = 0;
		// With empty input nothing is written and count is returned unchanged.
		if (packed.isEmpty())
			return count;
		while (true) {
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				// Each char is XORed with the key XORed with the mask entry for its position mod
				// 7; because XOR is its own inverse, the same step both encodes and decodes.
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
			}
			// Interning matters because _persistence_get and _persistence_set compare attribute
			// names with ==, which only matches the same string instance.
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= packed.length()) {
				return count;
			}
			chunkLength = packed.charAt(pos);
			pos++;
		}
	}

	@Override
	public Object getContext() {
		return null;
	}
	
	@Override
	public ConfigSet getParent() {
		return _persistence_get_parent();
	}
	
	@Override
	public void setParent(ConfigSet aParent) {
		// The cast accepts only a GlsConfigSet; any other ConfigSet implementation throws
		// ClassCastException.
		_persistence_set_parent((GlsConfigSet) aParent);
	}
	
	@Override
	public String getName() {
		return _persistence_get_name();
	}
	
	@Override
	public void setName(String aName) {
		_persistence_set_name(aName);
	}

	@Override
	public int getLevel() {
		return _persistence_get_level();
	}
	
	@Override
	public void setLevel(int aLevel) {
		_persistence_set_level(aLevel);
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append(STRINGS[2])
				.append(super.toString())
				.append(STRINGS[4]).append(getParent() == null ? (Object) STRINGS[3] : (Object) getParent().getId())
				.append(STRINGS[10]).append(Objects.toString(getName())).append(STRINGS[1])
				.append(getLevel())
				.append("") 
				.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison keeps equals symmetric across subclasses; comparing parents with
		// equals recurses up the parent chain.
		if (getClass() != obj.getClass())
			return false;
		
		final GlsConfigSetEntity other = (GlsConfigSetEntity) obj;
		
		return super.equals(obj)
				&& Objects.equals(getParent(), other.getParent())
				&& Objects.equals(getName(), other.getName())
				&& Objects.equals(getLevel(), other.getLevel());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the same fields that equals compares, so equal entities get equal hashes.
		result = prime * result + Objects.hash(getParent(), getName(), getLevel());
		return result;
	}

	static final long serialVersionUID = 5693666727671287616L;

	@JsonProperty
	@Override
	public Long getId() {
		return super.getId();
	}

	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (_persistence_parent_vh != null) {
			_persistence_parent_vh = (WeavedAttributeValueHolderInterface) _persistence_parent_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject object) {
		return new GlsConfigSetEntity();
	}

	@Override
	public Object _persistence_get(String attribute) {
		// == only matches when the caller passes the same interned instance held in STRINGS; any
		// other name falls through to the superclass lookup.
		if (attribute == STRINGS[5]) {
			return parent;
		}
		if (attribute == STRINGS[7]) {
			return level;
		}
		if (attribute == STRINGS[6]) {
			return name;
		}
		return super._persistence_get(attribute);
	}

	@Override
	public void _persistence_set(String attribute, Object value) {
		if (attribute == STRINGS[9]) {
			parent = (GlsConfigSet) value;
			return;
		}
		if (attribute == STRINGS[0]) {
			// A null value here throws NullPointerException when it is unboxed to int.
			level = (Integer) value;
			return;
		}
		if (attribute == STRINGS[8]) {
			name = (String) value;
			return;
		}
		super._persistence_set(attribute, value);
	}

	protected void _persistence_initialize_parent_vh() {
		// The holder is created on demand and flagged as newly woven, so
		// _persistence_get_parent_vh knows to resync it with the field.
		if (_persistence_parent_vh == null) {
			_persistence_parent_vh = new ValueHolder(parent);
			_persistence_parent_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_parent_vh() {
		_persistence_initialize_parent_vh();
		// When the holder follows the property or was just created, the parent is read again and
		// written back if the holder's value differs.
		if (_persistence_parent_vh.isCoordinatedWithProperty() || _persistence_parent_vh.isNewlyWeavedValueHolder()) {
			GlsConfigSet current = _persistence_get_parent();
			if (current != _persistence_parent_vh.getValue()) {
				_persistence_set_parent(current);
			}
		}
		return _persistence_parent_vh;
	}

	public void _persistence_set_parent_vh(WeavedAttributeValueHolderInterface holder) {
		String marker = GlsFeatureSliceEntity.getContext();
		_persistence_parent_vh = holder;
		// An instantiated holder's value is copied into the field through the setter, so a change
		// event fires; an uninstantiated holder clears the field until the parent is loaded.
		if (holder.isInstantiated()) {
			GlsConfigSet current = _persistence_get_parent();
			Object value = holder.getValue();
			if (current != value) {
				_persistence_set_parent((GlsConfigSet) value);
			}
			if (marker == null) {
				return;
			}
		} else {
			parent = null;
		}
	}

	public GlsConfigSet _persistence_get_parent() {
		_persistence_checkFetched(STRINGS[9]);
		_persistence_initialize_parent_vh();
		// The field is refreshed from the holder on every read, so the holder stays the source of
		// the parent value.
		parent = (GlsConfigSet) _persistence_parent_vh.getValue();
		return parent;
	}

	public void _persistence_set_parent(GlsConfigSet aParent) {
		_persistence_checkFetchedForSet(STRINGS[9]);
		_persistence_initialize_parent_vh();
		// The current value is read from the holder first so the change event reports the real old
		// parent; the field and the holder are then updated together.
		this.parent = (GlsConfigSet) _persistence_parent_vh.getValue();
		_persistence_propertyChange(STRINGS[9], this.parent, aParent);
		this.parent = aParent;
		_persistence_parent_vh.setValue(aParent);
	}

	public int _persistence_get_level() {
		_persistence_checkFetched(STRINGS[0]);
		return level;
	}

	public void _persistence_set_level(int aLevel) {
		_persistence_checkFetchedForSet(STRINGS[0]);
		// Both levels are boxed because the change event takes objects.
		_persistence_propertyChange(STRINGS[0], new Integer(this.level), new Integer(aLevel));
		this.level = aLevel;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched(STRINGS[8]);
		return name;
	}

	public void _persistence_set_name(String aName) {
		_persistence_checkFetchedForSet(STRINGS[8]);
		_persistence_propertyChange(STRINGS[8], this.name, aName);
		this.name = aName;
	}
}
