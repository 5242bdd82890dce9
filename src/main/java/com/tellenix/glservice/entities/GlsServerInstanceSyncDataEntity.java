/*
 * Stores one server instance's synchronization times as a JPA entity mapped to the
 * gls_server_instance_syncdata table, linked one-to-one to that instance. Public accessors take
 * and return Timestamp objects but keep plain long counts in the columns. Most fields are
 * converted through syncTimeUnit, while the two session fields and the client modification time
 * are converted through milliseconds. Reads and writes go through the _persistence_ accessors,
 * which check fetch groups and report property changes to EclipseLink before touching the field.
 * The instance reference is held lazily in a value holder that those accessors keep in step with
 * the field, and attribute names and toString labels come from a string table built once in the
 * static initializer.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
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
@Table(name = "gls_server_instance_syncdata")
public class GlsServerInstanceSyncDataEntity extends BaseEntity implements GlsServerInstanceSyncData, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

    /**
     * Assigned at the end of the static initializer, after the string table is in place.
     */
    private static final FormatLogger log;
    private static final long serialVersionUID = -5619882843904315441L;
    /**
     * Lazy link, so reads go through _persistence_get_instance, letting the value holder load the
     * instance on demand.
     */
    @OneToOne(fetch = FetchType.LAZY, targetEntity = GlsServerInstanceEntity.class)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;

    /**
     * Raw count in syncTimeUnit; a null Timestamp passed to the setter is stored as 0.
     */
    @Column(name = "last_sync_time")
    private long lastSyncTime = 0L;

    /**
     * Unit for lastSyncTime, lastOfflineSyncTime, syncStartTime, lastServerToServerSyncTime,
     * lastBackOfficeConnection and lastMessagePublishedTime. Changing it does not rescale values
     * already stored.
     */
    @Column(name = "sync_time_unit")
    private PropTimeUnits syncTimeUnit = PropTimeUnits.MILLISECONDS;

    @Column(name = "last_offline_sync_time")
    private long lastOfflineSyncTime = 0L;

    @Column(name = "sync_start_time")
    private long syncStartTime = 0L;

    @Column(name = "last_svrtosvr_sync_time")
    private long lastServerToServerSyncTime = 0L;

    @Column(name = "last_bo_connection")
    private long lastBackOfficeConnection = 0L;

    /**
     * This and lastBackOfficeSyncSession are always read and written in milliseconds, whatever
     * syncTimeUnit says.
     */
    @Column(name = "last_srv_sync_session")
    private long lastServerSyncSession = 0L;

    @Column(name = "last_bo_sync_session")
    private long lastBackOfficeSyncSession = 0L;

    /**
     * Copied from the instance by setInstance, so it follows the instance only when the instance
     * is set through that method.
     */
    @Column(name = "tenant_id")
    private String tenantId;

    /**
     * Milliseconds; 0 means not recorded, and the getter then falls back to lastSyncTime.
     */
    @Column(name = "last_sync_client_mod_time")
    private long lastSyncClientModTime = 0L;

    /**
     * Boxed so the column can be null, which the getter returns as null rather than as a zero
     * Timestamp.
     */
    @Column(name = "last_message_published_time")
    private Long lastMessagePublishedTime;

    public String getTenantId() {
        return _persistence_get_tenantId();
    }

    public GlsServerInstance getInstance() {
        return _persistence_get_instance();
    }

    /**
     * The instance is stored before its tenant id is read, so a null argument clears the instance
     * and then throws NullPointerException at getTenantId.
     */
    public void setInstance(GlsServerInstance instance) {
        _persistence_set_instance(instance);
        _persistence_set_tenantId(instance.getTenantId());
    }

    @Override
    public void setLastSyncTime(Timestamp time) {
        // A null Timestamp is stored as 0; otherwise the value is converted into the current
        // syncTimeUnit before storing, so set the unit before the times when both change.
        _persistence_set_lastSyncTime(time == null ? 0 : time.getTime(getSyncTimeUnit()));
    }

    public Timestamp getLastSyncTime() {
        // Wraps the stored count with the current unit, and an unset value comes back as a
        // Timestamp of 0, not null. Example: 1500 stored while the unit is MILLISECONDS, then the
        // unit switched to SECONDS, returns Timestamp(1500, SECONDS).
        return new Timestamp(_persistence_get_lastSyncTime(), getSyncTimeUnit());
    }

    public PropTimeUnits getSyncTimeUnit() {
        return _persistence_get_syncTimeUnit();
    }

    public void setSyncTimeUnit(PropTimeUnits unit) {
        _persistence_set_syncTimeUnit(unit);
    }

    @Override
    public void setLastServerToServerSyncTime(Timestamp time) {
        // Same conversion as setLastSyncTime: null becomes 0, otherwise the value is converted to
        // syncTimeUnit.
        _persistence_set_lastServerToServerSyncTime(time == null ? 0 : time.getTime(getSyncTimeUnit()));

    }

    @JsonIgnore
    public Timestamp getLastServerToServerSyncTime() {
        return new Timestamp(_persistence_get_lastServerToServerSyncTime(), getSyncTimeUnit());
    }

    @Override
    public void setLastOfflineSyncTime(Timestamp time) {
        _persistence_set_lastOfflineSyncTime(time == null ? 0 : time.getTime(getSyncTimeUnit()));
    }

    public Timestamp getLastOfflineSyncTime() {
        return new Timestamp(_persistence_get_lastOfflineSyncTime(), getSyncTimeUnit());
    }

    @Override
    public void setSyncStartTime(Timestamp time) {
        _persistence_set_syncStartTime(time == null ? 0 : time.getTime(getSyncTimeUnit()));
    }

    /**
     * Unlike the other getters, 0 is mapped back to null, so a null passed to setSyncStartTime
     * round-trips as null.
     */
    public Timestamp getSyncStartTime() {
        return _persistence_get_syncStartTime() == 0L ? null
                : new Timestamp(_persistence_get_syncStartTime(), getSyncTimeUnit());
    }

    public Timestamp getLastMessagePublishedTime() {
        return lastMessagePublishedTime == null ? null
                : new Timestamp(lastMessagePublishedTime, getSyncTimeUnit());
    }

    public Timestamp getLastBackOfficeConnection() {
        return new Timestamp(_persistence_get_lastBackOfficeConnection(), getSyncTimeUnit());
    }

    @Override
    public void setLastBackOfficeConnection(Timestamp time) {
        _persistence_set_lastBackOfficeConnection(time == null ? 0 : time.getTime(getSyncTimeUnit()));
    }

    public Timestamp getLastBackOfficeSyncSessionTime() {
        // Fixed at milliseconds, independent of syncTimeUnit, so these session values are
        // unaffected by unit changes.
        return new Timestamp(_persistence_get_lastBackOfficeSyncSession(), PropTimeUnits.MILLISECONDS);
    }

    public void setLastBackOfficeSyncSessionTime(Timestamp time) {
        _persistence_set_lastBackOfficeSyncSession(time == null ? 0 : time.getTime(PropTimeUnits.MILLISECONDS));
    }

    public Timestamp getLastServerSyncSessionTime() {
        return new Timestamp(_persistence_get_lastServerSyncSession(), PropTimeUnits.MILLISECONDS);
    }

    public void setLastServerSyncSessionTime(Timestamp time) {
        _persistence_set_lastServerSyncSession(time == null ? 0 : time.getTime(PropTimeUnits.MILLISECONDS));
    }

    @JsonIgnore
    public Timestamp getLastSyncClientModTime() {
        // A stored 0 means no separate client modification time was recorded, so lastSyncTime in
        // its own unit is returned instead.
        if (_persistence_get_lastSyncClientModTime() == 0) {
            return getLastSyncTime();
        } else {
            return new Timestamp(_persistence_get_lastSyncClientModTime(), PropTimeUnits.MILLISECONDS);
        }
    }

    public void setLastSyncClientModTime(Timestamp time) {
        // With null, the current lastSyncTime is converted to milliseconds and stored, so the
        // field is filled rather than cleared, and a later getter returns that stored value
        // instead of falling back.
        _persistence_set_lastSyncClientModTime((time == null ? getLastSyncTime() : time)
                .getTime(PropTimeUnits.MILLISECONDS));
    }

    @Override
    public int hashCode() {
        // Hashes the same nine values that equals compares, keeping the two consistent. The
        // instance, tenantId and lastMessagePublishedTime are left out, so records of different
        // instances with identical times hash and compare equal.
        return Objects.hash(_persistence_get_lastSyncTime(), _persistence_get_syncTimeUnit(),
                _persistence_get_lastOfflineSyncTime(), _persistence_get_syncStartTime(),
                _persistence_get_lastServerToServerSyncTime(), _persistence_get_lastBackOfficeConnection(),
                _persistence_get_lastBackOfficeSyncSession(), _persistence_get_lastServerSyncSession(),
                _persistence_get_lastSyncClientModTime());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;

        } else if (obj instanceof GlsServerInstanceSyncDataEntity) {
            GlsServerInstanceSyncDataEntity entity = (GlsServerInstanceSyncDataEntity) obj;
            // Each long is autoboxed for Objects.equals, so this is a plain value comparison, and
            // reading through the accessors runs the fetch-group checks on both objects.
            return Objects.equals(_persistence_get_lastSyncTime(), entity._persistence_get_lastSyncTime())
                    && Objects.equals(_persistence_get_syncTimeUnit(), entity._persistence_get_syncTimeUnit())
                    && Objects.equals(_persistence_get_lastOfflineSyncTime(), entity._persistence_get_lastOfflineSyncTime())
                    && Objects.equals(_persistence_get_syncStartTime(), entity._persistence_get_syncStartTime())
                    && Objects.equals(_persistence_get_lastServerToServerSyncTime(), entity._persistence_get_lastServerToServerSyncTime())
                    && Objects.equals(_persistence_get_lastBackOfficeConnection(), entity._persistence_get_lastBackOfficeConnection())
                    && Objects.equals(_persistence_get_lastBackOfficeSyncSession(), entity._persistence_get_lastBackOfficeSyncSession())
                    && Objects.equals(_persistence_get_lastServerSyncSession(), entity._persistence_get_lastServerSyncSession())
                    && Objects.equals(_persistence_get_lastSyncClientModTime(), entity._persistence_get_lastSyncClientModTime());
        }
        return false;
    }

    @Override
    public String toString() {
        // Labels come from the string table; the instance is formatted by LogFormatter, and the
        // times appear as raw stored counts rather than converted Timestamps.
        return encodedStrings[5] + LogFormatter.format(_persistence_get_instance())
                + encodedStrings[2] + _persistence_get_lastSyncTime()
                + encodedStrings[13] + _persistence_get_syncTimeUnit()
                + encodedStrings[17] + _persistence_get_lastOfflineSyncTime()
                + encodedStrings[9] + _persistence_get_syncStartTime()
                + encodedStrings[27] + _persistence_get_lastServerToServerSyncTime()
                + encodedStrings[10] + _persistence_get_lastBackOfficeConnection()
                + encodedStrings[30] + _persistence_get_lastServerSyncSession()
                + encodedStrings[31] + _persistence_get_lastBackOfficeSyncSession()
                + encodedStrings[20] + _persistence_get_lastSyncClientModTime()
                + '}';
    }

    /**
     * Lazy holder for the instance; marked transient so neither JPA nor XML binding treats it as
     * state.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

    @Override
    public Object _persistence_post_clone() {
        // The clone gets its own copy of the value holder, so loading or setting the instance on
        // one object does not change the other. It also drops the listener, fetch group, session
        // and primary key so it starts apart from the original's tracking.
        super._persistence_post_clone();
        if (_persistence_instance_vh != null) {
            _persistence_instance_vh = (WeavedAttributeValueHolderInterface) _persistence_instance_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject original) {
        // Creates a blank entity; the original argument is not used.
        return new GlsServerInstanceSyncDataEntity();
    }

    @Override
    public Object _persistence_get(String name) {
        // Names are compared by reference, which works because every table entry is interned; a
        // name that is equal but not the same String falls through to the superclass. The instance
        // comes straight from the field, without going through the value holder.
        if (name == encodedStrings[11]) {
            return lastBackOfficeConnection;
        }
        if (name == encodedStrings[15]) {
            return lastSyncTime;
        }
        if (name == encodedStrings[4]) {
            return instance;
        }
        if (name == encodedStrings[26]) {
            return lastSyncClientModTime;
        }
        if (name == encodedStrings[29]) {
            return lastBackOfficeSyncSession;
        }
        if (name == encodedStrings[14]) {
            return syncStartTime;
        }
        if (name == encodedStrings[12]) {
            return syncTimeUnit;
        }
        if (name == encodedStrings[24]) {
            return this.tenantId;
        }
        if (name == encodedStrings[7]) {
            return lastOfflineSyncTime;
        }
        if (name == encodedStrings[16]) {
            return lastServerToServerSyncTime;
        }
        if (name == encodedStrings[18]) {
            return lastServerSyncSession;
        }
        return super._persistence_get(name);
    }

    @Override
    public void _persistence_set(String name, Object value) {
        // Values must already be boxed to the field's type: a wrong type throws
        // ClassCastException, and a null for a long field throws NullPointerException on unboxing.
        // No change event is raised here, and unmatched names go to the superclass.
        if (name == encodedStrings[8]) {
            this.lastBackOfficeConnection = (Long) value;
            return;
        }
        if (name == encodedStrings[21]) {
            this.lastSyncTime = (Long) value;
            return;
        }
        if (name == encodedStrings[4]) {
            this.instance = (GlsServerInstance) value;
            return;
        }
        if (name == encodedStrings[19]) {
            this.lastSyncClientModTime = (Long) value;
            return;
        }
        if (name == encodedStrings[29]) {
            this.lastBackOfficeSyncSession = (Long) value;
            return;
        }
        if (name == encodedStrings[14]) {
            this.syncStartTime = (Long) value;
            return;
        }
        if (name == encodedStrings[12]) {
            this.syncTimeUnit = (PropTimeUnits) value;
            return;
        }
        if (name == encodedStrings[6]) {
            this.tenantId = (String) value;
            return;
        }
        if (name == encodedStrings[7]) {
            this.lastOfflineSyncTime = (Long) value;
            return;
        }
        if (name == encodedStrings[28]) {
            this.lastServerToServerSyncTime = (Long) value;
            return;
        }
        if (name == encodedStrings[18]) {
            this.lastServerSyncSession = (Long) value;
            return;
        }
        super._persistence_set(name, value);
    }

    public long _persistence_get_lastBackOfficeConnection() {
        // Checks that the attribute belongs to the loaded fetch group before the field is read.
        _persistence_checkFetched(encodedStrings[8]);
        return this.lastBackOfficeConnection;
    }

    public void _persistence_set_lastBackOfficeConnection(long value) {
        _persistence_checkFetchedForSet(encodedStrings[8]);
        // The change event is raised with the old and new values before the assignment, so the
        // field still holds the old value when the listener runs; reversing these two steps would
        // report the new value as the old one.
        this._persistence_propertyChange(encodedStrings[8], new Long(this.lastBackOfficeConnection), new Long(value));
        this.lastBackOfficeConnection = value;
    }

    public long _persistence_get_lastSyncTime() {
        _persistence_checkFetched(encodedStrings[21]);
        return this.lastSyncTime;
    }

    public void _persistence_set_lastSyncTime(long value) {
        _persistence_checkFetchedForSet(encodedStrings[21]);
        this._persistence_propertyChange(encodedStrings[21], new Long(this.lastSyncTime), new Long(value));
        this.lastSyncTime = value;
    }

    protected void ensureInstanceValueHolder() {
        // Created only on first use, wrapping whatever the field holds, and flagged as newly
        // created so _persistence_get_instance_vh resynchronizes it.
        if (_persistence_instance_vh == null) {
            _persistence_instance_vh = new ValueHolder(this.instance);
            _persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
        ensureInstanceValueHolder();
        // A holder that is coordinated with the property or freshly created may lag the field, so
        // the current value is read and, if it differs by reference, written back through the
        // setter, which also updates the holder.
        if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
            GlsServerInstance valueOfPersistence_get_instance = _persistence_get_instance();
            if (valueOfPersistence_get_instance != _persistence_instance_vh.getValue()) {
                _persistence_set_instance(valueOfPersistence_get_instance);
            }
        }
        return _persistence_instance_vh;
    }

    public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface newValue) {
        String fetchGroup = GlsFeatureSliceEntity.getContext();
        _persistence_instance_vh = newValue;
        // An instantiated holder's value is pushed into the field through the setter, raising a
        // change event when it differs. An uninstantiated holder clears the field so the next read
        // loads from the holder.
        if (newValue.isInstantiated()) {
            GlsServerInstance valueOfPersistence_get_instance = _persistence_get_instance();
            Object valueFromNewValue = newValue.getValue();
            if (valueOfPersistence_get_instance != valueFromNewValue) {
                _persistence_set_instance((GlsServerInstance) valueFromNewValue);
            }
            if (fetchGroup == null) {
                return;
            }
        } else {
            this.instance = null;
        }
    }

    public GlsServerInstance _persistence_get_instance() {
        _persistence_checkFetched(encodedStrings[4]);
        ensureInstanceValueHolder();
        // The field is refreshed from the holder on every read, making the holder the source of
        // truth; getValue may trigger the lazy load.
        this.instance = (GlsServerInstance) _persistence_instance_vh.getValue();
        return this.instance;
    }

    public void _persistence_set_instance(GlsServerInstance value) {
        _persistence_checkFetchedForSet(encodedStrings[22]);
        ensureInstanceValueHolder();
        // The old value is read from the holder before the change event, so the event reports what
        // the holder actually held; then the field and the holder are both set to the new value.
        this.instance = (GlsServerInstance) _persistence_instance_vh.getValue();
        this._persistence_propertyChange(encodedStrings[4], this.instance, value);
        this.instance = value;
        _persistence_instance_vh.setValue(value);
    }

    public long _persistence_get_lastSyncClientModTime() {
        _persistence_checkFetched(encodedStrings[19]);
        return this.lastSyncClientModTime;
    }

    public void _persistence_set_lastSyncClientModTime(long value) {
        _persistence_checkFetchedForSet(encodedStrings[19]);
        this._persistence_propertyChange(encodedStrings[19], new Long(this.lastSyncClientModTime), new Long(value));
        this.lastSyncClientModTime = value;
    }

    public long _persistence_get_lastBackOfficeSyncSession() {
        _persistence_checkFetched(encodedStrings[25]);
        return this.lastBackOfficeSyncSession;
    }

    public void _persistence_set_lastBackOfficeSyncSession(long value) {
        _persistence_checkFetchedForSet(encodedStrings[29]);
        this._persistence_propertyChange(encodedStrings[29], new Long(this.lastBackOfficeSyncSession), new Long(value));
        this.lastBackOfficeSyncSession = value;
    }

    public long _persistence_get_syncStartTime() {
        _persistence_checkFetched(encodedStrings[14]);
        return this.syncStartTime;
    }

    public void _persistence_set_syncStartTime(long value) {
        _persistence_checkFetchedForSet(encodedStrings[0]);
        this._persistence_propertyChange(encodedStrings[14], new Long(this.syncStartTime), new Long(value));
        this.syncStartTime = value;
    }

    public PropTimeUnits _persistence_get_syncTimeUnit() {
        _persistence_checkFetched(encodedStrings[12]);
        return this.syncTimeUnit;
    }

    public void _persistence_set_syncTimeUnit(PropTimeUnits value) {
        _persistence_checkFetchedForSet(encodedStrings[1]);
        this._persistence_propertyChange(encodedStrings[12], this.syncTimeUnit, value);
        this.syncTimeUnit = value;
    }

    public String _persistence_get_tenantId() {
        _persistence_checkFetched(encodedStrings[6]);
        return this.tenantId;
    }

    public void _persistence_set_tenantId(String value) {
        _persistence_checkFetchedForSet(encodedStrings[6]);
        this._persistence_propertyChange(encodedStrings[6], this.tenantId, value);
        this.tenantId = value;
    }

    public long _persistence_get_lastOfflineSyncTime() {
        _persistence_checkFetched(encodedStrings[7]);
        return this.lastOfflineSyncTime;
    }

    public void _persistence_set_lastOfflineSyncTime(long value) {
        _persistence_checkFetchedForSet(encodedStrings[3]);
        this._persistence_propertyChange(encodedStrings[7], new Long(this.lastOfflineSyncTime), new Long(value));
        this.lastOfflineSyncTime = value;
    }

    public long _persistence_get_lastServerToServerSyncTime() {
        _persistence_checkFetched(encodedStrings[28]);
        return this.lastServerToServerSyncTime;
    }

    public void _persistence_set_lastServerToServerSyncTime(long value) {
        _persistence_checkFetchedForSet(encodedStrings[28]);
        this._persistence_propertyChange(encodedStrings[28], new Long(this.lastServerToServerSyncTime), new Long(value));
        this.lastServerToServerSyncTime = value;
    }

    public long _persistence_get_lastServerSyncSession() {
        _persistence_checkFetched(encodedStrings[18]);
        return this.lastServerSyncSession;
    }

    public void _persistence_set_lastServerSyncSession(long value) {
        _persistence_checkFetchedForSet(encodedStrings[23]);
        this._persistence_propertyChange(encodedStrings[18], new Long(this.lastServerSyncSession), new Long(value));
        this.lastServerSyncSession = value;
    }
    /**
     * Filled by the static initializer; holds attribute names and toString labels, all interned
     * for the reference comparisons in _persistence_get and _persistence_set.
     */
    private static final String[] encodedStrings;

    // Decodes the string table used for attribute names and toString labels.
    static {
        // Thirty-two slots; stringsIndex advances by one for each decoded chunk.
        String[] encodedStringsList = new String[32];
        int stringsIndex = 0;
        String decodedString = "";
        int decodedStringLength = decodedString.length();
        int decodeSize = 13;
        int encodedStringIndex = -1;
        int keyOffset = 76;
        boolean secondPart = false;

        // Each pass decodes one chunk of decodeSize characters starting just after the current
        // index, then reads the next chunk's length from the character that follows it.
        while (decodedStringLength > 0) {
            encodedStringIndex++;
            char[] charArray = decodedString.substring(encodedStringIndex, encodedStringIndex + decodeSize).toCharArray();
            for (int offset = 0; offset < charArray.length; offset++) {
                int mask;
                // The mask cycles with a period of seven over character positions, and each
                // character is XORed with keyOffset XOR mask.
                switch (offset % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 110;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 71;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                charArray[offset] = (char) (charArray[offset] ^ (keyOffset ^ mask));
            }
            // Interning is what lets the name lookups compare by reference.
            encodedStringsList[stringsIndex++] = new String(charArray).intern();
            encodedStringIndex += decodeSize;
            // When the first source string is used up, the loop switches once to a second source
            // with its own starting size and key offset; running out of the second source ends the
            // loop.
            if (encodedStringIndex < decodedStringLength) {
                decodeSize = decodedString.charAt(encodedStringIndex);
            } else if (secondPart) {
                break;
            } else {
                secondPart = true;
                decodedString = "";
                decodedStringLength = decodedString.length();
                decodeSize = 24;
                encodedStringIndex = -1;
                keyOffset = 2;
            }
        }
        encodedStrings = encodedStringsList;
        log = FormatLogger.getLogger(GlsServerInstanceSyncDataEntity.class);
    }
}
