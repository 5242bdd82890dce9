/*
 * A persistent user record belonging to one server instance, with a password hash, an enabled
 * flag, an expiry date, a tenant id and a set of role rows. Public setters route every write
 * through the _persistence_set_* accessors, which check the fetch group, report the old and new
 * values to the change listener, and then store the field; getters read through the matching
 * _persistence_get_* accessors. The instance reference is held in a value holder that is kept in
 * step with the plain field. Setters for enabled, expiry and roles also record a field id in a
 * transient set, which isModified reports back to callers.
 */
package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.conversions.DateChecks;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.rest.serializers.DateDeserializer;
import com.tellenix.glservice.rest.serializers.DateSerializer;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Holds information about a user.
 */
@Entity
@Table(name = "gls_user")
public class GlsUserEntity extends BaseEntity implements GlsUser, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking
{    
    private static final long serialVersionUID = -1171118995351754626L;
    
    /**
     * Ids recorded in the modifications set by the matching setters and tested by isModified; they
     * are not column indexes.
     */
    public static final int FIELD_ENABLED = 1;
    public static final int FIELD_USEREXPIRY = 2;
    public static final int FIELD_ROLES = 3;

    /**
     * Lazily fetched, required link to the owning server instance; persisting a user also persists
     * a new instance it points to.
     */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY, 
                targetEntity = GlsServerInstanceEntity.class)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance = null;

    @Column(name = "username")
    private String user = null;

    /**
     * Holds the stored password hash, which getPassword and setPassword expose under the password
     * name.
     */
    @Column(name = "pwhash")
    private String pwHash = null;

    @Column(name = "enabled")
    private boolean enabled = true;

    /**
     * Not persisted, so a user loaded from the database starts with no recorded modifications; the
     * shown code only ever adds to it.
     */
    @Transient
    private final Set<Integer> modifications = new HashSet<>();
    
    @Column(name = "expiry")
    @Temporal(TemporalType.TIMESTAMP)
    @DateTimeFormat(style = "M-")
    @JsonSerialize(using = DateSerializer.class)
    private Date userExpiry = DateChecks.getDefaultDate();

    /**
     * Inverse side of the role rows: each GlsUserRoleEntity must point back to this user for the
     * link to be stored, which is why both addRole overloads set the back-reference. Every
     * persistence operation cascades to the roles, and the set is left out of JSON.
     */
    @OneToMany(targetEntity = GlsUserRoleEntity.class, mappedBy = "user", cascade = 
                CascadeType.ALL)
    @JsonIgnore
    @OrderBy("id ASC")
    private Set<GlsUserRole> roles = new HashSet<>();

    /**
     * Copied from the instance whenever setInstance is called, so it follows the instance's tenant
     * rather than being set on its own.
     */
    @Column(name = "tenant_id")
    private String tenantId;

    /** Who last changed the user and when, as the repository's bulk password update sets them. */
    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "last_modified_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastModifiedDate;
    
    /**
     * @return the tenantId
     */
    @Override
    public String getTenantId()
    {
        return _persistence_get_tenantId();
    }
    
    public void save(final DbService db)
    {
        // Saving is delegated entirely to the database service; the entity does nothing itself.
        db.saveUser(this);
    }
    
    public GlsServerInstance getInstance()
    {
        return _persistence_get_instance();
    }

    /**
     * @param instance the server instance to set
     */
    @Override
    public void setInstance(final GlsServerInstance instance)
    {
        _persistence_set_instance(instance);
        // Keeps the tenant in step with the new instance; a null instance clears the tenant id as
        // well.
        _persistence_set_tenantId(null != instance ? instance.getTenantId() : null);
    }

    /**
     * @return the user
     */
    @Override
    public String getUser()
    {
        return _persistence_get_user();
    }

    /**
     * @param user the user to set
     */
    @Override
    public void setUser(final String user)
    {
        _persistence_set_user(user);
    }

    /**
     * @return the pwHash
     */
    @Override
    public String getPassword()
    {
        return _persistence_get_pwHash();
    }

    /**
     * @param pwHash the pwHash to set
     */
    @Override
    public void setPassword(final String pwHash)
    {
        _persistence_set_pwHash(pwHash);
    }

    /**
     * @return the enabled
     */
    @Override
    public boolean isEnabled()
    {
        return _persistence_get_enabled();
    }

    /**
     * @param enabled the enabled to set
     */
    @Override
    public void setEnabled(final boolean enabled)
    {
        // Records the change before storing it, so isModified(FIELD_ENABLED) is true even if the
        // value did not change.
        modifications.add(FIELD_ENABLED);
        _persistence_set_enabled(enabled);
    }

    @Override
    public Date getUserExpiry()
    {
        return _persistence_get_userExpiry();
    }

    @JsonDeserialize(using = DateDeserializer.class)
    @Override
    public void setUserExpiry(final Date userExpiry)
    {
        modifications.add(FIELD_USEREXPIRY);
        _persistence_set_userExpiry(userExpiry);
    }

    /**
     * @param node the server instance to set
     */
    public void setServerInstance(final GlsServerInstance node)
    {
        // Unlike setInstance, this leaves tenantId as it was.
        _persistence_set_instance(node);
    }

    /**
     * @return the roles
     */
    @Override
    public Set<GlsUserRole> getRoles()
    {
        return _persistence_get_roles();
    }

    public void addRole(final GlsUserRole role)
    {
        ((GlsUserRoleEntity) role).setUser(this);
        _persistence_get_roles().add(role);
    }

    public void addRole(final String role)
    {
        // Duplicates are detected by name, ignoring case, so adding "Admin" to a user holding
        // "admin" does nothing.
        if (!hasRole(role))
        {
            GlsUserRoleEntity r = new GlsUserRoleEntity();

            r.setRole(role);
            r.setUser(this);
            _persistence_get_roles().add(r);
        }
    }

    @Transient
    public boolean hasRole(final String role)
    {
        // When a context is set, the loop below compares only the first role it iterates and then
        // stops.
        String c = GlsFeatureSliceEntity.getContext();

        for (final GlsUserRole r : (Set<GlsUserRole>) _persistence_get_roles())
        {
            // Case-insensitive match; for example, hasRole("ADMIN") is true for a stored role
            // "admin".
            if (r.getRole().equalsIgnoreCase(role))
            {
                return true;
            }
            
            if (null != c)
            {
                break;
            }
        }
        
        return false;
    }
    
    @Override
    public void setRoles(final Set<GlsUserRole> roles)
    {
        // Marked as modified even when the given set is empty and nothing gets added.
        modifications.add(FIELD_ROLES);
        String c = GlsFeatureSliceEntity.getContext();

        // Roles are merged into the existing set through addRole(GlsUserRole), not substituted for
        // it, and each one is re-pointed at this user; with a context set, only the first role
        // iterated is added.
        for (final GlsUserRole role : roles)
        {
            addRole(role);
            
            if (null != c)
            {
                break;
            }
        }
    }

    public void removeRole(final GlsUserRole role)
    {
        // Only drops the role from the set; the role's own back-reference to this user is left
        // unchanged.
        getRoles().remove(role);
    }

    @Override
    @Transient
    public boolean isModified(final int id)
    {
        return modifications.contains(id);
    }

    public GlsUser copyUser()
    {
        // Builds a new, unsaved user; the modification ids and the tenant id are filled in on it
        // as a side effect of the setters called below.
        GlsUser ret = new GlsUserEntity();
        
        ret.setInstance(getInstance());
        ret.setUser(getUser());
        // Copies the stored hash as-is, so the copy keeps the same password.
        ret.setPassword(getPassword());
        ret.setEnabled(isEnabled());
        ret.setUserExpiry(getUserExpiry());
        final Set<GlsUserRole> roles = new HashSet<>();
        // Roles are copied by name only, into new role entities, so the copy shares no role rows
        // with this user; setRoles then links each one to the copy.
        getRoles().forEach(role -> roles.add(new GlsUserRoleEntity(role.getRole())));
        ret.setRoles(roles);
        
        return ret;
    }

    @Override
    public String toString()
    {
        // Reading the size makes sure the roles collection is loaded before it is printed; the
        // result is discarded.
        _persistence_get_roles().size();
        
        // The password hash is deliberately not part of this text.
        return new StringBuilder().append
            (stringTable[2]).append
            (super.toString()).append
            (stringTable[19]).append
            (LogFormatter.format(getInstance())).append
            (stringTable[14]).append
            (_persistence_get_user()).append
            (stringTable[1]).append
            (_persistence_get_enabled()).append
            (stringTable[7]).append
            (_persistence_get_userExpiry()).append
            (stringTable[6]).append
            (_persistence_get_roles()).append
            ("").toString();
    }

    /**
     * Performs work on a cloned object after it has been cloned.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_instance_vh != null) {
            // The clone gets its own copy of the instance holder, so changes to either object's
            // instance do not reach the other through a shared holder.
            _persistence_instance_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_instance_vh.clone();
        }
        // Clears the change listener, fetch group, session and primary key so the clone carries no
        // tracking state from the original.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Create and return a new object of the class.
     */
    @Override
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject clone) {
        // Returns a fresh empty user; the argument is not used.
        GlsUserEntity cln = new GlsUserEntity();
        return cln;
    }

    /**
     * Returns the value of the named attribute.
     */
    @Override
    public Object _persistence_get(String attribute) {
        // Attribute names are matched by reference equality against the interned table entries;
        // anything unmatched is passed to the superclass.
        if(attribute == stringTable[12]) {
            return this.instance;
        }
        if(attribute == stringTable[0]) {
            return this.userExpiry;
        }
        if(attribute == stringTable[17]) {
            return this.roles;
        }
        if(attribute == stringTable[5]) {
            return this.pwHash;
        }
        if(attribute == stringTable[15]) {
            return this.tenantId;
        }
        if(attribute == stringTable[9]) {
            return this.user;
        }
        if(attribute == stringTable[10]) {
            return this.enabled;
        }
        return super._persistence_get(attribute);
    }

    /**
     * Sets the value of the named attribute.
     */
    @Override
    public void _persistence_set(String attribute, Object val) {
        // Writes the field directly, bypassing fetch checks and change notification; anything
        // unmatched goes to the superclass.
        if(attribute == stringTable[12]) {
            this.instance = (GlsServerInstance)val;
        } else if(attribute == stringTable[0]) {
            this.userExpiry = (java.util.Date)val;
        } else if(attribute == stringTable[16]) {
            this.roles = (java.util.Set)val;
        } else if(attribute == stringTable[5]) {
            this.pwHash = (java.lang.String)val;
        } else if(attribute == stringTable[15]) {
            this.tenantId = (java.lang.String)val;
        } else if(attribute == stringTable[13]) {
            this.user = (java.lang.String)val;
        } else if(attribute == stringTable[10]) {
            this.enabled = (Boolean)val;
        } else {
            super._persistence_set(attribute, val);
        }
    }

    /**
     * Creates the instance holder on first use, wrapping whatever the field holds at that moment
     * and flagging it as newly created.
     */
    protected void initInstanceValueHolder() {
        if(this._persistence_instance_vh == null) {
            this._persistence_instance_vh = new org.eclipse.persistence.indirection.ValueHolder(this.instance);
            this._persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
        initInstanceValueHolder();
        GlsServerInstance instance;
        // Before handing out the holder, resynchronises it with the value read through the
        // accessor when the holder is coordinated with the field or newly created.
        if(this._persistence_instance_vh.isCoordinatedWithProperty() || this._persistence_instance_vh.isNewlyWeavedValueHolder()) {
            instance = this._persistence_get_instance();
            if(instance != this._persistence_instance_vh.getValue()) {
                this._persistence_set_instance(instance);
            }
        }
        return this._persistence_instance_vh;
    }

    public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface vh) {
        String c = GlsFeatureSliceEntity.getContext();
        this._persistence_instance_vh = vh;
        // An instantiated holder already has its value, so that value is copied into the field via
        // the setter; an uninstantiated one leaves the field null so the next read goes through
        // the holder.
        if (vh.isInstantiated()) {
            GlsServerInstance instance = this._persistence_get_instance();
            Object value = vh.getValue();
            if(instance != value) {
                this._persistence_set_instance((GlsServerInstance)value);
            }
            if (c == null) {
                return;
            }
        } else {
            this.instance = null;
        }
    }

    public GlsServerInstance _persistence_get_instance() {
        // Fails if the instance attribute is outside the fetch group, then reads through the
        // holder, which may load the instance lazily, and caches the result in the field.
        this._persistence_checkFetchedForGet(stringTable[18]);
        initInstanceValueHolder();
        this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
        return this.instance;
    }

    public void _persistence_set_instance(GlsServerInstance value) {
        this._persistence_checkFetchedForSet(stringTable[12]);
        initInstanceValueHolder();
        // Reads the current value through the holder first, so the change event reports the real
        // old value rather than a stale field.
        this.instance = (GlsServerInstance)this._persistence_instance_vh.getValue();
        _persistence_propertyChange(stringTable[12], this.instance, value);
        this.instance = value;
        // Stores the new value in both the field and the holder to keep them in step.
        this._persistence_instance_vh.setValue(value);
    }

    public java.util.Date _persistence_get_userExpiry() {
        this._persistence_checkFetchedForGet(stringTable[0]);
        return this.userExpiry;
    }

    public void _persistence_set_userExpiry(java.util.Date value) {
        this._persistence_checkFetchedForSet(stringTable[3]);
        _persistence_propertyChange(stringTable[0], this.userExpiry, value);
        this.userExpiry = value;
    }

    public java.util.Set _persistence_get_roles() {
        this._persistence_checkFetchedForGet(stringTable[17]);
        return this.roles;
    }

    public void _persistence_set_roles(java.util.Set value) {
        this._persistence_checkFetchedForSet(stringTable[17]);
        _persistence_propertyChange(stringTable[17], this.roles, value);
        this.roles = value;
    }

    public java.lang.String _persistence_get_pwHash() {
        this._persistence_checkFetchedForGet(stringTable[11]);
        return this.pwHash;
    }

    public void _persistence_set_pwHash(java.lang.String value) {
        this._persistence_checkFetchedForSet(stringTable[5]);
        _persistence_propertyChange(stringTable[5], this.pwHash, value);
        this.pwHash = value;
    }

    public java.lang.String _persistence_get_tenantId() {
        this._persistence_checkFetchedForGet(stringTable[8]);
        return this.tenantId;
    }

    public void _persistence_set_tenantId(java.lang.String value) {
        this._persistence_checkFetchedForSet(stringTable[15]);
        _persistence_propertyChange(stringTable[15], this.tenantId, value);
        this.tenantId = value;
    }

    public java.lang.String _persistence_get_user() {
        this._persistence_checkFetchedForGet(stringTable[9]);
        return this.user;
    }

    public void _persistence_set_user(java.lang.String value) {
        this._persistence_checkFetchedForSet(stringTable[9]);
        _persistence_propertyChange(stringTable[9], this.user, value);
        this.user = value;
    }

    public boolean _persistence_get_enabled() {
        this._persistence_checkFetchedForGet(stringTable[10]);
        return this.enabled;
    }

    public void _persistence_set_enabled(boolean value) {
        this._persistence_checkFetchedForSet(stringTable[4]);
        // The primitive values are boxed because the change notification takes objects.
        _persistence_propertyChange(stringTable[10], new Boolean(this.enabled), new Boolean(value));
        this.enabled = value;
    }

    /**
     * Not persisted or marshalled to XML; created lazily by initInstanceValueHolder.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_instance_vh;
    /**
     * Attribute-name table shared by every accessor, dispatcher and toString above.
     */
    private static final String[] stringTable;

    // Builds the string table used by this class from its packed form.
    static {
        final String[] array = new String[20];
        int idx = 0;
        String packedString = "";
        int end = "".length();
        char length = '\n';
        int start = -1;
        if (end == 0) {
            stringTable = array;
        } else
        outer:
        while (true) {
            // Each pass uses its own key, which is combined with a position-based mask to
            // transform every character of a segment.
            int key = 104;
            start++;
            // Each segment is preceded by a single character giving its length, which is read
            // after every segment to find the next one.
            String substring = packedString.substring(start, start + length);
            int state = -1;
            while (true) {
                final char[] charArray = substring.toCharArray();
                for (int i = 0, l = charArray.length; i < l; i++) {
                    final char c = charArray[i];
                    int mask;
                    // The mask repeats every seven characters, chosen by the character's position
                    // within the segment.
                    switch (i % 7) {
                        case 0:
                            mask = 29;
                            break;
                        case 1:
                            mask = 97;
                            break;
                        case 2:
                            mask = 4;
                            break;
                        case 3:
                            mask = 31;
                            break;
                        case 4:
                            mask = 43;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 91;
                            break;
                    }
                    charArray[i] = (char) (c ^ ((key ^ mask)));
                }
                // Interned so that the reference comparisons in _persistence_get and
                // _persistence_set can match attribute names passed in as interned strings.
                final String res = new String(charArray).intern();
                if (state == 0) {
                    array[idx++] = res;
                    // Advances past the finished segment; if data remains, its next character is
                    // the length of the following segment, otherwise the table is complete.
                    if ((start += length) < end) {
                        length = packedString.charAt(start);
                    } else {
                        stringTable = array;
                        break outer;
                    }
                } else {
                    array[idx++] = res;
                    if ((start += length) < end) {
                        length = packedString.charAt(start);
                        continue outer;
                    }
                    // At the end of the first block, the loop switches to a second block with its
                    // own key and state for the remaining entries.
                    packedString = "";
                    end = "".length();
                    length = '\b';
                    start = -1;
                }
                key = 48;
                start++;
                substring = packedString.substring(start, start + length);
                state = 0;
            }
        }
    }
}
