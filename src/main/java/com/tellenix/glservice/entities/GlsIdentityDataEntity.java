/*
 * Maps a gls_identity_data row that links one server instance to an identity blob, identity and
 * publisher names, a checkout script, three key blobs, a modification time and a tenant id. The
 * public getters and setters never touch fields directly: each goes through a _persistence_get_ or
 * _persistence_set_ method, which first calls _persistence_checkFetched or
 * _persistence_checkFetchedForSet and, on set, reports the old and new values to
 * _persistence_propertyChange before assigning. The instance relation is also mirrored in a value
 * holder, which the instance accessors create on demand and keep in step with the field. Attribute
 * names come from the strings table built once in the static initializer.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.rest.serializers.DateSerializer;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.springframework.format.annotation.DateTimeFormat;

@Entity
@Table(name = "gls_identity_data")
@JsonIgnoreProperties(value = {"identity", "instance"})
public class GlsIdentityDataEntity extends BaseEntity implements GlsIdentityData, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

	static final long serialVersionUID = -3318213277007463513L;

	// The relation is lazy and non-nullable, and persisting this entity cascades the persist to
	// the instance. Access goes through _persistence_instance_vh rather than this field alone.
	@OneToOne(fetch = FetchType.LAZY,
            cascade = CascadeType.PERSIST,
            targetEntity = GlsServerInstanceEntity.class)
	@JoinColumn(name = "instance",nullable = false)
	private GlsServerInstance instance;
	
	@Column(name = "identity_name", nullable = true)
	private String identityName;
	
	// The raw identity payload, stored as a LOB with a column length of 20000. It is compared by
	// content in equals and hashCode.
	@Basic
	@Lob
	@Column(name = "identity_data", length = 20000, nullable = true)
	@JsonIgnore
	private byte[] identity;
	
	@Column(name = "publisher_name", nullable = true)
	private String publisherName;
	
	@Column(name = "checkout_script", nullable = true)
	private String checkoutScript;
	
	// The three key blobs are left out of JSON, equals, hashCode and toString.
	@Basic
	@Lob
	@Column(name = "access_key")
	@JsonIgnore
	private byte[] accessKey;
	
	@Basic
	@Lob
	@Column(name = "response_public_key")
	@JsonIgnore
	private byte[] responsePublicKey;
	
	@Basic
	@Lob
	@Column(name = "response_private_key")
	@JsonIgnore
	private byte[] responsePrivateKey;
	
	@Temporal(TemporalType.TIMESTAMP)
	@DateTimeFormat(style = "M-")
	@Column(name = "mod_time", nullable = true)
	private Date lastModified;

	// Copied from the instance by setInstance, so it follows the linked instance unless it is set
	// separately.
	@Column(name = "tenant_id", nullable = true)
	private String tenantId;

	// Holds the attribute names and toString labels, indexed by position. Lookups in
	// _persistence_get/_persistence_set use ==, so they depend on these entries being interned.
	private static final String[] strings;

	// Attribute names and toString labels are stored encoded; they are decoded and
	// interned once so that the identity comparisons in _persistence_get/_persistence_set work.
	static {
		String[] decoded = new String[25];
		int count = 0;
		// Two chunks are processed, each with its own first segment length and key. Each decoded
		// segment fills the next slot of the 25-entry array in order.
		for (int chunk = 0; chunk < 2; chunk++) {
			String data = chunk == 0 ? "" : "";
			int segmentLength = chunk == 0 ? '\f' : '\t';
			int key = chunk == 0 ? 109 : 79;
			int start = 0;
			// After the first segment, each segment's length is the char that follows the previous
			// segment, and that length char itself is skipped by moving start past it.
			while (data.length() > 0) {
				char[] chars = data.substring(start, start + segmentLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					// The mask cycles with the character's position modulo 7, so characters 0 and
					// 7 of a segment use the same mask. Each char is XORed with key ^ mask.
					switch (i % 7) {
						case 0:
							mask = 112;
							break;
						case 1:
							mask = 64;
							break;
						case 2:
							mask = 55;
							break;
						case 3:
							mask = 38;
							break;
						case 4:
							mask = 95;
							break;
						case 5:
							mask = 62;
							break;
						default:
							mask = 28;
							break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				int end = start + segmentLength;
				// The loop ends when a segment reaches or passes the end of the chunk's data, so
				// no length char is read beyond the string.
				if (end >= data.length()) {
					break;
				}
				segmentLength = data.charAt(end);
				start = end + 1;
			}
		}
		strings = decoded;
	}
	
	public GlsIdentityDataEntity() {
		super();
	}

	// Assigns fields directly, so no property change events fire here. The instance and tenantId
	// stay unset until setInstance is called.
	public GlsIdentityDataEntity(String identityName, String publisherName, byte[] identity, String checkoutScript) {
		super();
		this.identityName 	= identityName;
		this.publisherName 	= publisherName;
		this.identity 		= identity;
		this.checkoutScript = checkoutScript;
	}
	
	// This class has no plain setter for tenantId. It changes through setInstance,
	// _persistence_set_tenantId or _persistence_set.
	public String getTenantId() {
		return _persistence_get_tenantId();
	}
	
	@Override
	public String getCheckoutScript() {
		return _persistence_get_checkoutScript();
	}
	
	public void setCheckoutScript(final String checkoutScript) {
		_persistence_set_checkoutScript(checkoutScript);
	}

	@Override
	public GlsServerInstance getInstance() {
		return _persistence_get_instance();
	}

	// The instance must not be null, because its tenant id is read right after the relation is
	// set. Both changes are reported as separate property changes.
	public void setInstance(final GlsServerInstance instance) {
		_persistence_set_instance(instance);
		_persistence_set_tenantId(instance.getTenantId());
	}

	@Override
	public String getIdentityName() {
		return _persistence_get_identityName();
	}
	
	public void setIdentityName(final String idName){
		_persistence_set_identityName(idName);
	} 

	@Override
	public byte[] getIdentity() {
		return _persistence_get_identity();
	}
	
	public void setIdentity(final byte[] identity){
		_persistence_set_identity(identity);
	}

	@Override
	public String getPublisherName() {
		return _persistence_get_publisherName();
	}
	
	public void setPublisherName(String publisherName) {
		_persistence_set_publisherName(publisherName);
	}
	
	@Override
	public byte[] getAccessKey() {
		return _persistence_get_accessKey();
	}

	@Override
	public void setAccessKey(final byte[] accessKey) {
		_persistence_set_accessKey(accessKey);
	}

	@Override
	public byte[] getResponsePublicKey() {
		return _persistence_get_responsePublicKey();
	}

	@Override
	public void setResponsePublicKey(final byte[] responsePublicKey) {
		_persistence_set_responsePublicKey(responsePublicKey);

	}

	@Override
	public byte[] getResponsePrivateKey() {
		return _persistence_get_responsePrivateKey();
	}

	@Override
	public void setResponsePrivateKey(final byte[] responsePrivateKey) {
		_persistence_set_responsePrivateKey(responsePrivateKey);
	}

	@Override
	@JsonSerialize(using = DateSerializer.class)
	public Date getLastModified() {
		return _persistence_get_lastModified();
	}

	@Override
	public void setLastModified(final Date lastModified) {
		_persistence_set_lastModified(lastModified);
	}

	@Override
	public boolean equals(final Object obj) {
		// Both objects must be the exact same runtime class. The comparison then covers the base
		// fields, instance, identity name, identity bytes by content, publisher name, checkout
		// script and last-modified date. tenantId and the three key blobs are not compared.
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final GlsIdentityData other = (GlsIdentityData)obj;
			return super.equals(obj) &&
					Objects.equals(this.getInstance(), other.getInstance()) &&
					Objects.equals(this.getIdentityName(), other.getIdentityName()) &&
					Arrays.equals(this.getIdentity(), other.getIdentity()) &&
					Objects.equals(this.getPublisherName(), other.getPublisherName()) &&
					Objects.equals(this.getCheckoutScript(), other.getCheckoutScript()) &&
					Objects.equals(this.getLastModified(), other.getLastModified());
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, using Arrays.hashCode so that identity
		// arrays with equal bytes give equal hashes.
		return (super.hashCode() * 31) +
				Objects.hash(getInstance(), getIdentityName(), Arrays.hashCode(getIdentity()), getPublisherName(), 
						getCheckoutScript(), getLastModified());
	}
	
	@Override
	public String toString() {
		// The label prefixes come from the strings table. Objects.toString renders a null field as
		// "null" instead of throwing.
		return strings[8] + super.toString() +
				strings[11] + LogFormatter.format(getInstance()) +
				strings[22] + Objects.toString(getIdentityName()) +
				strings[12] + Objects.toString(getPublisherName()) +
				strings[13] + Objects.toString(getCheckoutScript()) +
				LogFormatter.format(strings[7], getLastModified()) +
				"";
	}

    // Marked transient for both JPA and JAXB, so it is neither persisted nor serialized to XML. It
    // is created lazily by ensureInstanceHolder.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_instance_vh != null) {
            _persistence_instance_vh = (WeavedAttributeValueHolderInterface) this._persistence_instance_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    @Override
    public Object _persistence_new(PersistenceObject clone) {
        // Ignores the argument and returns a fresh, empty entity.
        return new GlsIdentityDataEntity();
    }
    @Override
    public Object _persistence_get(String attributeName) {
        // Names are matched by reference identity, so a caller must pass the same interned String
        // instances. Any name not listed here falls through to the superclass.
        if(attributeName == strings[16])return responsePublicKey;
		if(attributeName == strings[14])return identityName;
		if(attributeName == strings[17])return responsePrivateKey;
		if(attributeName == strings[24])return instance;
		if(attributeName == strings[10])return accessKey;
		if(attributeName == strings[5])return identity;
		if(attributeName == strings[20])return publisherName;
		if(attributeName == strings[9])return tenantId;
		if(attributeName == strings[0])return lastModified;
		if(attributeName == strings[3])return checkoutScript;
        return super._persistence_get(attributeName);
    }
    @Override
    public void _persistence_set(String attributeName, Object value) {
        // Each branch casts the value to the field's type, so a value of the wrong type throws
        // ClassCastException. Unmatched names are delegated to the superclass.
        if(attributeName == strings[1]){responsePublicKey = (byte[])value;return;}
if(attributeName == strings[2]){identityName = (String)value;return;}
if(attributeName == strings[6]){responsePrivateKey = (byte[])value;return;}
if(attributeName == strings[15]){instance = (GlsServerInstance)value;return;}
if(attributeName == strings[23]){accessKey = (byte[])value;return;}
if(attributeName == strings[21]){identity = (byte[])value;return;}
if(attributeName == strings[18]){publisherName = (String)value;return;}
if(attributeName == strings[19]){tenantId = (String)value;return;}
if(attributeName == strings[7]){lastModified = (Date)value;return;}
if(attributeName == strings[4]){checkoutScript = (String)value;return;}
         super._persistence_set(attributeName, value);
    }
    public byte[] _persistence_get_responsePublicKey() {
        _persistence_checkFetched(strings[1]);
        return responsePublicKey;
    }
    public void _persistence_set_responsePublicKey(byte[] responsePublicKey) {
        _persistence_checkFetchedForSet(strings[1]);
        _persistence_propertyChange(strings[1], this.responsePublicKey, responsePublicKey);
        this.responsePublicKey = responsePublicKey;
    }

    public String _persistence_get_identityName() {
        _persistence_checkFetched(strings[2]);
        return identityName;
    }
    public void _persistence_set_identityName(String identityName) {
        _persistence_checkFetchedForSet(strings[2]);
        _persistence_propertyChange(strings[2], this.identityName, identityName);
        this.identityName = identityName;
    }

    public byte[] _persistence_get_responsePrivateKey() {
        _persistence_checkFetched(strings[6]);
        return responsePrivateKey;
    }
    public void _persistence_set_responsePrivateKey(byte[] responsePrivateKey) {
        _persistence_checkFetchedForSet(strings[6]);
        _persistence_propertyChange(strings[6], this.responsePrivateKey, responsePrivateKey);
        this.responsePrivateKey = responsePrivateKey;
    }

    // A new holder wraps whatever the field currently holds, even null, and is flagged as newly
    // created. That flag makes _persistence_get_instance_vh synchronise it on first access.
    protected void ensureInstanceHolder() {
        if (_persistence_instance_vh == null) {
            _persistence_instance_vh = new ValueHolder(this.instance);
            _persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    
    public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
        ensureInstanceHolder();
        // For a coordinated or newly created holder, this reads the instance through the getter
        // and calls the setter only when it differs from the holder's value. Calls are skipped
        // when both refer to the same object.
        if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
            GlsServerInstance gsv = _persistence_get_instance();
            if (gsv != _persistence_instance_vh.getValue()) {
                _persistence_set_instance(gsv);
            }
        }
        return _persistence_instance_vh;
    }
    public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
        String context = GlsFeatureSliceEntity.getContext();
        _persistence_instance_vh = instance_vh;

        // When the incoming holder already has its value, the field is aligned with it through the
        // setter so a change is reported. Otherwise the field is cleared so that the next getter
        // call loads the value from the holder.
        if (instance_vh.isInstantiated()) {
            GlsServerInstance _persistence_new_instance = _persistence_get_instance();
            GlsServerInstance _persistence_old_instance = (GlsServerInstance) _persistence_instance_vh.getValue();
            if (_persistence_new_instance != _persistence_old_instance) {
                _persistence_set_instance((GlsServerInstance) _persistence_instance_vh.getValue());
            }
            if (context == null) {
                return;
            }
        } else {
            this.instance = null;
        }
    }
    public GlsServerInstance _persistence_get_instance() {
        _persistence_checkFetched(strings[15]);
        ensureInstanceHolder();
        // The holder is the source of truth. The field is overwritten from it on every read, so a
        // direct field write that skipped the holder is lost here.
        this.instance = (GlsServerInstance) this._persistence_instance_vh.getValue();
        return instance;
    }
    public void _persistence_set_instance(GlsServerInstance instance) {
        _persistence_checkFetchedForSet(strings[15]);
        ensureInstanceHolder();
        // The field is refreshed from the holder first, so the change event reports the holder's
        // current value as the old one. The field and the holder are then both set to the new
        // instance.
        this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
        _persistence_propertyChange(strings[15], this.instance, instance);
        this.instance = instance;
        _persistence_instance_vh.setValue(instance);
    }
    public byte[] _persistence_get_accessKey() {
        _persistence_checkFetched(strings[23]);
        return accessKey;
    }
    public void _persistence_set_accessKey(byte[] accessKey) {
        _persistence_checkFetchedForSet(strings[23]);
        _persistence_propertyChange(strings[23], this.accessKey, accessKey);
        this.accessKey = accessKey;
    }

    public byte[] _persistence_get_identity() {
        _persistence_checkFetched(strings[21]);
        return identity;
    }
    public void _persistence_set_identity(byte[] identity) {
        _persistence_checkFetchedForSet(strings[21]);
        _persistence_propertyChange(strings[21], this.identity, identity);
        this.identity = identity;
    }

    public String _persistence_get_publisherName() {
        _persistence_checkFetched(strings[18]);
        return publisherName;
    }
    public void _persistence_set_publisherName(String publisherName) {
        _persistence_checkFetchedForSet(strings[18]);
        _persistence_propertyChange(strings[18], this.publisherName, publisherName);
        this.publisherName = publisherName;
    }

    // tenantId follows the same check, notify, assign pattern as the other scalar attributes. Its
    // only caller in this class is setInstance.
    public String _persistence_get_tenantId() {
        _persistence_checkFetched(strings[19]);
        return tenantId;
    }
    public void _persistence_set_tenantId(String tenantId) {
        _persistence_checkFetchedForSet(strings[19]);
        _persistence_propertyChange(strings[19], this.tenantId, tenantId);
        this.tenantId = tenantId;
    }

    public Date _persistence_get_lastModified() {
        _persistence_checkFetched(strings[7]);
        return lastModified;
    }
    // The Date is stored as given, so later changes to that Date object by the caller show through
    // without a property change event.
    public void _persistence_set_lastModified(Date lastModified) {
        _persistence_checkFetchedForSet(strings[7]);
        _persistence_propertyChange(strings[7], this.lastModified, lastModified);
        this.lastModified = lastModified;
    }

    public String _persistence_get_checkoutScript() {
        _persistence_checkFetched(strings[4]);
        return checkoutScript;
    }
    // Like the other scalar setters, this reports a change even when the new value equals the old
    // one. Any filtering is left to _persistence_propertyChange.
    public void _persistence_set_checkoutScript(String checkoutScript) {
        _persistence_checkFetchedForSet(strings[4]);
        _persistence_propertyChange(strings[4], this.checkoutScript, checkoutScript);
        this.checkoutScript = checkoutScript;
    }
}
