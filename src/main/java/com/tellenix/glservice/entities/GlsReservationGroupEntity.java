/*
 * Stores a named group of reservations tied to one server instance, with its creation time, IP
 * address and the instance's tenant id, mapped to a table through JPA. Public getters and setters
 * send every field access through the _persistence_get_ and _persistence_set_ accessors. These
 * accessors check that the attribute was fetched and fire a property change before storing. The
 * instance link is kept in a lazy value holder that is synced with the plain field. The attribute
 * names used by these accessors come from a static string table, built once and compared by
 * identity. addReservation and addRelationships point each child reservation back at this group
 * and its instance.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.rest.serializers.DateSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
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

/**
 * Entity class for GlsReservationGroup interface.
 * This class stores information about a collection of reservations,
 * and is linked to an instance by the instance reference
 */

@Entity
@Table(name = "gls_reservation_group")
public class GlsReservationGroupEntity extends BaseEntity implements GlsReservationGroup, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
    private static final long serialVersionUID = -1353157026674279751L;

    /**
     * Owning instance, loaded lazily; reads go through _persistence_get_instance, which refreshes
     * this field from _persistence_instance_vh instead of trusting it.
     */
    @ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    @Column(name = "group_name", nullable = true)
    private String name;

    @Temporal(TemporalType.TIMESTAMP)
    @DateTimeFormat(style = "M-")
    @Column(name = "created")
    private Date created;

    /**
     * Address kept for the group and passed to every reservation handled by addRelationships.
     */
    @Column(name = "ipaddr")
    private String ipAddress;
    /** Reservations that are part of this group. */
    @OneToMany(
            targetEntity = GlsReservationEntity.class,
            mappedBy = "group",
            cascade = CascadeType.ALL
    )
    @OrderBy("id ASC")
    private List<GlsReservation> reservations = new ArrayList<>();
    /** Tenant of the instance this group belongs to. */
    @Column(name = "tenant_id")
    private String tenantId;



    public GlsServerInstance getInstance() {
        return _persistence_get_instance();
    }

    public String getName() { return _persistence_get_name(); }

    @JsonSerialize(using = DateSerializer.class)
    public Date getCreationDate() {return _persistence_get_created();}

    @Override
    public List<GlsReservation> getReservations() {
        return _persistence_get_reservations();
    }

    public String getTenantId() {
        return _persistence_get_tenantId();
    }


    /**
     * Copies the argument first so that passing the list from getReservations is not emptied by
     * clear() before addAll reads it. The mapped list object is kept and refilled in place, and
     * the children's group and instance are not touched here.
     */
    public void setReservations(List<GlsReservation> r) {
        r = new ArrayList<>(r); // the given list may be this one
        _persistence_get_reservations().clear();
        _persistence_get_reservations().addAll(r);
    }

    /**
     * The cast means any GlsReservation that is not a GlsReservationEntity throws
     * ClassCastException. The child's group is set before adding because the one-to-many is mapped
     * by the child's group field, so without it the child row would not point at this group.
     */
    public void addReservation(GlsReservation reservation) {
        GlsReservationEntity entity = (GlsReservationEntity)reservation;
        entity.setGroup(this);
        entity.setInstance(_persistence_get_instance());
        _persistence_get_reservations().add(reservation);
    }

    /**
     * Sets this group's instance and tenant id first, so each reservation then links itself to
     * that instance, this group and the group's IP address.
     */
    public void addRelationships(GlsServerInstance i) {
        String context = GlsFeatureSliceEntity.getContext();
        setInstance(i);
        for(GlsReservation r: (List<GlsReservation>) _persistence_get_reservations()) {
            r.addRelationships(i, this, _persistence_get_ipAddress());
            // only the first reservation is handled when a context is present
            if (context != null) {
                break;
            }
        }
    }

    /**
     * Copies the tenant id from the instance so the two stay consistent; a null instance is stored
     * first and then throws NullPointerException on getTenantId.
     */
    public void setInstance(GlsServerInstance i) {
        _persistence_set_instance(i);
        _persistence_set_tenantId(i.getTenantId());
    }

    public void setName(String name) {
        _persistence_set_name(name);
    }

    public void setCreationDate(Date d) {
        _persistence_set_created(d);
    }

    /**
     * Runs before the first insert; a creation date set earlier is kept, otherwise the current
     * time is used.
     */
    @PrePersist
    void updateCreationDate() {
        if(_persistence_get_created() == null) {
            setCreationDate(new Date());
        }
    }

    /**
     * Clears id and version on the group and then on each of its reservations, so none of them
     * carries the identity or version of the rows they came from.
     */
    public void sanitise() {
        setId(null);
        setVersion(null);
        ((List<GlsReservation>) _persistence_get_reservations()).forEach(GlsReservation::sanitise);
    }

    /**
     * Hashes the same three fields that equals compares (name, instance, creation date), so equal
     * groups hash alike; reservations, IP address and tenant id play no part.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_persistence_get_name(), _persistence_get_instance(), _persistence_get_created());
    }

    /**
     * BaseEntity.equals must hold first; then name, instance and creation date are compared, with
     * the other object's values read through its public getters.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        } else if (!super.equals(o)) {
            return false;
        } else if(o instanceof GlsReservationGroupEntity) {
            GlsReservationGroupEntity r = (GlsReservationGroupEntity) o;
            return (Objects.equals(_persistence_get_name(), r.getName()) &&
                    Objects.equals(_persistence_get_instance(), r.getInstance()) &&
                    Objects.equals(_persistence_get_created(), r.getCreationDate()));
        } else {
            return false;
        }
    }

    /**
     * Joins label strings from the string table with name, creation date, IP address, the instance
     * as rendered by LogFormatter, and the reservations list's own toString.
     */
    @Override
    public String toString() {
        return stringTable[5]+
                _persistence_get_name()+
                stringTable[17]+
                _persistence_get_created()+
                stringTable[13]+
                _persistence_get_ipAddress()+
                stringTable[14]+
                LogFormatter.format(_persistence_get_instance())+
                stringTable[15]+
                _persistence_get_reservations()+
                "";
    }

    public void setIpAddress(String ipaddr) {
        _persistence_set_ipAddress(ipaddr);
    }

    public String getIpAddress() {
        return _persistence_get_ipAddress();
    }

    /**
     * Uses the name when it is non-empty; for a null or empty name it returns a table prefix
     * followed by the id, so a group with id 42 and name "" gets a label ending in "42".
     */
    @Transient
    public String getLabel() {
        if(_persistence_get_name() != null && !_persistence_get_name().isEmpty()) {
            return _persistence_get_name();
        } else {
            return stringTable[9]+getId();
        }
    }

    /**
     * Function allows a group to save itself.
     * @param rService Service to use for saving group data.
     * @return the id returned by the service.
     */
    public Long save(ReservationService rService) {
        // Hands this object to the service and returns whatever id the service reports; nothing on
        // the group is changed here.
        return rService.saveReservationGroup(this);
    }

