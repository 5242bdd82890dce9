package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.GlsConfigMeta;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.Timestamp;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * Configuration Meta-data entity.
 */
@Entity
@Table(name = "gls_config_meta")
public class GlsConfigMetaEntity extends BaseEntity implements GlsConfigMeta, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {

    static final long serialVersionUID = 3551872499519188332L;

    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] strings = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 100;
        boolean lastPart = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u000b';
            position = -1;
            key = 20;
            lastPart = true;
        }
        STRINGS = strings;
    }

    public Object getContext() {
        return null;
    }

    public GlsConfigMetaEntity() {
        super();
    }

    @Column(name = "mod_time")
    private long modificationTime;

    public Timestamp getModificationTime() {
        return new Timestamp(_persistence_get_modificationTime(), PropTimeUnits.MILLISECONDS);
    }

    public void setModificationTime(Timestamp timestamp) {
        _persistence_set_modificationTime(timestamp.getMilliseconds());
    }
    

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[0]).append(super.toString())
            .append(STRINGS[2]).append(this.getModificationTime()) 
            .append("");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GlsConfigMetaEntity other = (GlsConfigMetaEntity) obj;
        return super.equals(obj) &&
                Objects.equals(getModificationTime(), other.getModificationTime());
    }

    @Override
    public int hashCode() {
        return super.hashCode()*31 + Objects.hash(getModificationTime());
    }
    
    @JsonProperty
    @Override
    public Long getId() {
        return super.getId();
    }

    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject object) {
        return new GlsConfigMetaEntity(object);
    }

    public GlsConfigMetaEntity(PersistenceObject object) {
        super(object);
    }

    // Attribute keys are interned, so identity comparison is used.
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == STRINGS[1])
            return modificationTime;
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object newValue) {
        if (attribute == STRINGS[1]) {
            modificationTime = (Long) newValue;
            return;
        }
        super._persistence_set(attribute, newValue);
    }

    public long _persistence_get_modificationTime() {
        checkFetched(STRINGS[1]);
        return modificationTime;
    }

    public void _persistence_set_modificationTime(long modificationTime) {
        checkFetchedForSet(STRINGS[3]);
        propertyChange(STRINGS[1], new Long(this.modificationTime), new Long(modificationTime));
        this.modificationTime = modificationTime;
    }


}
