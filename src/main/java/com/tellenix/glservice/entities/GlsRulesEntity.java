/*
 * JPA entity for the gls_rules table that holds a rule script and its compiled form as byte
 * arrays, plus a lazy one-to-one link to a server instance, a modification time, a model name and
 * a tenant id. Public getters and setters go through the _persistence_get_/_persistence_set_
 * accessors, which check that the attribute was fetched and fire a property change before
 * assigning, so EclipseLink change tracking sees every write. The instance link is kept both in a
 * field and in a value holder that is built on demand, and the two are resynchronised on each
 * access. Attribute names come from a string table decoded once at class load. The generic get/set
 * methods compare those names by reference.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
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
@Table(name = "gls_rules")
@JsonIgnoreProperties("instance")
public class GlsRulesEntity extends BaseEntity implements GlsRules, PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

	/**
	 * The field is typed by the interface, so targetEntity names the concrete mapped class. The
	 * join column is non-null, so a row cannot be stored without an instance.
	 */
	@OneToOne(fetch = FetchType.LAZY, targetEntity =  GlsServerInstanceEntity.class)
	@JoinColumn(nullable = false, name = "instance")
	private GlsServerInstance instance;

	@Basic
	@Lob
	@Column(name = "rules_script")
	@JsonIgnore
	private byte[] ruleScript;

	@Basic
	@Lob
	@Column(name = "compiled_script")
	@JsonIgnore
	private byte[] compiledScript;

	/**
	 * Epoch milliseconds. updateModTime overwrites it before every insert and update, so a value
	 * passed to the constructor is replaced when the row is first persisted.
	 */
	@Column(name = "mod_time")
	private long modTime;

	@Column(name = "model_name")
	private String modelName;

	/**
	 * Has no public setter. It is filled only by setInstance, which copies the tenant id from the
	 * instance.
	 */
	@Column(name = "tenant_id")
	private String tenantId;

	static final long serialVersionUID =  1714882280252032510L;

	/**
	 * Value holder behind the lazy instance link. It is excluded from both the database mapping
	 * and XML binding.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

	private static final String[] STRINGS;

	// Decodes the string table used by the attribute accessors below.
	static {
		// Holds 13 entries, matching the indices 0 to 12 used below.
		String[] decoded = new String[13];
		int count = 0;
		int[] mask = {47, 60, 17, 58, 14, 84, 29};
		String encoded = "";
		int key = 89;
		// Each of the two passes uses its own key, 89 and then 123. Every char of a chunk is XORed
		// with key ^ mask[pos % 7], and the char after each chunk gives the length of the next
		// chunk. Results are interned so the == checks in _persistence_get/_persistence_set can
		// match them.
		for (int pass = 0; pass < 2; pass++) {
			int length = encoded.length();
			int chunkLength = 14;
			int index = 0;
			while (length > 0) {
				char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					chars[pos] = (char) (chars[pos] ^ (key ^ mask[pos % 7]));
				}
				decoded[count++] = new String(chars).intern();
				index += chunkLength;
				if (index >= length) {
					break;
				}
				chunkLength = encoded.charAt(index);
				index++;
			}
			encoded = "";
			key = 123;
		}
		STRINGS = decoded;
	}

	public GlsRulesEntity() {
		super();
	}

	/**
	 * Assigns the fields directly, so no change events fire, tenantId stays null and modelName is
	 * not set.
	 */
	public GlsRulesEntity(GlsServerInstance instance, byte[] ruleScript, byte[] compiledScript, long lexpDate) {
		super();
		this.ruleScript =  ruleScript;
		this.compiledScript = compiledScript;
		this.instance = instance;
		this.modTime = lexpDate;
	}

	public String getTenantId() {
		return _persistence_get_tenantId();
	}

	public String getModelName() {
		return _persistence_get_modelName();
	}

	public void setModelName(String modelName) {
		_persistence_set_modelName(modelName);
	}

	public Date getModTime() {
		// Builds a new Date from the stored millis on every call; a stored 0 gives the epoch.
		return new Date( _persistence_get_modTime());
	}

	// Called before INSERTs and UPDATEs
	@PrePersist
	@PreUpdate
	public void updateModTime() {
		// Writes through the tracked setter so the timestamp change is recorded like any other
		// edit.
		_persistence_set_modTime( (new Date()).getTime());
	}

	public GlsServerInstance getInstance() {
		return _persistence_get_instance();
	}

	public void setInstance(GlsServerInstance instance) {
		_persistence_set_instance( instance);
		// The tenant id is copied from the new instance. A null argument throws
		// NullPointerException here, after the instance itself has already been replaced.
		_persistence_set_tenantId(instance.getTenantId());
	}

	public byte[] getRuleScript() {
		return _persistence_get_ruleScript();
	}

	public void setRuleScript(byte[] ruleScript) {
		_persistence_set_ruleScript( ruleScript);
	}

	public byte[] getCompiledScript() {
		return _persistence_get_compiledScript();
	}

	public void setCompiledScript(byte[] compiledScript) {
		_persistence_set_compiledScript( compiledScript);
	}

	@Override
	public String toString() {
		// Reading the instance through the accessor can trigger its lazy load.
		return STRINGS[5] + getId() + LogFormatter.format(this._persistence_get_instance()) + ']';
	}

	@Override
	public Object _persistence_post_clone() {
		// The value holder is cloned so the copy and the original do not share lazy state.
		// Listener, fetch group, session and primary key are then cleared on the copy.
		super._persistence_post_clone();
		if(_persistence_instance_vh!=null)
			_persistence_instance_vh =  (WeavedAttributeValueHolderInterface) _persistence_instance_vh.clone();
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session =  null;
		this._persistence_primaryKey =  null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject targetObject) {
		// Ignores targetObject and returns a blank entity built by the no-arg constructor.
		GlsRulesEntity clone = new GlsRulesEntity();
		return clone;
	}

	@Override
	public Object _persistence_get(String attribute) {
		// Matches names by identity, so a name that is equal but is not the same interned String
		// falls through to the superclass. Reads the raw fields, bypassing the fetch check and the
		// value holder.
		if (attribute ==  STRINGS[3])
			return this.modelName;
		if (attribute ==  STRINGS[12])
			return this.instance;
		if (attribute ==  STRINGS[9])
			return this.modTime;
		if (attribute ==  STRINGS[1])
			return this.tenantId;
		if (attribute ==  STRINGS[11])
			return this.compiledScript;
		if (attribute ==  STRINGS[8])
			return this.ruleScript;
		return super._persistence_get(attribute);
	}

	@Override
	public void _persistence_set(String attribute, Object value) {
		// The modTime branch unboxes a Long, so a null value throws NullPointerException.
		if (attribute == STRINGS[4]) {
			this.modelName = (String)value;
			return;
		}
		if (attribute ==  STRINGS[12]) {
			this.instance = (GlsServerInstance)value;
			return;
		}
		if (attribute == STRINGS[10]) {
			this.modTime = (Long)value;
			return;
		}
		if (attribute ==  STRINGS[1]) {
			this.tenantId = (String)value;
			return;
		}
		if (attribute ==  STRINGS[0]) {
			this.compiledScript = (byte[])value;
			return;
		}
		if (attribute ==  STRINGS[7]) {
			this.ruleScript = (byte[])value;
			return;
		}
		super._persistence_set(attribute, value);
	}

	public String _persistence_get_modelName() {
		this.checkAttributeFetched(STRINGS[4]);
		return this.modelName;
	}

	public void _persistence_set_modelName(String modelName) {
		checkAttributeFetchedForSet(STRINGS[4]);
		firePropertyChange(STRINGS[4], this.modelName, modelName);
		this.modelName = modelName;
	}

	protected void ensureInstanceValueHolder() {
		// Wraps the current field value on first use and marks the holder as newly woven.
		if(this._persistence_instance_vh == null) {
			this._persistence_instance_vh = new ValueHolder(this.instance);
			this._persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
		ensureInstanceValueHolder();
		// For a coordinated or newly woven holder, the value is read through the accessor and
		// pushed back through the setter only when it differs from what the holder reports.
		if(this._persistence_instance_vh.isCoordinatedWithProperty() ||
				this._persistence_instance_vh.isNewlyWeavedValueHolder()) {
			GlsServerInstance instanceValue = _persistence_get_instance();
			if(instanceValue != this._persistence_instance_vh.getValue()) {
				this._persistence_set_instance(instanceValue);
			}
		}
		return this._persistence_instance_vh;
	}

	public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
		String context = GlsFeatureSliceEntity.getContext();
		this._persistence_instance_vh = instance_vh;
		// An instantiated holder has its value copied into the field via the tracked setter.
		// Otherwise the field is cleared, so the next read loads the value from the holder.
		if(instance_vh.isInstantiated()) {
			GlsServerInstance instanceValue = this._persistence_get_instance();
			Object vhValue = instance_vh.getValue();
			if(instanceValue != vhValue) {
				this._persistence_set_instance(((GlsServerInstance)vhValue));
			}
			if(context == null) {
				return;
			}
		} else {
			this.instance = null;
		}
	}

	public GlsServerInstance _persistence_get_instance() {
		this.checkAttributeFetched(STRINGS[2]);
		ensureInstanceValueHolder();
		// The field is refreshed from the holder on every read, so this getValue call is where a
		// lazy load can happen.
		this.instance = ((GlsServerInstance)this._persistence_instance_vh.getValue());
		return this.instance;
	}

	public void _persistence_set_instance(GlsServerInstance instance) {
		checkAttributeFetchedForSet(STRINGS[12]);
		ensureInstanceValueHolder();
		// The old value is taken from the holder before the event fires, so listeners get the
		// loaded previous instance rather than a stale field.
		this.instance = ((GlsServerInstance)this._persistence_instance_vh.getValue());
		firePropertyChange(STRINGS[12], this.instance, instance);
		this.instance = instance;
		this._persistence_instance_vh.setValue(instance);
	}

	public long _persistence_get_modTime() {
		this.checkAttributeFetched(STRINGS[10]);
		return this.modTime;
	}

	public void _persistence_set_modTime(long modTime) {
		checkAttributeFetchedForSet(STRINGS[10]);
		// The primitive values are boxed to Long for the change event.
		firePropertyChange(STRINGS[10], new Long(this.modTime), new Long(modTime));
		this.modTime = modTime;
	}

	public String _persistence_get_tenantId() {
		this.checkAttributeFetched(STRINGS[6]);
		return this.tenantId;
	}

	public void _persistence_set_tenantId(String tenantId) {
		checkAttributeFetchedForSet(STRINGS[1]);
		firePropertyChange(STRINGS[1], this.tenantId, tenantId);
		this.tenantId = tenantId;
	}

	public byte[] _persistence_get_compiledScript() {
		this.checkAttributeFetched(STRINGS[0]);
		return this.compiledScript;
	}

	public void _persistence_set_compiledScript(byte[] compiledScript) {
		checkAttributeFetchedForSet(STRINGS[0]);
		firePropertyChange(STRINGS[0], this.compiledScript, compiledScript);
		this.compiledScript = compiledScript;
	}

	public byte[] _persistence_get_ruleScript() {
		this.checkAttributeFetched(STRINGS[7]);
		return this.ruleScript;
	}

	public void _persistence_set_ruleScript(byte[] ruleScript) {
		checkAttributeFetchedForSet(STRINGS[7]);
		firePropertyChange(STRINGS[7], this.ruleScript, ruleScript);
		this.ruleScript = ruleScript;
	}
}
