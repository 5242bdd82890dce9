package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MappedSuperclass
public class BaseEntity 
implements java.lang.Cloneable, org.eclipse.persistence.internal.weaving.PersistenceWeaved, org.eclipse.persistence.internal.descriptors.PersistenceEntity, org.eclipse.persistence.internal.descriptors.PersistenceObject, org.eclipse.persistence.queries.FetchGroupTracker, org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups, org.eclipse.persistence.descriptors.changetracking.ChangeTracker, org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking, org.eclipse.persistence.internal.weaving.PersistenceWeavedRest
{
	public static final Logger log;

    private static final boolean doTxChecking;
	

    @Version
    @JsonIgnore
    private Long version;

    @JsonIgnore
    @Transient
    private boolean markedForDeletion = false;
    
    protected static final int PRIME = 31;

    @Id
    @GeneratedValue(generator = "GLS_SEQUENCE")
    private Long id;

    public BaseEntity() {
    }

    /** Factory constructor of the weaving: builds an empty instance for {@code _persistence_new}. */
    public BaseEntity(final org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
    }
    
    @JsonProperty
	public Long getId() {
		return getFetchedId();
	}
    
    
    @JsonProperty
	public void setId(Long id) {
		setFetchedId(id);
	}

	public Long getVersion() {
		return getFetchedVersion();
	}

	public void setVersion(Long version) {
		setFetchedVersion(version);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final BaseEntity other = (BaseEntity) obj;
		return Objects.equals(getId(), other.getId()) &&
				Objects.equals(getVersion(), other.getVersion());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getFetchedId(), getFetchedVersion());
	}

	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(strings[3]).append(getId()).append(strings[2]).append(getVersion());
		return result.toString();
	}
	
	
	public void markForDeletion() {
		markedForDeletion = true;
	}
	
	@JsonIgnore
	public boolean isMarkedAsDeleted() {
		return markedForDeletion;
	}
	
	//Following are from a class that was jpa weaved
		@Transient
		@XmlTransient
	    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	    protected transient boolean _persistence_shouldRefreshFetchGroup;
	    protected transient Object _persistence_primaryKey;
	    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	    protected transient org.eclipse.persistence.sessions.Session _persistence_session;
	    protected transient java.beans.PropertyChangeListener _persistence_listener;
	    protected transient List _persistence_relationshipInfo;
	    protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;
	    protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_links;
	    
	    // END of weaved on superclass

	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	public Object _persistence_new(final org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
		return new BaseEntity();
	}

	public Object _persistence_get(final String attributeName) {
		if (attributeName == strings[0]) {
			return id;
		} else if (attributeName == strings[5]) {
			return version;
		} else {
			return null;
		}
	}

	public void _persistence_set(final String attributeName, final Object value) {
		if (attributeName == strings[0]) {
			id = ((Long)value);
		} else if (attributeName == strings[6]) {
			version = ((Long)value);
		}
	}

	public Long getFetchedId() {
		this.checkAttributeFetched(strings[1]);
		return id;
	}

	public void setFetchedId(final Long id) {
	    this.checkAttributeFetchedForSet(strings[0]);
	    this.firePropertyChange(strings[0], this.id, id);
		this.id = id;
	}

	public Long getFetchedVersion() {
		this.checkAttributeFetched(strings[6]);
		return version;
	}

	public void setFetchedVersion(final Long version) {
	    this.checkAttributeFetchedForSet(strings[6]);
	    this.firePropertyChange(strings[6], this.version, version);
		this.version = version;
	}

	public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(final java.beans.PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	public void firePropertyChange(final String property, final Object oldValue, final Object newValue) {
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(final org.eclipse.persistence.sessions.Session session) {
		this._persistence_session = session;
	}

	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(final org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(final boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(final String attribute) {
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void checkAttributeFetched(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
	    	org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
	    }
	}

	public void checkAttributeFetchedForSet(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
	    	org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
	    }
	}

	/** Weaving name of {@link #checkAttributeFetched(String)}: loads the attribute if the fetch group left it out. */
	public void _persistence_checkFetched(final String attribute) {
		checkAttributeFetched(attribute);
	}

	/** Same as {@link #_persistence_checkFetched(String)}, called before a read. */
	public void _persistence_checkFetchedForGet(final String attribute) {
		checkAttributeFetched(attribute);
	}

	/** Weaving name of {@link #checkAttributeFetchedForSet(String)}: called before an attribute is set. */
	public void _persistence_checkFetchedForSet(final String attribute) {
		checkAttributeFetchedForSet(attribute);
	}

	/** Same as {@link #_persistence_checkFetchedForSet(String)}, called before a change. */
	public void _persistence_checkChanged(final String attribute) {
		checkAttributeFetchedForSet(attribute);
	}

	/** Short name of {@link #checkAttributeFetched(String)}. */
	public void checkFetched(final String attribute) {
		checkAttributeFetched(attribute);
	}

	/** Short name of {@link #checkAttributeFetchedForSet(String)}. */
	public void checkFetchedForSet(final String attribute) {
		checkAttributeFetchedForSet(attribute);
	}

	/** Weaving name of {@link #firePropertyChange(String, Object, Object)}: tells the change tracker's listener. */
	public void _persistence_propertyChange(final String property, final Object oldValue, final Object newValue) {
		firePropertyChange(property, oldValue, newValue);
	}

	/** Short name of {@link #firePropertyChange(String, Object, Object)}. */
	public void propertyChange(final String property, final Object oldValue, final Object newValue) {
		firePropertyChange(property, oldValue, newValue);
	}

    
    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }
    
    public void _persistence_setRelationships(List value) {
        this._persistence_relationshipInfo = value;
    }

	public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link value) {
		this._persistence_href = value;
	}

	public org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_getLinks() {
		return this._persistence_links;
	}

	public void _persistence_setLinks(org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks value) {
		this._persistence_links = value;
	}
	private static String[] sharedStrings;
	private static final String[] strings;
	private static int counter;
	private static int flowCounter;
	private static int flowFlag = 1;
	private static int[] decodeKeys;
	private static String[] guard;
	private static int marker;
	private static BaseEntity currentEntity;

	/** Shared counter of the entity builders. */
	public static int getCounter() {
		return counter;
	}

	public static void setCounter(final int value) {
		counter = value;
	}

	/** Shared flow counter of the entity classes. */
	public static int getFlowCounter() {
		return flowCounter;
	}

	public static void setFlowCounter(final int value) {
		flowCounter = value;
	}

	/** Flow flag of the entity classes; set (non-zero) unless cleared. */
	public static int getFlowFlag() {
		return flowFlag;
	}

	/** Keys of the shared string tables; none unless set. */
	public static int[] getDecodeKeys() {
		return decodeKeys;
	}

	public static void setDecodeKeys(final int[] keys) {
		decodeKeys = keys;
	}

	/** Guard table shared by the entity and mapping classes; none unless set. */
	public static String[] getGuard() {
		return guard;
	}

	public static void setGuard(final String[] table) {
		guard = table;
	}

	/** Marker of the entity type mapping counter. */
	public static int counterMarker() {
		return marker;
	}

	/** The current entity of the shared flow; none unless set. */
	public static BaseEntity current() {
		return currentEntity;
	}

    public static void setSharedStrings(final String[] strings) {
        sharedStrings = strings;
    }

    public static String[] getSharedStrings() {
        return sharedStrings;
    }

    // Decodes the two packed string tables (XOR key 60, then 113), then sets up the logger and flags.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        setSharedStrings((String[]) null);
        char partLength = '\u0002';
        int key = 60;
        boolean secondTable = false;
        int pos = -1;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\u0007';
            pos = -1;
            key = 113;
            secondTable = true;
        }
        strings = decoded;
        log = LoggerFactory.getLogger(BaseEntity.class);
        doTxChecking = Boolean.getBoolean(strings[4]);
    }
	static final long serialVersionUID = -6441419423711195800L;
}
