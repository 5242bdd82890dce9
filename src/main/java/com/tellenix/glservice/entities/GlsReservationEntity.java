package com.tellenix.glservice.entities;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsReservation;
import com.tellenix.glservice.interfaces.persistence.GlsReservationEntry;
import com.tellenix.glservice.interfaces.persistence.GlsReservationGroup;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.rest.serializers.DateSerializer;
import com.tellenix.glservice.types.GlsHostIdImplementation;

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
import javax.persistence.PreUpdate;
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
@Table(name = "gls_reservation")
public class GlsReservationEntity extends BaseEntity implements GlsReservation, PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 7359785074621796919L;
	
	@ManyToOne(targetEntity = GlsReservationGroupEntity.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "group_id", nullable = false)
	private GlsReservationGroup group;
	
	@ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "instance", nullable = false)
	private GlsServerInstance instance;
	
	private GlsHostIdImplementation hostid;
	
	@Temporal(TemporalType.TIMESTAMP)
	@DateTimeFormat(style="M-")
	@Column(name = "mod_time")
	private Date lastModified;
	
	@Column(name="ipaddr")
	private String ipAddress;
	
	@Column(name="tenant_id")
	private String tenantId;
	
	@OneToMany(targetEntity=GlsReservationEntryEntity.class, mappedBy="reservation", cascade=CascadeType.ALL)
	@OrderBy("id ASC")
	private List<GlsReservationEntry> reservationEntries = new ArrayList<GlsReservationEntry>();

	public String getTenantId() {
		return _persistence_get_tenantId();
	}
	
	public GlsReservationGroup getGroup() {
		return _persistence_get_group();
	}

	public GlsServerInstance getInstance() {
		return _persistence_get_instance();
	}

	public GlsHostid getHostId() {
		return _persistence_get_hostid();
	}

	@JsonSerialize(using=DateSerializer.class)
	public Date getLastModified() {
		return _persistence_get_lastModified();
	}

	public List<GlsReservationEntry> getReservationEntries() {
		return _persistence_get_reservationEntries();
	}

	public void setGroup(GlsReservationGroup group) {
		_persistence_set_group(group);
	}

	public void setInstance(GlsServerInstance instance) {
		_persistence_set_instance(instance);
		_persistence_set_tenantId(instance.getTenantId());
	}

	public void setHostId(GlsHostid hostid) {
		_persistence_set_hostid( new GlsHostIdImplementation(hostid.getHostidValue(), hostid.getHostidType()) );
	}

	@PrePersist
	@PreUpdate
	void updateLastModified() {
		_persistence_set_lastModified( new Date() );
	}

	public void addReservationEntry(GlsReservationEntry rEntry) {
		GlsReservationEntryEntity entity = (GlsReservationEntryEntity) rEntry;
		entity.setReservation(this);
		_persistence_get_reservationEntries().add(entity);
	}

	public void setIpAddress(String ipaddr) {
		_persistence_set_ipAddress(ipaddr);
	}
	
	public String getIpAddress() {
		return _persistence_get_ipAddress();
	}

	public void addRelationships(GlsServerInstance instance, GlsReservationGroup group, String ipaddr) {
		setInstance(instance);
		setGroup(group);
		setIpAddress(ipaddr);
		
		for (GlsReservationEntry entry : (List<GlsReservationEntry>) _persistence_get_reservationEntries()) {
			entry.addRelationship(this);
		}
	}

	public void setReservationEntries(List<GlsReservationEntry> reservationEntries) {
		reservationEntries = new ArrayList<>(reservationEntries); // the given list may be this one
		_persistence_get_reservationEntries().clear();
		for (GlsReservationEntry entry : reservationEntries) {
			addReservationEntry(entry);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(_persistence_get_group(), _persistence_get_instance(), _persistence_get_hostid(), _persistence_get_lastModified() );
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (obj instanceof GlsReservationEntity) {
			final GlsReservationEntity entity = (GlsReservationEntity)obj;
			
			return Objects.equals(_persistence_get_group(), entity._persistence_get_group()) 
					&& Objects.equals(_persistence_get_instance(), entity._persistence_get_instance()) 
					&& Objects.equals(_persistence_get_hostid(), entity._persistence_get_hostid())
					&& Objects.equals(_persistence_get_lastModified(), entity._persistence_get_lastModified());
		}
		return false;
	}
	
	@Override
	public void sanitise() {
		setId(null);
		setVersion((Long) null);
		
		_persistence_get_reservationEntries().forEach(GlsReservationEntry::sanitise);
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(STRINGS[10]).append(_persistence_get_hostid())
				.append(LogFormatter.format(STRINGS[3], _persistence_get_lastModified())).append(' ').append(_persistence_get_reservationEntries())
				.toString();
	}
	
	public Long save(ReservationService rService) {
		return rService.save(this);
	}
	
	private static final String[] STRINGS;
	
	// Decodes the string table: two encoded chunks, each a run of length-prefixed segments.
	static {
		String[] strings = new String[15];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\u0005';
		int pos = -1;
		int key = 79;
		boolean lastChunk = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 50;
						break;
					case 4:
						mask = 86;
						break;
					case 5:
						mask = 1;
						break;
					default:
						mask = 37;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (lastChunk) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\b';
			pos = -1;
			key = 33;
			lastChunk = true;
		}
		STRINGS = strings;
	}

	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
        if( _persistence_instance_vh != null) {
            _persistence_instance_vh = (WeavedAttributeValueHolderInterface) _persistence_instance_vh.clone();
        }
        if( _persistence_group_vh != null) {
            _persistence_group_vh = (WeavedAttributeValueHolderInterface) _persistence_group_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject clone) {
		return new GlsReservationEntity();
	}

	@Override
	public Object _persistence_get(String s) {
		if( s == STRINGS[2]) return reservationEntries;
		else if( s == STRINGS[1]) return instance;
		else if( s == STRINGS[14]) return ipAddress;
		else if( s == STRINGS[9]) return tenantId;
		else if( s == STRINGS[8]) return hostid;
		else if( s == STRINGS[3]) return lastModified;
		else if( s == STRINGS[6]) return group;
		return super._persistence_get( s);
	}

	@Override
	public void _persistence_set(String s, Object object) {
		if( s == STRINGS[2]) reservationEntries = ( List<GlsReservationEntry>) object; 
		else if( s == STRINGS[1]) instance = ( GlsServerInstance) object; 
		else if( s == STRINGS[14]) ipAddress = ( String) object; 
		else if( s == STRINGS[9]) tenantId = ( String) object; 
		else if( s == STRINGS[7]) hostid = ( GlsHostIdImplementation) object; 
		else if( s == STRINGS[3]) lastModified = ( Date) object; 
		else if( s == STRINGS[0]) group = ( GlsReservationGroup) object; 
		else super._persistence_set( s, object);
	}

	public List<GlsReservationEntry> _persistence_get_reservationEntries() { _persistence_checkFetched( STRINGS[4]); return reservationEntries; }

	public void _persistence_set_reservationEntries(List alist) { _persistence_checkFetchedForSet( STRINGS[2]); _persistence_propertyChange(STRINGS[2], reservationEntries, alist); reservationEntries = alist; }

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

	/**
	 * Lazily creates the value holder for the instance relationship.
	 */
	protected void initInstanceValueHolder() {
		if (_persistence_instance_vh == null) {
			_persistence_instance_vh = new ValueHolder(instance);
			_persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
		initInstanceValueHolder();
		if (_persistence_instance_vh.isCoordinatedWithProperty() ||_persistence_instance_vh.isNewlyWeavedValueHolder()) {
			GlsServerInstance tmpNewInstance = _persistence_get_instance();
			if (tmpNewInstance != _persistence_instance_vh.getValue()) {
				_persistence_set_instance(tmpNewInstance);
			}
		}
		return _persistence_instance_vh;
	}

	public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface value) {
		_persistence_instance_vh = value;
		if (_persistence_instance_vh.isInstantiated()) {
			GlsServerInstance currentInstance = _persistence_get_instance();
			GlsServerInstance newInstance = (GlsServerInstance)_persistence_instance_vh.getValue();
			if (currentInstance != newInstance) {
				_persistence_set_instance(newInstance);
			}
		} else {
			instance = null;
		}
	}

	public GlsServerInstance _persistence_get_instance() { _persistence_checkFetched(STRINGS[1]); initInstanceValueHolder(); instance = (GlsServerInstance)_persistence_instance_vh.getValue(); return instance; }

	public void _persistence_set_instance(GlsServerInstance alocal) { _persistence_checkFetchedForSet(STRINGS[5]); initInstanceValueHolder(); instance = (GlsServerInstance)_persistence_instance_vh.getValue(); _persistence_propertyChange( STRINGS[1], instance, alocal); instance = alocal; _persistence_instance_vh.setValue(alocal); }

	public String _persistence_get_ipAddress() { _persistence_checkFetched( STRINGS[11]); return ipAddress; }

	public void _persistence_set_ipAddress(String alocal) { _persistence_checkFetchedForSet( STRINGS[14]); _persistence_propertyChange(STRINGS[14], ipAddress, alocal); ipAddress = alocal; }

	public String _persistence_get_tenantId() { _persistence_checkFetched( STRINGS[9]); return tenantId; }
	
	public void _persistence_set_tenantId(String alocal) { _persistence_checkFetchedForSet( STRINGS[13]); _persistence_propertyChange(STRINGS[9], tenantId, alocal); tenantId = alocal; }
	
	public GlsHostIdImplementation _persistence_get_hostid() { _persistence_checkFetched( STRINGS[7]); return hostid; }

	public void _persistence_set_hostid(GlsHostIdImplementation alocal) { _persistence_checkFetchedForSet( STRINGS[7]); _persistence_propertyChange(STRINGS[7], hostid, alocal); hostid = alocal; }

	public Date _persistence_get_lastModified() { _persistence_checkFetched( STRINGS[3]); return lastModified; }

	public void _persistence_set_lastModified(Date alocal) { _persistence_checkFetchedForSet( STRINGS[12]); _persistence_propertyChange(STRINGS[3], lastModified, alocal); lastModified = alocal; }

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_group_vh;

	/**
	 * Lazily creates the value holder for the group relationship.
	 */
	protected void initGroupValueHolder() {
		if (_persistence_group_vh == null) {
			_persistence_group_vh = new ValueHolder(group);
			_persistence_group_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_group_vh() {
		initGroupValueHolder();
		if (_persistence_group_vh.isCoordinatedWithProperty() ||_persistence_group_vh.isNewlyWeavedValueHolder()) {
			GlsReservationGroup tmpNewGroup = _persistence_get_group();
			if (tmpNewGroup != _persistence_group_vh.getValue()) {
				_persistence_set_group(tmpNewGroup);
			}
		}
		return _persistence_group_vh;
	}

	public void _persistence_set_group_vh(WeavedAttributeValueHolderInterface value) {
		_persistence_group_vh = value;
		if (_persistence_group_vh.isInstantiated()) {
			GlsReservationGroup currentGroup = _persistence_get_group();
			GlsReservationGroup newGroup = (GlsReservationGroup)_persistence_group_vh.getValue();
			if (currentGroup != newGroup) {
				_persistence_set_group(newGroup);
			}
		} else {
			group = null;
		}
	}

	public GlsReservationGroup _persistence_get_group() { _persistence_checkFetched(STRINGS[0]); initGroupValueHolder(); group = (GlsReservationGroup)_persistence_group_vh.getValue(); return group; }

	public void _persistence_set_group(GlsReservationGroup alocal) { _persistence_checkFetchedForSet(STRINGS[0]); initGroupValueHolder(); group = (GlsReservationGroup)_persistence_group_vh.getValue(); _persistence_propertyChange( STRINGS[0], group, alocal); group = alocal; _persistence_group_vh.setValue(alocal); }
}