@Override
public Object _persistence_new(PersistenceObject obj) {
    return new GlsReservationGroupEntity();
}

/**
 * Matches the attribute name by reference, so only the exact interned string from the table
 * selects a field; other names go to BaseEntity. Returns raw fields with no fetch check or holder
 * refresh.
 */
@Override
public Object _persistence_get(String attribute) {
    if (attribute == stringTable[3]) {
        return instance;
    }

    if (attribute == stringTable[7]) {
        return reservations;
    }

    if (attribute == stringTable[1]) {
        return created;
    }

    if (attribute == stringTable[8]) {
        return name;
    }

    if (attribute == stringTable[16]) {
        return ipAddress;
    }

    if (attribute == stringTable[12]) {
        return tenantId;
    }

    return super._persistence_get(attribute);
}

/**
 * Uses the same identity matching as _persistence_get and writes fields directly, with no change
 * event; a value of the wrong type throws ClassCastException.
 */
@Override
public void _persistence_set(String attribute, Object value) {
    if (attribute == stringTable[3]) {
        this.instance = (GlsServerInstance)value;
    } else if (attribute == stringTable[7]) {
        this.reservations = (List)value;
    } else if (attribute == stringTable[1]) {
        this.created = (Date)value;
    } else if (attribute == stringTable[8]) {
        this.name = (String)value;
    } else if (attribute == stringTable[16]) {
        this.ipAddress = (String)value;
    } else if (attribute == stringTable[12]) {
        this.tenantId = (String)value;
    } else {
        super._persistence_set(attribute, value);
    }
}

