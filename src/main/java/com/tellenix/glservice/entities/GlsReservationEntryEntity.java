/*
 * Maps one row of gls_reservation_entry: a feature line (name, version, count) inside a parent
 * reservation, with its assignment state, assigned count, secondary flag and a tenant id copied
 * from the parent. Every public getter and setter goes through a matching
 * _persistence_get_/_persistence_set_ method, which runs the EclipseLink fetch-group check and
 * reports the property change before touching the field, so change tracking sees each update. The
 * parent reservation is loaded lazily and held in a value holder that the accessors keep in step
 * with the plain field. Saving is handed to a ReservationService.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.types.ReservationEntryState;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@Table(name = "gls_reservation_entry")
public class GlsReservationEntryEntity extends BaseEntity implements GlsReservationEntry, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

    private static final long serialVersionUID = -2695567073878862328L;

    /**
     * targetEntity names the concrete class because the field is typed by the interface; the join
     * column is non-nullable, so an entry cannot be stored without a parent reservation.
     */
    @ManyToOne(targetEntity = GlsReservationEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "reservation_id", nullable = false)
    private GlsReservation reservation;

    /**
     * Stored as the enum's ordinal, so reordering ReservationEntryState constants would change the
     * meaning of rows already stored; new entries start as UNASSIGNED.
     */
    @Column(name = "state")
    @Enumerated(EnumType.ORDINAL)
    private ReservationEntryState state = ReservationEntryState.UNASSIGNED;

    @Column(name = "feature_name")
    private String featureName;

    @Column(name = "feature_version")
    private String featureVersion;

    /**
     * Primitive long, so the count is never null; it reads as 0 until set, and the Long getters
     * box it.
     */
    @Column(name = "feature_count")
    private long featureCount;

    @Column(name = "assigned_count")
    private long assignedCount;

    @Column(name = "secondary")
    private boolean secondary;

    /**
     * Copied from the parent in setReservation rather than set by callers, so entries can be
     * filtered by tenant without joining the reservation.
     */
    @Column(name = "tenant_id")
    private String tenantId;

    /**
     * Should not be persisted as it is derived from
     * {@link #secondary} and {@link #assignedCount}
     */
    @Transient
    private boolean primary;


    /**
     * Goes through the persistence accessor so the lazy parent is loaded from its value holder
     * rather than reading a possibly stale field.
     */
    @Override
    public GlsReservation getReservation(){
        return _persistence_get_reservation();
    }
    @Override
    public String getFeatureName() {
        return _persistence_get_featureName();
    }
    @Override
    public String getFeatureVersion() {
        return _persistence_get_featureVersion();
    }
    /**
     * Boxes the primitive field, so the result is never null.
     */
    @Override
    public Long getFeatureCount() {
        return _persistence_get_featureCount();
    }
    @Override
    public Long getAssignedCount() {
        return _persistence_get_assignedCount();
    }
    @Override
    public ReservationEntryState getState() {
        return _persistence_get_state();
    }
    /**
     * The reservation must not be null: the relationship is written first and the tenant lookup
     * then dereferences it, so a null argument leaves a null parent and throws
     * NullPointerException.
     */
    public void setReservation(GlsReservation reservation) {
        _persistence_set_reservation(reservation);
        //denormalize the tenant-id into the entry
        _persistence_set_tenantId(reservation.getTenantId());
    }
    public void setFeatureName(String featureName) {
        _persistence_set_featureName(featureName);
    }
    public void setFeatureVersion(String featureVersion) {
        _persistence_set_featureVersion(featureVersion);
    }
    /**
     * Unboxes the argument, so passing a null Long throws NullPointerException before any change
     * is recorded.
     */
    public void setFeatureCount(Long featureCount) {
        _persistence_set_featureCount(featureCount);
    }
    /**
     * Accepts decimal text, e.g. "12" stores 12; text that is not a valid long, including null,
     * surfaces as IllegalArgumentException instead of NumberFormatException.
     */
    public void setFeatureCount(String featureCount) {
        try {
            _persistence_set_featureCount(Long.parseLong(featureCount));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(stringTable[17]);
        }
    }
    /**
     * Same unboxing rule as setFeatureCount(Long): null throws NullPointerException.
     */
    @Override
    public void setAssignedCount(Long assignedCount) {
        _persistence_set_assignedCount(assignedCount);
    }

    @Override
    public boolean isSecondary(){return _persistence_get_secondary();}

    @Override
    public void setSecondary(boolean isSecondary){_persistence_set_secondary(isSecondary);}

    /**
     * Computed on each call rather than read from the transient field: an entry is primary only
     * when something is assigned and it is not secondary, e.g. assignedCount 3 with secondary
     * false gives true, while assignedCount 0 gives false whatever the flag.
     */
    public boolean isPrimary(){
        if(_persistence_get_assignedCount() > 0){
            return !_persistence_get_secondary();
        }
        return false;
    }

    public void setState(ReservationEntryState state) {
        _persistence_set_state(state);
    }

    /**
     * Delegates to setReservation, so linking to a parent also copies its tenant id.
     */
    @Override
    public void addRelationship(GlsReservation parent) {
        this.setReservation(parent);
    }

    public String getTenantId() {
        return _persistence_get_tenantId();
    }

    /**
     * Clears the identity and version inherited from BaseEntity while keeping the feature data,
     * parent link and tenant id.
     */
    @Override
    public void sanitise() {
        this.setId(null);
        this.setVersion(null);
    }

    /**
     * Uses a subset of the fields compared in equals (state is left out), so two entries equal by
     * this class's fields hash alike; calling it loads the lazy parent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getReservation(), this.getFeatureName(), this.getFeatureVersion(), this.getFeatureCount());
    }

    /**
     * After the identity shortcut the base class must also judge the objects equal; then parent,
     * state, name, version and count are compared through getters, while assigned count, secondary
     * flag and tenant id are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (obj instanceof GlsReservationEntryEntity) {
            GlsReservationEntryEntity that = (GlsReservationEntryEntity) obj;
            return Objects.equals(this.getReservation(), that.getReservation()) &&
                    Objects.equals(this.getState(), that.getState()) &&
                    Objects.equals(this.getFeatureName(), that.getFeatureName()) &&
                    Objects.equals(this.getFeatureVersion(), that.getFeatureVersion()) &&
                    Objects.equals(this.getFeatureCount(), that.getFeatureCount());
        }
        return false;
    }

    /**
     * Unassigned entries print only name, version and count; any other state also prints the
     * state, assigned count and secondary flag. Reads go through the persistence accessors, so
     * fetch checks still run.
     */
    @Override
    public String toString() {
        if (_persistence_get_state() == ReservationEntryState.UNASSIGNED) {
            return stringTable[6] + Objects.toString(_persistence_get_featureName()) + " " + Objects.toString(_persistence_get_featureVersion()) + " " + Objects.toString(_persistence_get_featureCount()) + "";
        } else {
            return stringTable[1] + Objects.toString(_persistence_get_featureName()) + " " + Objects.toString(_persistence_get_featureVersion()) + " " + Objects.toString(_persistence_get_featureCount()) + stringTable[8] + _persistence_get_state() + stringTable[12] + _persistence_get_assignedCount() + stringTable[14] + _persistence_get_secondary() + "";
        }
    }
    /**
     * Returns whatever id the service yields for the stored entry.
     */
    public Long save(ReservationService rService) {
        return rService.saveReservationEntry(this);
    }

        /**
         * PERSISTENCE: The clone method are used to maintain value holders on clone.
         */
        @Override
        public Object _persistence_post_clone() {
            // Gives the copy its own value holder so the copy and its source do not share
            // lazy-loading state, then drops the listener, fetch group, session and cached key so
            // the copy is not bound to the source's tracking.
            super._persistence_post_clone();
            if (_persistence_reservation_vh != null) {
                this._persistence_reservation_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) _persistence_reservation_vh.clone();
            }
            this._persistence_listener = null;
            this._persistence_fetchGroup = null;
            this._persistence_session = null;
            this._persistence_primaryKey = null;
            return this;
        }

        /**
         * INTERNAL:
         * PERSISTENCE: Used by EclipseLink weaving to create a new instance.
         */
        @Override
        public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
            // Returns a fresh empty instance; the argument is not used.
            return new GlsReservationEntryEntity();
        }

        /**
         * INTERNAL:
         * PERSISTENCE: Used by EclipseLink weaving to get an attribute by name.
         */
        @Override
        public Object _persistence_get(String attributeName) {
            // Names are compared with ==, which matches only the same String instance; table
            // entries are interned, so interned attribute names match. Unknown names fall through
            // to the base class.
            if (attributeName == stringTable[5]) {return secondary;}
            if (attributeName == stringTable[15]) {return featureName;}
            if (attributeName == stringTable[10]) {return assignedCount;}
            if (attributeName == stringTable[9]) {return tenantId;}
            if (attributeName == stringTable[20]) {return reservation;}
            if (attributeName == stringTable[18]) {return state;}
            if (attributeName == stringTable[11]) {return featureVersion;}
            if (attributeName == stringTable[16]) {return featureCount;}
            return super._persistence_get(attributeName);
        }

        /**
         * INTERNAL:
         * PERSISTENCE: Used by EclipseLink weaving to set an attribute by name.
         */
        @Override
        public void _persistence_set(String attributeName, Object attributeValue) {
            // Casts to Boolean and Long are unboxed into primitive fields, so a null value for
            // those attributes throws NullPointerException.
            if (attributeName == stringTable[3]) {secondary = (Boolean)attributeValue; return;}
            if (attributeName == stringTable[15]) {featureName = (String)attributeValue; return;}
            if (attributeName == stringTable[21]) {assignedCount = (Long)attributeValue; return;}
            if (attributeName == stringTable[19]) {tenantId = (String)attributeValue; return;}
            if (attributeName == stringTable[2]) {reservation = (GlsReservation)attributeValue; return;}
            if (attributeName == stringTable[4]) {state = (ReservationEntryState)attributeValue; return;}
            if (attributeName == stringTable[13]) {featureVersion = (String)attributeValue; return;}
            if (attributeName == stringTable[7]) {featureCount = (Long)attributeValue; return;}
            super._persistence_set(attributeName, attributeValue);
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public boolean _persistence_get_secondary() {
            // The fetch check lets EclipseLink load the attribute first when the object was read
            // with a fetch group that left it out.
            _persistence_checkFetched(stringTable[5]);
            return secondary;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_secondary(boolean newSecondary) {
            _persistence_checkFetchedForSet(stringTable[5]);
            // The change is reported with old and new values before assignment so a listener can
            // record the previous value; primitives are boxed because the event carries objects.
            _persistence_propertyChange(stringTable[5], new Boolean(this.secondary), new Boolean(newSecondary));
            this.secondary = newSecondary;
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public String _persistence_get_featureName() {
            _persistence_checkFetched(stringTable[15]);
            return featureName;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_featureName(String newFeatureName) {
            _persistence_checkFetchedForSet(stringTable[0]);
            _persistence_propertyChange(stringTable[15], this.featureName, newFeatureName);
            this.featureName = newFeatureName;
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public long _persistence_get_assignedCount() {
            _persistence_checkFetched(stringTable[10]);
            return assignedCount;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_assignedCount(long newAssignedCount) {
            _persistence_checkFetchedForSet(stringTable[10]);
            _persistence_propertyChange(stringTable[10], new Long(this.assignedCount), new Long(newAssignedCount));
            this.assignedCount = newAssignedCount;
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public String _persistence_get_tenantId() {
            _persistence_checkFetched(stringTable[9]);
            return tenantId;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_tenantId(String newTenantId) {
            _persistence_checkFetchedForSet(stringTable[9]);
            _persistence_propertyChange(stringTable[9], this.tenantId, newTenantId);
            this.tenantId = newTenantId;
        }

        /**
         * Transient for both JPA and JAXB, so the holder is neither a column nor written to XML.
         */
        @Transient
        @javax.xml.bind.annotation.XmlTransient
        protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_reservation_vh;

        // creates the value holder for the reservation on first use
        protected void ensureReservationValueHolder() {
            // Created on first use around the current field value and flagged as newly created,
            // which makes _persistence_get_reservation_vh sync it on its first call.
            if (_persistence_reservation_vh == null) {
                this._persistence_reservation_vh = new ValueHolder(reservation);
                this._persistence_reservation_vh.setIsNewlyWeavedValueHolder(true);
            }
        }

        public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_reservation_vh() {
            ensureReservationValueHolder();
            // bring the value holder in line with the attribute when it follows the property
            if (_persistence_reservation_vh.isCoordinatedWithProperty() || _persistence_reservation_vh.isNewlyWeavedValueHolder()) {
                GlsReservation shared = _persistence_get_reservation();
                if (shared != _persistence_reservation_vh.getValue()) {
                    _persistence_set_reservation(shared);
                }
            }
            return _persistence_reservation_vh;
        }

        public void _persistence_set_reservation_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
            String context = GlsFeatureSliceEntity.getContext();
            this._persistence_reservation_vh = valueHolder;
            // An instantiated holder already carries the parent, so it is copied into the field
            // through the setter; otherwise the field is cleared so the next read goes to the
            // holder and triggers loading.
            if (valueHolder.isInstantiated()) {
                Object sharedValue = _persistence_get_reservation();
                Object vhValue = valueHolder.getValue();
                if (sharedValue != vhValue) {
                    _persistence_set_reservation((GlsReservation)vhValue);
                }

                if (context == null) {
                    return;
                }
            } else {
                this.reservation = null;
            }
        }

        public GlsReservation _persistence_get_reservation() {
            _persistence_checkFetched(stringTable[20]);
            ensureReservationValueHolder();
            // The field is refreshed from the holder on every read; getValue on an unloaded holder
            // triggers the lazy load.
            this.reservation = (GlsReservation)this._persistence_reservation_vh.getValue();
            return this.reservation;
        }

        public void _persistence_set_reservation(GlsReservation newReservation) {
            _persistence_checkFetchedForSet(stringTable[20]);
            ensureReservationValueHolder();
            // Reads the old parent from the holder first so the change event carries the real
            // previous value, then updates both field and holder so they stay equal.
            this.reservation = (GlsReservation)this._persistence_reservation_vh.getValue();
            _persistence_propertyChange(stringTable[20], this.reservation, newReservation);
            this.reservation = newReservation;
            this._persistence_reservation_vh.setValue(newReservation);
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public ReservationEntryState _persistence_get_state() {
            _persistence_checkFetched(stringTable[18]);
            return state;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_state(ReservationEntryState newState) {
            _persistence_checkFetchedForSet(stringTable[18]);
            _persistence_propertyChange(stringTable[18], this.state, newState);
            this.state = newState;
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public String _persistence_get_featureVersion() {
            _persistence_checkFetched(stringTable[11]);
            return featureVersion;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_featureVersion(String newFeatureVersion) {
            _persistence_checkFetchedForSet(stringTable[11]);
            _persistence_propertyChange(stringTable[11], this.featureVersion, newFeatureVersion);
            this.featureVersion = newFeatureVersion;
        }

        /**
         * PERSISTENCE: Persistence method to get attribute.
         */
        public long _persistence_get_featureCount() {
            // Same fetch check as the other getters; the primitive is returned as is.
            _persistence_checkFetched(stringTable[16]);
            return featureCount;
        }

        /**
         * PERSISTENCE: Persistence method to set attribute.
         */
        public void _persistence_set_featureCount(long newFeatureCount) {
            _persistence_checkFetchedForSet(stringTable[16]);
            _persistence_propertyChange(stringTable[16], new Long(this.featureCount), new Long(newFeatureCount));
            this.featureCount = newFeatureCount;
        }

        /**
         * Filled once by the static initializer below; the get/set name lookups compare against
         * its entries.
         */
        private static final String[] stringTable;
        static {
            String encoded = "";
            String[] result = new String[22];
            int resultIndex = 0;
            int length = "".length();
            // Each slice's length comes from the text: the first is 11 characters, and after each
            // slice the next character gives the next length.
            char delim = (char) 11;
            int offset = -1;
            int key = 94;
            boolean lastPart = false;
            while (length > 0) {
                offset++;
                char[] chars = encoded.substring(offset, offset + delim).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // Each character is XORed with the current key combined with one of seven
                    // masks, picked by the character's position modulo 7.
                    switch (index % 7) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 77;
                            break;
                        case 3:
                            mask = 104;
                            break;
                        case 4:
                            mask = 101;
                            break;
                        case 5:
                            mask = 16;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Interned so that identity comparison in _persistence_get and _persistence_set
                // can match attribute names.
                result[resultIndex++] = new String(chars).intern();
                // Advances past the slice; while text remains, the character there becomes the
                // next slice length and the loop continues.
                if ((offset += delim) < length) {
                    delim = encoded.charAt(offset);
                    continue;
                }
                // The second block runs until its text is used up, then the loop ends.
                if (lastPart) {
                    break;
                }
                // the second block of entries is decoded with another key
                encoded = "";
                length = "".length();
                delim = (char) 11;
                offset = -1;
                key = 29;
                lastPart = true;
            }
            // The finished array is published only after every slice has been processed.
            stringTable = result;
        }
}
