package com.tellenix.glservice.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.persistence.GlsConfig;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.lm.bs.domain.ConfigSet;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * Configuration entity.
 */
@Entity
@Table(name = "gls_config")
public class GlsConfigEntity extends BaseEntity implements GlsConfig, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {

    static final long serialVersionUID = 5965787856882035129L;

    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        String[] strings = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        int key = 13;
        boolean lastPart = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 10;
                        break;
                    default:
                        mask = 121;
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
            chunkLength = '\u0005';
            position = -1;
            key = 10;
            lastPart = true;
        }
        STRINGS = strings;
    }

    public Object getContext() {
        return null;
    }

    @ManyToOne(targetEntity = GlsConfigSetEntity.class)
    @JoinColumn(name = "config_set", nullable = true)
    private GlsConfigSet configSet;
    
    public GlsConfigEntity()
    {
        super();
    }

    public ConfigSet getSet() {
        return _persistence_get_set();
    }

    public void setSet(ConfigSet set) {
        _persistence_set_set((GlsConfigSet)set);
    }

    @Column(name = "name")
    private String name;

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        _persistence_set_name(name);
    }

    @Column(name = "config_value")
    private String value;

    public String getValue() {
        return _persistence_get_value();
    }

    public void setValue(String value) {
        _persistence_set_value(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[10]).append(super.toString()).append(STRINGS[1]).
            append(this.getSet()==null?STRINGS[8]:this.getSet().getId()).
            append(STRINGS[7]).append(Objects.toString(this.getName())).
            append(STRINGS[5]).append(Objects.toString(this.getValue())).  
            append("");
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
        GlsConfigEntity other = (GlsConfigEntity) obj;
        return super.equals(obj) &&
                Objects.equals(getSet(), other.getSet()) && 
                Objects.equals(getName(), other.getName()) && 
                Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        return 31*super.hashCode() + Objects.hash(getSet(), getName(), getValue());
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
        return new GlsConfigEntity(object);
    }

    public GlsConfigEntity(PersistenceObject object) {
        super(object);
    }

    // Attribute keys are interned, so identity comparison is used.
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == STRINGS[0])
            return configSet;
        if (attribute == STRINGS[4])
            return name;
        if (attribute == STRINGS[2])
            return value;
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object newValue) {
        if (attribute == STRINGS[0]) {
            configSet = (GlsConfigSet) newValue;
            return;
        }
        if (attribute == STRINGS[3]) {
            name = (String) newValue;
            return;
        }
        if (attribute == STRINGS[9]) {
            value = (String) newValue;
            return;
        }
        super._persistence_set(attribute, newValue);
    }

    public GlsConfigSet _persistence_get_set() {
        checkFetched(STRINGS[0]);
        return configSet;
    }

    public void _persistence_set_set(GlsConfigSet set) {
        checkFetchedForSet(STRINGS[6]);
        propertyChange(STRINGS[0], this.configSet, set);
        this.configSet = set;
    }

    public String _persistence_get_name() {
        checkFetched(STRINGS[3]);
        return name;
    }

    public void _persistence_set_name(String name) {
        checkFetchedForSet(STRINGS[3]);
        propertyChange(STRINGS[3], this.name, name);
        this.name = name;
    }

    public String _persistence_get_value() {
        checkFetched(STRINGS[9]);
        return value;
    }

    public void _persistence_set_value(String value) {
        checkFetchedForSet(STRINGS[9]);
        propertyChange(STRINGS[9], this.value, value);
        this.value = value;
    }


}