/**
 * Holder for the lazily loaded instance; marked transient so it is neither persisted nor bound to
 * XML.
 */
@Transient
@XmlTransient
protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

/**
 * Wraps the current field value the first time it is needed, flagged as newly created so
 * _persistence_get_instance_vh resyncs it on the next read.
 */
protected void initInstanceValueHolder() {
    if (this._persistence_instance_vh == null) {
        this._persistence_instance_vh = (WeavedAttributeValueHolderInterface)new ValueHolder(instance);
        this._persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
    }
}

/**
 * When the holder is new or coordinated with the property, reads the instance through the getter
 * and writes it back through the setter if it differs from the holder's value, so the change is
 * tracked before the holder is returned.
 */
public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
    initInstanceValueHolder();
    if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
        GlsServerInstance _persistence_new_instance =  (GlsServerInstance)this._persistence_get_instance();
        if (_persistence_new_instance != this._persistence_instance_vh.getValue()) {
            this._persistence_set_instance(_persistence_new_instance);
        }
    }
    return this._persistence_instance_vh;
}

/**
 * Installs a holder supplied by the persistence layer. If it is already instantiated, the field is
 * set to the holder's value; if not, the field is nulled so the next getter loads through the
 * holder.
 */
public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface instance_vh) {
    String context = GlsFeatureSliceEntity.getContext();
    this._persistence_instance_vh = instance_vh;
    if(_persistence_instance_vh.isInstantiated()) {
        GlsServerInstance _persistence_new_instance =  (GlsServerInstance)this._persistence_get_instance();
        Object _persistence_old_instance = this._persistence_instance_vh.getValue();
        if (_persistence_new_instance != _persistence_old_instance) {
            this._persistence_set_instance((GlsServerInstance) _persistence_old_instance);
        }
        if (context == null) {
            return;
        }
    } else {
        this.instance = null;
    }
}

/**
 * After the fetch check, refreshes the field from the holder, which may trigger the lazy load, so
 * the field and holder agree after every read.
 */
public GlsServerInstance _persistence_get_instance() {
    checkAttributeFetched(stringTable[3]);
    this.initInstanceValueHolder();
    this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
    return this.instance;
}

/**
 * The holder's current value is taken as the old value for the change event, and then the new
 * object is stored in both the field and the holder to keep them equal.
 */
public void _persistence_set_instance(GlsServerInstance obj) {
    checkAttributeFetchedForSet(stringTable[10]);
    this.initInstanceValueHolder();
    this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
    this.firePropertyChange(stringTable[3], this.instance, obj);
    this.instance = obj;
    this._persistence_instance_vh.setValue(obj);
}

/**
 * Returns the live list, so setReservations, addReservation and sanitise change the mapped
 * collection in place.
 */
public List _persistence_get_reservations() {
    checkAttributeFetched(stringTable[7]);
    return this.reservations;
}

public void _persistence_set_reservations(List obj) {
    checkAttributeFetchedForSet(stringTable[2]);
    this.firePropertyChange(stringTable[7], this.reservations, obj);
    this.reservations = obj;
}

