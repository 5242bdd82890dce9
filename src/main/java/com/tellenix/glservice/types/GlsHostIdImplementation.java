package com.tellenix.glservice.types;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.HostId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Идентификатор сервера системы лицензирования в виде {@link SharedConstants.HostIdType} и {@link String}.
 * <p>
 * {@code GlsHostIdImplementation} – объект трансферного типа, объединяющий {@code SharedConstants.HostIdType} и String,
 * используемых при построении идентификатора хоста.
 * </p>
 */
@Embeddable
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(name = "hostid", namespace = "urn:com.tellenix.glservice.webservices", propOrder = {"hostidValue", "hostidType"})
public class GlsHostIdImplementation implements GlsHostid, Cloneable, PersistenceWeaved, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
        PersistenceWeavedRest {
    
    private static final long serialVersionUID = 4921789339873552189L;

    @Column(name = "hostidvalue")
    private String hostidValue;

    @Column(name = "hostidtype")
    private SharedConstants.HostIdType hostidType;

    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;

    // Static marker array, only ever tested for null.
    private static BaseEntity[] guard;
    private static final String[] CONSTANTS;

    static {
        String[] decoded = new String[5];
        int count = 0;
        setGuard(new BaseEntity[3]);
        // Two encoded blocks of length-prefixed chunks, each XOR-ed with its block key and a 7-step mask
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u000b';
        int blockKey = 127;
        boolean lastBlock = false;
        int position = -1;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 125;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    case 4:
                        mask = 98;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (blockKey ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            blockKey = 31;
            lastBlock = true;
            position = -1;
        }
        CONSTANTS = decoded;
    }

    /**
     * Сравнивает свой идентификатор со сравниваемым, сравнивая HostIdType, затем HostIdValue в лексикографическом
     * порядке. В случае, если хотя бы у одного из сравниваемых идентификаторов отсутствует HostIdType или HostIdValue,
     * или передана пустая ссылка на другой идентификатор, в результате метода возвращается -1.
     */
    public int compareWith(GlsHostid o) {
        if (o == null || readHostidType() == null || readHostidValue() == null
                || o.getHostidType() == null || o.getHostidValue() == null) {
            return -1;
        }
        int result = readHostidType().getId() - o.getHostidType().getId();
        if (result == 0) {
            return readHostidValue().compareTo(o.getHostidValue());
        }
        return result;
    }

    /**
     * Создает новый объект {@code GlsHostIdImplementation}.
     * 
     * @param hostidValue Value of HostId
     * @param hostidType Type of HostId
     */
    public GlsHostIdImplementation(String hostidValue, SharedConstants.HostIdType hostidType) {
        this.hostidValue = hostidValue;
        this.hostidType = hostidType;
    }

    @SuppressWarnings("unused")
    protected GlsHostIdImplementation() {
    }

    /**
     * Возвращает значение идентификатора.
     */
    @Override
    @XmlElement(name = "hostidValue", namespace = "urn:com.tellenix.glservice.webservices")
    public String getHostidValue() {
        return readHostidValue();
    }

    public void setHostidValue(String hostidValue) {
        writeHostidValue(hostidValue);
    }

    /**
     * Если отсутствует тип серверной машины, дополняет его {@code SharedConstants.HostIdType.STRING}.
     */
    @Override
    @XmlElement(name = "hostidType", namespace = "urn:com.tellenix.glservice.webservices")
    public SharedConstants.HostIdType getHostidType() {
        return (readHostidType() == null) ? SharedConstants.HostIdType.STRING : readHostidType();
    }

    public void setHostidType(SharedConstants.HostIdType hostidType) {
        writeHostidType(hostidType);
    }

    /**
     * Возвращает {@code true}, если задано значение идентификатора.
     */
    public boolean hasHostidValue() {
        return (readHostidValue() != null);
    }

    /**
     * Возвращает трансферный тип {@code HostId} с тем же набором данных, что и в {@code GlsHostid}; если набор данных
     * отсутствует, возвращает тип с пустым значением и типом {@code HostIdType.STRING}.
     * 
     * @return Структура {@code HostId}
     */
    @Override
    public com.tellenix.lm.binary.HostId toHostId() {
        if (hasHostidValue()) {
            return HostId.newInstance(this.getHostidType(), this.getHostidValue());
        }
        return HostId.newInstance(SharedConstants.HostIdType.STRING, "");
    }

    /**
     * Преобразует {@code GlsHostIdImplementation} в строковое представление из типа и значения.
     */
    @Override
    public String toString() {
        if (readHostidValue() == null) {
            return CONSTANTS[1];
        }
        return getHostidType().toString() + "" + getHostidValue();
    }

    /**
     * Идентификатор считается равным другому объекту, если он идентифицирует то же устройство, что и
     * сравниваемый объект: если объект является экземпляром {@code GlsHostid}, сравниваются построенные из типа и
     * значения структуры {@code HostId}; если является экземпляром {@code HostId} – сравнивается с
     * {@link #toHostId()}. В остальных случаях идентификатор не идентифицирует одно устройство с другим.
     * 
     * @param b
     *     тестируемый объект
     */
    @Override
    public boolean equals(final Object b) {
        if (b == this)
            return true;
        if (b instanceof GlsHostid) {
            GlsHostid bhostid = (GlsHostid) b;
            return toHostId().equals(HostId.newInstance(bhostid.getHostidType(), bhostid.getHostidValue()));
        } else if (b instanceof HostId) {
            HostId bh = (HostId) b;
            return toHostId().equals(bh);
        } else
            return false;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        BaseEntity[] currentGuard = getGuard();
        result = prime * result + ((getHostidValue() == null) ? 0 : getHostidValue().hashCode());
        result = prime * result + ((getHostidType() == null) ? 0 : getHostidType().hashCode());
        if (currentGuard == null) {
            BaseEntity.setGuard(new String[3]);
        }
        return result;
    }

    /**
     * Создает объект идентификатора на основе другого идентификатора. Если объект source отсутствует, возвращает
     * пустую ссылку.
     * 
     * @param source Исходный объект
     * @return Создание копии данного идентификатора
     */
    public static GlsHostIdImplementation copyOf(GlsHostid source) {
        return (source == null) ? null : new GlsHostIdImplementation(source.getHostidValue(), source.getHostidType());
    }

    /**
     * Разбор строкового представления идентификатора. Если строка содержит символ ':', часть до него должна
     * представлять тип серверной машины (из {@link SharedConstants.HostIdType}), а часть после него – значение
     * идентификатора; иначе вся строка считается значением типа {@code STRING}.
     * 
     * @param text Строка, содержащая требуемое значение
     * @throws NullPointerException
     *     если параметр отсутствует
     * @throws IllegalArgumentException
     *     если существует проблема парсинга типа устройства
     */
    public static GlsHostIdImplementation parse(String text) {
        Objects.requireNonNull(text);
        SharedConstants.HostIdType hitype = SharedConstants.HostIdType.STRING;
        int splitpos = text.indexOf(':');
        String hivalue = (splitpos == -1) ? text : text.substring(splitpos + 1);
        if (splitpos != -1) {
            hitype = SharedConstants.HostIdType.valueOf(text.substring(0, splitpos));
        }
        GlsHostIdImplementation result = new GlsHostIdImplementation(hivalue, hitype);
        if (BaseEntity.getGuard() != null) {
            setGuard(new BaseEntity[4]);
        }
        return result;
    }

    public int compareTo(GlsHostid other) {
        return compareWith((GlsHostid) other);
    }

    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Object _persistence_new(PersistenceObject object) {
        return new GlsHostIdImplementation();
    }

    public Object _persistence_get(String attribute) {
        if (attribute == CONSTANTS[4]) {
            return hostidValue;
        }
        if (attribute == CONSTANTS[3]) {
            return hostidType;
        }
        return null;
    }

    public void _persistence_set(String attribute, Object value) {
        if (attribute == CONSTANTS[4]) {
            hostidValue = (String) value;
            return;
        }
        if (attribute == CONSTANTS[3]) {
            hostidType = (SharedConstants.HostIdType) value;
            return;
        }
    }

    public String readHostidValue() {
        checkFetched(CONSTANTS[0]);
        return hostidValue;
    }

    public void writeHostidValue(String hostidValue) {
        checkFetchedForSet(CONSTANTS[4]);
        firePropertyChange(CONSTANTS[4], this.hostidValue, hostidValue);
        this.hostidValue = hostidValue;
    }

    public SharedConstants.HostIdType readHostidType() {
        checkFetched(CONSTANTS[3]);
        return hostidType;
    }

    public void writeHostidType(SharedConstants.HostIdType hostidType) {
        checkFetchedForSet(CONSTANTS[2]);
        firePropertyChange(CONSTANTS[3], this.hostidType, hostidType);
        this.hostidType = hostidType;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
        }
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup group) {
        _persistence_fetchGroup = group;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
        _persistence_shouldRefreshFetchGroup = shouldRefresh;
    }

    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
        }
    }

    public void checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List list) {
        _persistence_relationshipInfo = list;
    }

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        _persistence_href = link;
    }

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        _persistence_links = links;
    }

    public static void setGuard(BaseEntity[] guard) {
        GlsHostIdImplementation.guard = guard;
    }

    public static BaseEntity[] getGuard() {
        return guard;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