public Date _persistence_get_created() {
    checkAttributeFetched(stringTable[1]);
    return this.created;
}

/**
 * Same order as the other setters: fetch check, change event while the old value is still in the
 * field, then the assignment.
 */
public void _persistence_set_created(Date obj) {
    checkAttributeFetchedForSet(stringTable[0]);
    this.firePropertyChange(stringTable[1], this.created, obj);
    this.created = obj;
}

public String _persistence_get_name() {
    checkAttributeFetched(stringTable[11]);
    return this.name;
}

public void _persistence_set_name(String obj) {
    checkAttributeFetchedForSet(stringTable[8]);
    this.firePropertyChange(stringTable[8], this.name, obj);
    this.name = obj;
}

public String _persistence_get_ipAddress() {
    checkAttributeFetched(stringTable[4]);
    return this.ipAddress;
}

public void _persistence_set_ipAddress(String obj) {
    checkAttributeFetchedForSet(stringTable[16]);
    this.firePropertyChange(stringTable[16], this.ipAddress, obj);
    this.ipAddress = obj;
}

public String _persistence_get_tenantId() {
    checkAttributeFetched(stringTable[12]);
    return this.tenantId;
}

public void _persistence_set_tenantId(String obj) {
    checkAttributeFetchedForSet(stringTable[6]);
    this.firePropertyChange(stringTable[12], this.tenantId, obj);
    this.tenantId = obj;
}

/**
 * After the superclass step, gives the copy its own holder so the two objects do not share the
 * lazy instance. It also drops the listener, fetch group, session and primary key, so the copy
 * carries none of the original's tracking state.
 */
@Override
public Object _persistence_post_clone() {
    super._persistence_post_clone();
    if (this._persistence_instance_vh != null) {
        this._persistence_instance_vh =  (WeavedAttributeValueHolderInterface)this._persistence_instance_vh.clone();
    }
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;
    return this;
}

/**
 * Shared attribute names and labels, built once at class load; the accessors compare against these
 * exact objects, so entries must not be replaced.
 */
private static final String[] stringTable;
static {
    // Decodes the strings used by the accessors above.
    stringTable = InitStringTable();
}

/**
 * Decodes the encoded text chunk by chunk: the first chunk has a fixed length, and each later
 * chunk's length is the character just before it, which position++ skips. When one text ends, a
 * second text is decoded into the same array with its own key and starting length.
 */
private static String[] InitStringTable(){
    String[] strings = new String[18];
    int idx = 0;
    String encoded = "";
    int length = encoded.length();
    int chunkLength = 7;
    int position = -1;
    int key = 105;
    boolean lastPart = false;
    if (length == 0)
        return strings;
    while (true) {
        position++;
        strings[idx++] = decodeString(encoded.substring(position, position + chunkLength), key);
        if ((position += chunkLength) < length) {
            // the next chunk's length is stored before it
            chunkLength = encoded.charAt(position);
            continue;
        }
        if (lastPart) {
            return strings;
        }
        encoded = "";
        length = encoded.length();
        chunkLength = 9;
        position = -1;
        key = 70;
        lastPart = true;
    }
}

/**
 * XORs each character with the key combined with a mask picked by its position modulo 7, then
 * interns the result; the identity comparisons in _persistence_get and _persistence_set rely on
 * that interning.
 */
private static String decodeString(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
            case 0:
                mask = 15;
                break;
            case 1:
                mask = 119;
                break;
            case 2:
                mask = 123;
                break;
            case 3:
                mask = 86;
                break;
            case 4:
                mask = 71;
                break;
            case 5:
                mask = 39;
                break;
            default:
                mask = 71;
                break;
        }
        // For example, at i = 8 the mask is 119 (8 % 7 = 1), so with key 105 the character is
        // XORed with 105 ^ 119 = 30.
        chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
}

}
