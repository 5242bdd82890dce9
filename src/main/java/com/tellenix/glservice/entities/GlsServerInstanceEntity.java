package com.tellenix.glservice.entities;

import com.tellenix.glservice.LogHelpers;
import com.tellenix.glservice.entities.SecretKeyConverter;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsConfigSet;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityData;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceCapabilityData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceDropClientData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceReservationData;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceSyncData;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.FailOverRole;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;

import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@Table(name = "gls_server_instance")
@Cache
public class GlsServerInstanceEntity extends BaseEntity implements GlsServerInstance, PersistenceWeaved,
		PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
	static final long serialVersionUID = 5576343457278586716L;
	
	@Transient
	private long maintenanceEndTimeModified = 0;
	
	@Transient
	private long lastReservationTimeModified = 0;
	
	public long getMaintenanceEndTimeModified() {
		return maintenanceEndTimeModified;
	}
	public void setMaintenanceEndTimeModified(long maintenanceEndTimeModified) {
		this.maintenanceEndTimeModified = maintenanceEndTimeModified;
	}
	public long getLastReservationTimeModified() {
		return lastReservationTimeModified;
	}
	public void setLastReservationTimeModified(long lastReservationTimeModified) {
		this.lastReservationTimeModified = lastReservationTimeModified;
	}
	@Override
	public String getServerInstanceId() {
		return _persistence_get_serverInstanceId();
	}
	@Override
	public void setServerInstanceId(String serverInstanceId) {
		_persistence_set_serverInstanceId(serverInstanceId);
	}
	public String getRequestId() {
		return _persistence_get_requestId();
	}
	public void setRequestId(String requestId) {
		_persistence_set_requestId(requestId);
	}
	@Override
	public String getEnterpriseId() {
		return _persistence_get_enterpriseId();
	}
	@Override
	public void setEnterpriseId(String enterpriseId) {
		_persistence_set_enterpriseId(enterpriseId);
	}
	@Override
	public String getTenantId() {
		return _persistence_get_tenantId();
	}
	public void setTenantId(String tenantId) {
		_persistence_set_tenantId(tenantId);
	}
	public String getSiteName() {
		return _persistence_get_siteName();
	}
	public void setSiteName(String siteName) {
		_persistence_set_siteName(siteName);
	}
	@Override
	@Transient
	public Timestamp getLastSyncTime() {
		return _persistence_get_syncData() == null ? new Timestamp(0L) : _persistence_get_syncData().getLastSyncTime();
	}
	@Transient
	public Timestamp getLastMessagePublishedTime()
	{
		return _persistence_get_syncData() == null 
			? getLastSyncTime() 
			: _persistence_get_syncData().getLastMessagePublishedTime();
	}
	@Transient
	public SharedConstants.PropTimeUnits getSyncTimeUnit() {
		return _persistence_get_syncData() == null 
			? SharedConstants.PropTimeUnits.MILLISECONDS 
			: _persistence_get_syncData().getSyncTimeUnit();
	}
	
	@Transient
	public Timestamp getLastServerToServerSyncTime()
	{
		return _persistence_get_syncData() == null 
				? new Timestamp(0L)
				: _persistence_get_syncData().getLastServerToServerSyncTime();
	}
	
	@Transient
	public Timestamp getLastOfflineSyncTime(){
		return _persistence_get_syncData() == null 
				? new Timestamp(0L)
				: _persistence_get_syncData().getLastOfflineSyncTime();
	}
	
	@Override
	@Transient
	public Timestamp getSyncStartTime()
	{
		return _persistence_get_syncData() == null 
			? new Timestamp(0L) 
			: _persistence_get_syncData().getSyncStartTime();
	}
	
	@Transient
	public Timestamp getLastSyncClientModTime()
	{
		return _persistence_get_syncData() == null 
			? new Timestamp(0L) 
			: _persistence_get_syncData().getLastSyncClientModTime();
	}
	
	public Boolean getPendingDeletion() {
		return _persistence_get_pendingDeletion();
	}
	
	@Override
	public void setPendingDeletion(Boolean pendingDeletion) {
		_persistence_set_pendingDeletion(pendingDeletion);
	}
	@Transient
	public Timestamp getLastUpdateTime() {
		return _persistence_get_capaData().getLastUpdateTime();
	}
	
	@Transient
	public Timestamp getLastUpdateTimeForHostId(HostId forHostId) {
		return _persistence_get_capaData().getLastUpdateTimeForHostId(forHostId);
	}
	
	@Override
	@Transient
	public void setLastUpdateTime(Timestamp lastUpdateTime) {
		_persistence_get_capaData().setLastUpdateTime(lastUpdateTime);
	}
	
	@Transient
	public GlsHostid getLastUpdateHostid() {
		return _persistence_get_capaData().getLastUpdateHostid();
	}
	@Override
	@Transient
	public void setLastUpdateHostid(GlsHostid hostid) {
		_persistence_get_capaData().setLastUpdateHostid(hostid);
	}

	public boolean isSuspended() {
		return _persistence_get_suspended();
	}

	@Override
	public void setSuspended(boolean isSuspended) {
		_persistence_set_suspended(isSuspended);
	}

	@Override
	public boolean isReady() {
		return _persistence_get_ready();
	}
	
	@Override
	public void setReady(boolean ready) {
		_persistence_set_ready(ready);
	}
	
	@Override
	public GlsIdentityData getIdentity() {
		return _persistence_get_identity();
	}
	@Override
	public void setIdentity(GlsIdentityData identity) {
		_persistence_set_identity(identity);
	}
	@Override
	public GlsConfigSet getConfigSet() {
		return _persistence_get_configSet();
	}
	@Override
	public void setConfigSet(GlsConfigSet configSet) {
		_persistence_set_configSet(configSet);
	}
	public Dictionary getDictionary() {
		return _persistence_get_dictionary() != null ? Dictionary.fromByte(_persistence_get_dictionary()) : null;
	}
	@Override
	public void setDictionary(Dictionary d) {
		_persistence_set_dictionary(d != null ? Dictionary.toByte(d) : null);
	}
	@Override
	public byte[] getHostUUID() {
		return _persistence_get_hostUUID();
	}
	@Override
	public void setHostUUID(byte[] uuid) {
		_persistence_set_hostUUID(uuid);
	}
	public String getIdentityName() {
		return _persistence_get_identity().getIdentityName();
	}
	public String getPublisherName() {
		return _persistence_get_identity().getPublisherName();
	}
	public String getCheckoutScript() {
		return _persistence_get_identity().getCheckoutScript();
	}
	public FailOverRole getFailOverRole() {
		return _persistence_get_role();
	}
	@Override
	public void setFailOverRole(FailOverRole role) {
		_persistence_set_role(role);
	}
	public Timestamp getMaintenanceEndTime() {
		return new Timestamp(_persistence_get_maintenanceEndTime());
	}
	@Override
	public void setMaintenanceEndTime(long maintenanceEndTime) {
		_persistence_set_maintenanceEndTime(maintenanceEndTime);
	}
	@Transient
	public long getLastReservationTime() {
		return _persistence_get_reservationData().getLastReservationTime();
	}
	@Transient
	public void setLastReservationTime(long lastReservationTime) {
		_persistence_get_reservationData().setLastReservationTime(lastReservationTime);
	}
	@Override
	public GlsServerInstanceCapabilityData getCapabilityData() {
		return _persistence_get_capaData();
	}
	@Override
	public GlsServerInstanceReservationData getReservationData() {
		return _persistence_get_reservationData();
	}
	@Override
	public GlsServerInstanceSyncData getSyncData() {
		return _persistence_get_syncData();
	}
	@Override
	public GlsServerInstanceDropClientData getDropClientData() {
		return _persistence_get_dropClientData();
	}
	public Timestamp getLastBackOfficeSyncSessionTime() { 
		return _persistence_get_syncData().getLastBackOfficeSyncSessionTime();
	}
	public void setLastBackOfficeSyncSessionTime(Timestamp t) {
		_persistence_get_syncData().setLastBackOfficeSyncSessionTime(t);
	}
	public Timestamp getLastServerSyncSessionTime() { return _persistence_get_syncData().getLastServerSyncSessionTime(); }
	public void setLastServerSyncSessionTime(Timestamp t) {
		_persistence_get_syncData().setLastBackOfficeSyncSessionTime(t);
	}
	
	@Transient
	public Timestamp getLastClientDropTime() {
		return _persistence_get_dropClientData() != null 
				? _persistence_get_dropClientData().getLastClientDropTime()
				: new Timestamp(0L);
	}
	
	@Transient
	public boolean isUseNumericFeatureVersionStyle() {
		return _persistence_get_capaData().isUseNumericVersion();
	}
	public void setUseNumericVersion(boolean useNumericVersion) {
		_persistence_get_capaData().setUseNumericVersion(useNumericVersion);
	}
	
	@Override
	public void join(GlsIdentityData identity)
	{
		this.setIdentity(identity);
		((GlsIdentityDataEntity)identity).setInstance(this);
	}
	
	public void join(GlsClient client)
	{
		((GlsClientEntity)client).setInstance(this);
	}
	
	@Override
	public void join(GlsFeature feature)
	{
		((GlsFeatureEntity)feature).setInstance(this);
	}
	
	public void join(GlsServerInstanceCapabilityData cdata)
	{
		_persistence_set_capaData((GlsServerInstanceCapabilityDataEntity)cdata);
		((GlsServerInstanceCapabilityDataEntity)cdata).setInstance(this);
	}
	
	public void join(GlsServerInstanceReservationData rdata) {
		_persistence_set_reservationData((GlsServerInstanceReservationDataEntity)rdata);
		((GlsServerInstanceReservationDataEntity)rdata).setInstance(this);
	}
	
	public void join(GlsServerInstanceSyncData sdata) {
		_persistence_set_syncData((GlsServerInstanceSyncDataEntity)sdata);
		((GlsServerInstanceSyncDataEntity)sdata).setInstance(this);
	}
	
	public void join(GlsServerInstanceDropClientData cdata) {
		_persistence_set_dropClientData((GlsServerInstanceDropClientDataEntity)cdata);
		((GlsServerInstanceDropClientDataEntity)cdata).setInstance(this);
	}
	
	@Override
	public void join(GlsPartition p)
	{
		p.setInstance(this);
	}
	
	@Transient
	public Map<String, String> getServerInstanceUrlVariableMap() {
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put(decodeString(3160, 15037), getServerInstanceId());
		resultMap.put(decodeString(3186, -24848), getTenantId());
		resultMap.put(decodeString(3184, 4516), getTenantId());
		String enterpriseId = getEnterpriseId();
		if (enterpriseId != null && ! enterpriseId.isEmpty())
			resultMap.put(decodeString(3143, 11035), enterpriseId);
		// optional site name
		String siteName = getSiteName();
		if (siteName != null && ! siteName.isEmpty())
			resultMap.put(decodeString(3195, -3732), siteName);
		
		resultMap.put(decodeString(3150, 631), getTenantId());
		
		return resultMap;
	}
	public List<GlsUser> getUsers() {
		return _persistence_get_users();
	}
	public void setUsers(List<GlsUser> u) {
		u = new ArrayList<>(u); // the given list may be this one
		_persistence_get_users().clear();
		_persistence_get_users().addAll(u);
	}
	@Override
	public SecretKey getTokenSecretKey() {
		return _persistence_get_tokenSecretKey();
	}
	@Override
	public void setTokenSecretKey(SecretKey sk) {
		_persistence_set_tokenSecretKey(sk);
	}
	@Override
	public void addUser(GlsUser user) {
		((GlsUserEntity)user).setInstance(this);
		_persistence_get_users().add(user);
	}
	public void removeUser(GlsUser user) {
		this.getUsers().remove(user);
	}
	@Override
	public String toString() {
		String rtn = super.toString();
		return decodeString(3155, 11739) + rtn + decodeString(3137, -215) +
				Objects.toString(this.getServerInstanceId()) +
				LogHelpers.logNonNull(decodeString(3197, 31897), this.getRequestId()) +
				LogHelpers.logNonNull(decodeString(3143, 11035), this.getEnterpriseId()) +
				LogHelpers.logNonNull(decodeString(3166, -26891), this.getTenantId()) +
				LogHelpers.logNonNull(decodeString(3145, -7842), this.getSiteName()) +
				decodeString(3196, 3512) + this.getPendingDeletion() +
				decodeString(3165, 14600) + this.isSuspended() +
				decodeString(3136, 27380) + this.getFailOverRole() +
				decodeString(3159, 18950) + this.getMaintenanceEndTime() +
				decodeString(3175, 32283) + this.isReady() +
				decodeString(3193, -28423) + this.getCapabilityData() +
				decodeString(3147, 6544) + this.getSyncData() +
				decodeString(3147, 6544) + this.getReservationData() +
				decodeString(3147, 6544) + this.getDropClientData() +
				"";
	}
	@Override
	public boolean equals(final Object obj) {
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final GlsServerInstanceEntity em = (GlsServerInstanceEntity)obj;
		
		return Objects.equals(_persistence_get_serverInstanceId(), em._persistence_get_serverInstanceId()) 
				&& Objects.equals(_persistence_get_requestId(), em._persistence_get_requestId())
				&& Objects.equals(_persistence_get_enterpriseId(), em._persistence_get_enterpriseId())
				&& Objects.equals(_persistence_get_tenantId(), em._persistence_get_tenantId())
				&& Objects.equals(_persistence_get_siteName(), em._persistence_get_siteName())
				&& Objects.equals(_persistence_get_pendingDeletion(), em._persistence_get_pendingDeletion())
				&& Objects.equals(_persistence_get_role(), em._persistence_get_role())
				&& _persistence_get_maintenanceEndTime() == em._persistence_get_maintenanceEndTime()
				&& _persistence_get_suspended() == em._persistence_get_suspended()
				&& _persistence_get_ready() == em._persistence_get_ready();
	}
	
	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(getServerInstanceId(), getRequestId(), getEnterpriseId(), getTenantId(), getSiteName(), 
				getPendingDeletion(), getFailOverRole(), getMaintenanceEndTime(), isSuspended(), isReady());
	}
	
	@Column(name = "serverInstanceid", unique = true, nullable = false)
	private String serverInstanceId;
	
	@Column(name = "requestid", unique = true, nullable = false)
	private String requestId;
	
	@Column(name = "enterpriseid", nullable = false)
	private String enterpriseId;
	
	@Column(name = "publisherid", nullable = false)
	private String tenantId;
		
	@Column(name = "sitename", nullable = false)
	private String siteName;
	
	@Column(name = "pending_deletion")
	private Boolean pendingDeletion = Boolean.FALSE;
	
	@Enumerated
	@Column(name = "failover_role")
	private FailOverRole role = FailOverRole.UNKNOWN_ROLE;

	@Column(name = "failover_maintenance_end")
	private long maintenanceEndTime = 0;
	
	/**
	 * isSuspended value.  Default is false.  
	 */
	@Column(name = "suspended")
	private boolean suspended;
	
	@Column(name = "ready")
	private boolean ready;
	
	@OneToOne(mappedBy = "instance",
			targetEntity = GlsIdentityDataEntity.class,
			cascade = CascadeType.ALL, 
			optional=false,
			fetch = FetchType.LAZY,
			orphanRemoval=true)
	private GlsIdentityData identity;
	
	@OneToOne(mappedBy = "instance",
			targetEntity = GlsServerInstanceCapabilityDataEntity.class,
			cascade = CascadeType.ALL, 
			optional=false,
			fetch = FetchType.LAZY,
			orphanRemoval=true)
	private GlsServerInstanceCapabilityDataEntity capaData;
	
	@OneToOne(mappedBy = "instance",
			targetEntity = GlsServerInstanceSyncDataEntity.class,
			cascade = CascadeType.ALL, 
			optional=false,
			fetch = FetchType.LAZY,
			orphanRemoval=true)
	private GlsServerInstanceSyncDataEntity syncData;
	
	@OneToOne(mappedBy = "instance",
			targetEntity = GlsServerInstanceReservationDataEntity.class,
			cascade = CascadeType.ALL,
			optional=false,
			fetch = FetchType.LAZY,
			orphanRemoval=true)
	private GlsServerInstanceReservationDataEntity reservationData;
	
	@OneToOne(mappedBy = "instance",
			targetEntity = GlsServerInstanceDropClientDataEntity.class,
			cascade = CascadeType.ALL,
			optional=false,
			fetch = FetchType.LAZY,
			orphanRemoval=true)
	private GlsServerInstanceDropClientDataEntity dropClientData;
	
	@OneToMany(targetEntity = GlsUserEntity.class, 
					mappedBy = "instance",
					cascade=CascadeType.ALL,
					fetch=FetchType.LAZY,
					orphanRemoval=true)
	@OrderBy("id ASC")
	private List<GlsUser> users;

	@ManyToOne(targetEntity=GlsConfigSetEntity.class, 
					fetch=FetchType.LAZY)
	@JoinColumn(name="config_set")
	private GlsConfigSet configSet;
	
	@Basic
	@Lob
	@Column(name = "dictionary", length = 8192)
	private byte[] dictionary;
	
	@Basic
	@Column(name = "uuid", length = 16)
	private byte[] hostUUID;
	
	@Column(name = "token_sk")
	@Convert(converter=SecretKeyConverter.class)
	private SecretKey tokenSecretKey;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_reservationData_vh;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_syncData_vh;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_configSet_vh;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_dropClientData_vh;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_identity_vh;
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_capaData_vh;
	
	@Override
	public void save(DbService dbService)
	{
		dbService.saveServerInstance(this);
	}
	/* (non-Javadoc)
	 * @see com.tellenix.glservice.entities.BaseEntity#getVersion()
	 */
	@Override
	public Long getVersion() {
		return super.getVersion();
	}
	
	public GlsServerInstanceEntity()
	{
		this.users = new ArrayList<GlsUser>();
	}

	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (this._persistence_reservationData_vh != null) {
			this._persistence_reservationData_vh = (WeavedAttributeValueHolderInterface) _persistence_reservationData_vh.clone();
		}
		if (this._persistence_syncData_vh != null) {
			this._persistence_syncData_vh = (WeavedAttributeValueHolderInterface) _persistence_syncData_vh.clone();
		}
		if (this._persistence_configSet_vh != null) {
			this._persistence_configSet_vh = (WeavedAttributeValueHolderInterface) _persistence_configSet_vh.clone();
		}
		if (this._persistence_dropClientData_vh != null) {
			this._persistence_dropClientData_vh = (WeavedAttributeValueHolderInterface) _persistence_dropClientData_vh.clone();
		}
		if (this._persistence_identity_vh != null) {
			this._persistence_identity_vh = (WeavedAttributeValueHolderInterface) _persistence_identity_vh.clone();
		}
		if (this._persistence_capaData_vh != null) {
			this._persistence_capaData_vh = (WeavedAttributeValueHolderInterface) _persistence_capaData_vh.clone();
		}
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	
	@Override
	public Object _persistence_new(PersistenceObject parent) {

		return new GlsServerInstanceEntity();
	}
	
	@Override
	public Object _persistence_get(String name) {
		if (name == decodeString(3174, 31103)) { return this.reservationData; }
		if (name == decodeString(3156, 17923)) { return this.role; }
		if (name == decodeString(3198, -4950)) { return this.tokenSecretKey; }
		if (name == decodeString(3157, -26059)) { return this.syncData; }
		if (name == decodeString(3195, -3732)) { return this.siteName; }
		if (name == decodeString(3138, 25730)) { return this.configSet; }
		if (name == decodeString(3139, 5762)) { return this.pendingDeletion; }
		if (name == decodeString(3172, -1902)) { return this.suspended; }
		if (name == decodeString(3185, 420)) { return this.users; }
		if (name == decodeString(3191, 22014)) { return this.serverInstanceId; }
		if (name == decodeString(3142, 22238)) { return this.dictionary; }
		if (name == decodeString(3194, 28756)) { return this.dropClientData; }
		if (name == decodeString(3167, 20169)) { return this.requestId; }
		if (name == decodeString(3158, -28151)) { return this.ready; }
		if (name == decodeString(3173, -11614)) { return this.hostUUID; }
		if (name == decodeString(3199, -5051)) { return this.identity; }
		if (name == decodeString(3186, -24848)) { return this.tenantId; }
		if (name == decodeString(3140, 5575)) { return this.maintenanceEndTime; }
		if (name == decodeString(3143, 11035)) { return this.enterpriseId; }
		if (name == decodeString(3164, 14728)) { return this.capaData; }
		return super._persistence_get(name);
	}
	
	@Override
	public void _persistence_set(String name, Object value) {
		if (name == decodeString(3187, 11415)) { this.reservationData = (GlsServerInstanceReservationDataEntity) value; return; }
		if (name == decodeString(3144, -27458)) { this.role = (FailOverRole) value; return; }
		if (name == decodeString(3141, -12291)) { this.tokenSecretKey = (SecretKey) value; return; }
		if (name == decodeString(3157, -26059)) { this.syncData = (GlsServerInstanceSyncDataEntity) value; return; }
		if (name == decodeString(3195, -3732)) { this.siteName = (String) value; return; }
		if (name == decodeString(3163, -211)) { this.configSet = (GlsConfigSet) value; return; }
		if (name == decodeString(3139, 5762)) { this.pendingDeletion = (Boolean) value; return; }
		if (name == decodeString(3172, -1902)) { this.suspended = (Boolean) value; return; }
		if (name == decodeString(3185, 420)) { this.users = (List) value; return; }
		if (name == decodeString(3191, 22014)) { this.serverInstanceId = (String) value; return; }
		if (name == decodeString(3142, 22238)) { this.dictionary = (byte[]) value; return; }
		if (name == decodeString(3194, 28756)) { this.dropClientData = (GlsServerInstanceDropClientDataEntity) value; return; }
		if (name == decodeString(3167, 20169)) { this.requestId = (String) value; return; }
		if (name == decodeString(3158, -28151)) { this.ready = (Boolean) value; return; }
		if (name == decodeString(3173, -11614)) { this.hostUUID = (byte[]) value; return; }
		if (name == decodeString(3199, -5051)) { this.identity = (GlsIdentityData) value; return; }
		if (name == decodeString(3186, -24848)) { this.tenantId = (String) value; return; }
		if (name == decodeString(3149, -9594)) { this.maintenanceEndTime = (Long) value; return; }
		if (name == decodeString(3143, 11035)) { this.enterpriseId = (String) value; return; }
		if (name == decodeString(3153, 8182)) { this.capaData = (GlsServerInstanceCapabilityDataEntity) value; return; }
		super._persistence_set(name, value);
	}
	
	protected void initReservationDataVh() {
		if (this._persistence_reservationData_vh == null) {
			this._persistence_reservationData_vh = new ValueHolder(reservationData);
			this._persistence_reservationData_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_reservationData_vh() {
		initReservationDataVh();
		if ((this._persistence_reservationData_vh.isCoordinatedWithProperty()) || (this._persistence_reservationData_vh.isNewlyWeavedValueHolder())) {
			// reservationData
			GlsServerInstanceReservationDataEntity o = this._persistence_get_reservationData();
			if(o != this._persistence_reservationData_vh.getValue()) {
				this._persistence_set_reservationData(o);
			}
		}
		return this._persistence_reservationData_vh;
	}
	
	public void _persistence_set_reservationData_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_reservationData_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsServerInstanceReservationDataEntity oldEntity = this._persistence_get_reservationData();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_reservationData((GlsServerInstanceReservationDataEntity) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.reservationData = null;
		}
	}
	
	public GlsServerInstanceReservationDataEntity _persistence_get_reservationData() {
		
		this._persistence_checkFetched(decodeString(3174, 31103));
		initReservationDataVh();
		this.reservationData = (GlsServerInstanceReservationDataEntity) this._persistence_reservationData_vh.getValue();
		return this.reservationData;
	}
	
	public void _persistence_set_reservationData(GlsServerInstanceReservationDataEntity value) {
		
		this._persistence_checkChanged(decodeString(3174, 31103));
		initReservationDataVh();
		this.reservationData = (GlsServerInstanceReservationDataEntity) this._persistence_reservationData_vh.getValue();
		this._persistence_propertyChange(decodeString(3174, 31103), this.reservationData, value);
		this.reservationData = value;
		this._persistence_reservationData_vh.setValue(value);
	}
	
	public FailOverRole _persistence_get_role() {
		
		this._persistence_checkFetched(decodeString(3156, 17923));
		return this.role;
	}
	
	public void _persistence_set_role(FailOverRole value) {
		
		this._persistence_checkChanged(decodeString(3156, 17923));
		this._persistence_propertyChange(decodeString(3156, 17923), this.role, value);
		this.role = value;
		return;
	}
	
	public SecretKey _persistence_get_tokenSecretKey() {
		
		this._persistence_checkFetched(decodeString(3198, -4950));
		return this.tokenSecretKey;
	}
	
	public void _persistence_set_tokenSecretKey(SecretKey value) {
		
		this._persistence_checkChanged(decodeString(3198, -4950));
		this._persistence_propertyChange(decodeString(3198, -4950), this.tokenSecretKey, value);
		this.tokenSecretKey = value;
		return;
	}
	
	protected void initSyncDataVh() {
		if (this._persistence_syncData_vh == null) {
			this._persistence_syncData_vh = new ValueHolder(syncData);
			this._persistence_syncData_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_syncData_vh() {
		initSyncDataVh();
		if ((this._persistence_syncData_vh.isCoordinatedWithProperty()) || (this._persistence_syncData_vh.isNewlyWeavedValueHolder())) {
			// syncData
			GlsServerInstanceSyncDataEntity o = this._persistence_get_syncData();
			if(o != this._persistence_syncData_vh.getValue()) {
				this._persistence_set_syncData(o);
			}
		}
		return this._persistence_syncData_vh;
	}
	
	public void _persistence_set_syncData_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_syncData_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsServerInstanceSyncDataEntity oldEntity = this._persistence_get_syncData();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_syncData((GlsServerInstanceSyncDataEntity) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.syncData = null;
		}
	}
	
	public GlsServerInstanceSyncDataEntity _persistence_get_syncData() {
		
		this._persistence_checkFetched(decodeString(3162, -13569));
		initSyncDataVh();
		this.syncData = (GlsServerInstanceSyncDataEntity) this._persistence_syncData_vh.getValue();
		return this.syncData;
	}
	
	public void _persistence_set_syncData(GlsServerInstanceSyncDataEntity value) {
		
		this._persistence_checkChanged(decodeString(3157, -26059));
		initSyncDataVh();
		this.syncData = (GlsServerInstanceSyncDataEntity) this._persistence_syncData_vh.getValue();
		this._persistence_propertyChange(decodeString(3157, -26059), this.syncData, value);
		this.syncData = value;
		this._persistence_syncData_vh.setValue(value);
	}
	
	public String _persistence_get_siteName() {
		
		this._persistence_checkFetched(decodeString(3195, -3732));
		return this.siteName;
	}
	
	public void _persistence_set_siteName(String value) {
		
		this._persistence_checkChanged(decodeString(3195, -3732));
		this._persistence_propertyChange(decodeString(3195, -3732), this.siteName, value);
		this.siteName = value;
		return;
	}
	
	protected void initConfigSetVh() {
		if (this._persistence_configSet_vh == null) {
			this._persistence_configSet_vh = new ValueHolder(configSet);
			this._persistence_configSet_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_configSet_vh() {
		initConfigSetVh();
		if ((this._persistence_configSet_vh.isCoordinatedWithProperty()) || (this._persistence_configSet_vh.isNewlyWeavedValueHolder())) {
			// configSet
			GlsConfigSet o = this._persistence_get_configSet();
			if(o != this._persistence_configSet_vh.getValue()) {
				this._persistence_set_configSet(o);
			}
		}
		return this._persistence_configSet_vh;
	}
	
	public void _persistence_set_configSet_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_configSet_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsConfigSet oldEntity = this._persistence_get_configSet();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_configSet((GlsConfigSet) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.configSet = null;
		}
	}
	
	public GlsConfigSet _persistence_get_configSet() {
		
		this._persistence_checkFetched(decodeString(3138, 25730));
		initConfigSetVh();
		this.configSet = (GlsConfigSet) this._persistence_configSet_vh.getValue();
		return this.configSet;
	}
	
	public void _persistence_set_configSet(GlsConfigSet value) {
		
		this._persistence_checkChanged(decodeString(3138, 25730));
		initConfigSetVh();
		this.configSet = (GlsConfigSet) this._persistence_configSet_vh.getValue();
		this._persistence_propertyChange(decodeString(3138, 25730), this.configSet, value);
		this.configSet = value;
		this._persistence_configSet_vh.setValue(value);
	}
	
	public Boolean _persistence_get_pendingDeletion() {
		
		this._persistence_checkFetched(decodeString(3139, 5762));
		return this.pendingDeletion;
	}
	
	public void _persistence_set_pendingDeletion(Boolean value) {
		
		this._persistence_checkChanged(decodeString(3151, 7258));
		this._persistence_propertyChange(decodeString(3139, 5762), this.pendingDeletion, value);
		this.pendingDeletion = value;
		return;
	}
	
	public boolean _persistence_get_suspended() {
		
		this._persistence_checkFetched(decodeString(3172, -1902));
		return this.suspended;
	}
	
	public void _persistence_set_suspended(boolean value) {
		
		this._persistence_checkChanged(decodeString(3161, 16050));
		this._persistence_propertyChange(decodeString(3172, -1902), new Boolean(this.suspended), new Boolean(value));
		this.suspended = value;
		return;
	}
	
	public List _persistence_get_users() {
		
		this._persistence_checkFetched(decodeString(3185, 420));
		return this.users;
	}
	
	public void _persistence_set_users(List value) {
		
		this._persistence_checkChanged(decodeString(3152, 15893));
		this._persistence_propertyChange(decodeString(3185, 420), this.users, value);
		this.users = value;
		return;
	}
	
	public String _persistence_get_serverInstanceId() {
		
		this._persistence_checkFetched(decodeString(3191, 22014));
		return this.serverInstanceId;
	}
	
	public void _persistence_set_serverInstanceId(String value) {
		
		this._persistence_checkChanged(decodeString(3190, 17186));
		this._persistence_propertyChange(decodeString(3191, 22014), this.serverInstanceId, value);
		this.serverInstanceId = value;
		return;
	}
	
	public byte[] _persistence_get_dictionary() {
		
		this._persistence_checkFetched(decodeString(3146, 5164));
		return this.dictionary;
	}
	
	public void _persistence_set_dictionary(byte[] value) {
		
		this._persistence_checkChanged(decodeString(3142, 22238));
		this._persistence_propertyChange(decodeString(3142, 22238), this.dictionary, value);
		this.dictionary = value;
		return;
	}
	
	protected void initDropClientDataVh() {
		if (this._persistence_dropClientData_vh == null) {
			this._persistence_dropClientData_vh = new ValueHolder(dropClientData);
			this._persistence_dropClientData_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_dropClientData_vh() {
		initDropClientDataVh();
		if ((this._persistence_dropClientData_vh.isCoordinatedWithProperty()) || (this._persistence_dropClientData_vh.isNewlyWeavedValueHolder())) {
			// dropClientData
			GlsServerInstanceDropClientDataEntity o = this._persistence_get_dropClientData();
			if(o != this._persistence_dropClientData_vh.getValue()) {
				this._persistence_set_dropClientData(o);
			}
		}
		return this._persistence_dropClientData_vh;
	}
	
	public void _persistence_set_dropClientData_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_dropClientData_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsServerInstanceDropClientDataEntity oldEntity = this._persistence_get_dropClientData();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_dropClientData((GlsServerInstanceDropClientDataEntity) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.dropClientData = null;
		}
	}
	
	public GlsServerInstanceDropClientDataEntity _persistence_get_dropClientData() {
		
		this._persistence_checkFetched(decodeString(3154, 611));
		initDropClientDataVh();
		this.dropClientData = (GlsServerInstanceDropClientDataEntity) this._persistence_dropClientData_vh.getValue();
		return this.dropClientData;
	}
	
	public void _persistence_set_dropClientData(GlsServerInstanceDropClientDataEntity value) {
		
		this._persistence_checkChanged(decodeString(3194, 28756));
		initDropClientDataVh();
		this.dropClientData = (GlsServerInstanceDropClientDataEntity) this._persistence_dropClientData_vh.getValue();
		this._persistence_propertyChange(decodeString(3194, 28756), this.dropClientData, value);
		this.dropClientData = value;
		this._persistence_dropClientData_vh.setValue(value);
	}
	
	public String _persistence_get_requestId() {
		
		this._persistence_checkFetched(decodeString(3167, 20169));
		return this.requestId;
	}
	
	public void _persistence_set_requestId(String value) {
		
		this._persistence_checkChanged(decodeString(3167, 20169));
		this._persistence_propertyChange(decodeString(3167, 20169), this.requestId, value);
		this.requestId = value;
		return;
	}
	
	public boolean _persistence_get_ready() {
		
		this._persistence_checkFetched(decodeString(3189, 22524));
		return this.ready;
	}
	
	public void _persistence_set_ready(boolean value) {
		
		this._persistence_checkChanged(decodeString(3158, -28151));
		this._persistence_propertyChange(decodeString(3158, -28151), new Boolean(this.ready), new Boolean(value));
		this.ready = value;
		return;
	}
	
	public byte[] _persistence_get_hostUUID() {
		
		this._persistence_checkFetched(decodeString(3173, -11614));
		return this.hostUUID;
	}
	
	public void _persistence_set_hostUUID(byte[] value) {
		
		this._persistence_checkChanged(decodeString(3192, -13522));
		this._persistence_propertyChange(decodeString(3173, -11614), this.hostUUID, value);
		this.hostUUID = value;
		return;
	}
	
	protected void initIdentityVh() {
		if (this._persistence_identity_vh == null) {
			this._persistence_identity_vh = new ValueHolder(identity);
			this._persistence_identity_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_identity_vh() {
		initIdentityVh();
		if ((this._persistence_identity_vh.isCoordinatedWithProperty()) || (this._persistence_identity_vh.isNewlyWeavedValueHolder())) {
			// identity
			GlsIdentityData o = this._persistence_get_identity();
			if(o != this._persistence_identity_vh.getValue()) {
				this._persistence_set_identity(o);
			}
		}
		return this._persistence_identity_vh;
	}
	
	public void _persistence_set_identity_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_identity_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsIdentityData oldEntity = this._persistence_get_identity();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_identity((GlsIdentityData) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.identity = null;
		}
	}
	
	public GlsIdentityData _persistence_get_identity() {
		
		this._persistence_checkFetched(decodeString(3199, -5051));
		initIdentityVh();
		this.identity = (GlsIdentityData) this._persistence_identity_vh.getValue();
		return this.identity;
	}
	
	public void _persistence_set_identity(GlsIdentityData value) {
		
		this._persistence_checkChanged(decodeString(3188, 5206));
		initIdentityVh();
		this.identity = (GlsIdentityData) this._persistence_identity_vh.getValue();
		this._persistence_propertyChange(decodeString(3199, -5051), this.identity, value);
		this.identity = value;
		this._persistence_identity_vh.setValue(value);
	}
	
	public String _persistence_get_tenantId() {
		
		this._persistence_checkFetched(decodeString(3186, -24848));
		return this.tenantId;
	}
	
	public void _persistence_set_tenantId(String value) {
		
		this._persistence_checkChanged(decodeString(3186, -24848));
		this._persistence_propertyChange(decodeString(3186, -24848), this.tenantId, value);
		this.tenantId = value;
		return;
	}
	
	public long _persistence_get_maintenanceEndTime() {
		
		this._persistence_checkFetched(decodeString(3140, 5575));
		return this.maintenanceEndTime;
	}
	
	public void _persistence_set_maintenanceEndTime(long value) {
		
		this._persistence_checkChanged(decodeString(3140, 5575));
		this._persistence_propertyChange(decodeString(3140, 5575), new Long(this.maintenanceEndTime), new Long(value));
		this.maintenanceEndTime = value;
		return;
	}
	
	public String _persistence_get_enterpriseId() {
		
		this._persistence_checkFetched(decodeString(3143, 11035));
		return this.enterpriseId;
	}
	
	public void _persistence_set_enterpriseId(String value) {
		
		this._persistence_checkChanged(decodeString(3148, 5305));
		this._persistence_propertyChange(decodeString(3143, 11035), this.enterpriseId, value);
		this.enterpriseId = value;
		return;
	}
	
	protected void initCapaDataVh() {
		if (this._persistence_capaData_vh == null) {
			this._persistence_capaData_vh = new ValueHolder(capaData);
			this._persistence_capaData_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	
	public WeavedAttributeValueHolderInterface _persistence_get_capaData_vh() {
		initCapaDataVh();
		if ((this._persistence_capaData_vh.isCoordinatedWithProperty()) || (this._persistence_capaData_vh.isNewlyWeavedValueHolder())) {
			// capaData
			GlsServerInstanceCapabilityDataEntity o = this._persistence_get_capaData();
			if(o != this._persistence_capaData_vh.getValue()) {
				this._persistence_set_capaData(o);
			}
		}
		return this._persistence_capaData_vh;
	}
	
	public void _persistence_set_capaData_vh(WeavedAttributeValueHolderInterface initializedValueHolder) {
		
		BaseEntity[] referencedEntities = GlsFeatureSliceEntity.getContextEntities();
		this._persistence_capaData_vh = initializedValueHolder;
		if (initializedValueHolder.isInstantiated()) {
			GlsServerInstanceCapabilityDataEntity oldEntity = this._persistence_get_capaData();
			Object newEntity = initializedValueHolder.getValue();
			if (oldEntity != newEntity) {
				this._persistence_set_capaData((GlsServerInstanceCapabilityDataEntity) newEntity);
			}
			if (referencedEntities == null) return;
		} else {
			this.capaData = null;
		}
	}
	
	public GlsServerInstanceCapabilityDataEntity _persistence_get_capaData() {
		
		this._persistence_checkFetched(decodeString(3164, 14728));
		initCapaDataVh();
		this.capaData = (GlsServerInstanceCapabilityDataEntity) this._persistence_capaData_vh.getValue();
		return this.capaData;
	}
	
	public void _persistence_set_capaData(GlsServerInstanceCapabilityDataEntity value) {
		
		this._persistence_checkChanged(decodeString(3164, 14728));
		initCapaDataVh();
		this.capaData = (GlsServerInstanceCapabilityDataEntity) this._persistence_capaData_vh.getValue();
		this._persistence_propertyChange(decodeString(3164, 14728), this.capaData, value);
		this.capaData = value;
		this._persistence_capaData_vh.setValue(value);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Changes for initialization/uninitialized state
	/////////////////////////////////////////////////////////////////////////////////
	
	private static boolean initialized;

	private static String sharedName;

	/** Name shared with the connection interceptors; none unless set. */
	public static String getMarker() {
		return sharedName;
	}

	public static void setSharedName(final String name) {
		sharedName = name;
	}
	
	/**
	 * The state of initialization is set here
	 *
	 * @param booleanState
	 */
	public static void setInitialized( final boolean booleanState ) {
	
		initialized = booleanState;
	
	}
	
	/**
	 * The state of initialized is tracked here
	 *
	 * @return
	 */
	public static boolean isInitialized() {
	
		return initialized;
	
	}
	
	/**
	 * The state of uninitialized is tracked here
	 *
	 * @return
	 */
	public static boolean isUninitialized() {
	
		if (!isInitialized()){ 
		
			return true;
		
		} else {
		
			return false;
		
		}
	
	}
	
	//////////////////////////////////////////////////////////////
	// String cache segments
	//////////////////////////////////////////////////////////////
	
	private static final String[] strings;
	private static final String[] decodedCache;
	
	static {
	
		// Builds the encoded string table from two length-prefixed sources,
		// each part XOR-ed with a source-specific key and a 7-entry mask table.
		String[] table = new String[52];
		int count = 0;
		setInitialized( true );
		String source = "";
		int sourceLength = "".length();
		char partLength = '\u0015';
		int position = -1;
		int key = 39;
		boolean secondSource = false;
		while (sourceLength > 0) {
			position += 1;
			char[] chars = source.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0: mask = 14; break;
					case 1: mask = 115; break;
					case 2: mask = 55; break;
					case 3: mask = 77; break;
					case 4: mask = 125; break;
					case 5: mask = 112; break;
					default: mask = 121; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index += 1;
			} while (index < chars.length);
			table[count++] = new String(chars).intern();
			position += partLength;
			if (position < sourceLength) {
				partLength = source.charAt(position);
				continue;
			}
			if (secondSource) {
				break;
			}
			source = "";
			sourceLength = "".length();
			partLength = '\b';
			position = -1;
			key = 115;
			secondSource = true;
		}
		strings = table;
		decodedCache = new String[52];
	}
	
	private static String decodeString(int stringIndex, int decodeSeed) {
	     final int caseKey = stringIndex ^ 0xc57;
	     final int cacheIndex = caseKey & 0xFFFF;
	     if (decodedCache[cacheIndex] == null && strings[cacheIndex] != null) {
	             char[] chars = strings[cacheIndex].toCharArray();
	             int byte1 = 0;
	             switch (chars[0] & 0xff) {
	                     case 0x00: byte1 = 0XA0 & 255; break;
	                     case 0x01: byte1 = '1' & 255; break;
	                     case 0x02: byte1 = 0XDB & 255; break;
	                     case 0x03: byte1 = 0XE0 & 255; break;
	                     case 0x04: byte1 = 'P' & 255; break;
	                     case 0x05: byte1 = 0X9A & 255; break;
	                     case 0x06: byte1 = '\f' & 255; break;
	                     case 0x07: byte1 = 0X82 & 255; break;
	                     case 0x08: byte1 = 'm' & 255; break;
	                     case 0x09: byte1 = '\u0015' & 255; break;
	                     case 0x0a: byte1 = 0X88 & 255; break;
	                     case 0x0b: byte1 = 0X8B & 255; break;
	                     case 0x0c: byte1 = '.' & 255; break;
	                     case 0x0d: byte1 = '\n' & 255; break;
	                     case 0x0e: byte1 = 'A' & 255; break;
	                     case 0x0f: byte1 = 0XB1 & 255; break;
	                     case 0x10: byte1 = 0XD6 & 255; break;
	                     case 0x11: byte1 = 0XEF & 255; break;
	                     case 0x12: byte1 = 0XEB & 255; break;
	                     case 0x13: byte1 = 0XCB & 255; break;
	                     case 0x14: byte1 = 0X97 & 255; break;
	                     case 0x15: byte1 = 0XC7 & 255; break;
	                     case 0x16: byte1 = 0X8F & 255; break;
	                     case 0x17: byte1 = '/' & 255; break;
	                     case 0x18: byte1 = '\u0019' & 255; break;
	                     case 0x19: byte1 = 0XB3 & 255; break;
	                     case 0x1a: byte1 = 0XCC & 255; break;
	                     case 0x1b: byte1 = 0XB8 & 255; break;
	                     case 0x1c: byte1 = 0XFD & 255; break;
	                     case 0x1d: byte1 = 0X81 & 255; break;
	                     case 0x1e: byte1 = 'f' & 255; break;
	                     case 0x1f: byte1 = 'a' & 255; break;
	                     case 0x20: byte1 = 'l' & 255; break;
	                     case 0x21: byte1 = 0XE1 & 255; break;
	                     case 0x22: byte1 = 0XED & 255; break;
	                     case 0x23: byte1 = 0XF8 & 255; break;
	                     case 0x24: byte1 = 0XE6 & 255; break;
	                     case 0x25: byte1 = 0X8E & 255; break;
	                     case 0x26: byte1 = 0XC0 & 255; break;
	                     case 0x27: byte1 = 0XB7 & 255; break;
	                     case 0x28: byte1 = 0XDF & 255; break;
	                     case 0x29: byte1 = '@' & 255; break;
	                     case 0x2a: byte1 = '\u0011' & 255; break;
	                     case 0x2b: byte1 = ')' & 255; break;
	                     case 0x2c: byte1 = 'R' & 255; break;
	                     case 0x2d: byte1 = 0XA1 & 255; break;
	                     case 0x2e: byte1 = '\u0001' & 255; break;
	                     case 0x2f: byte1 = 0XA2 & 255; break;
	                     case 0x30: byte1 = 0XE7 & 255; break;
	                     case 0x31: byte1 = '\u0005' & 255; break;
	                     case 0x32: byte1 = '<' & 255; break;
	                     case 0x33: byte1 = 'S' & 255; break;
	                     case 0x34: byte1 = '\'' & 255; break;
	                     case 0x35: byte1 = '?' & 255; break;
	                     case 0x36: byte1 = 'k' & 255; break;
	                     case 0x37: byte1 = '\u0013' & 255; break;
	                     case 0x38: byte1 = 0XD7 & 255; break;
	                     case 0x39: byte1 = '\u0006' & 255; break;
	                     case 0x3a: byte1 = 0XBA & 255; break;
	                     case 0x3b: byte1 = 0XF1 & 255; break;
	                     case 0x3c: byte1 = '[' & 255; break;
	                     case 0x3d: byte1 = 't' & 255; break;
	                     case 0x3e: byte1 = 0XE2 & 255; break;
	                     case 0x3f: byte1 = 0XF5 & 255; break;
	                     case 0x40: byte1 = 0XC3 & 255; break;
	                     case 0x41: byte1 = 'W' & 255; break;
	                     case 0x42: byte1 = '&' & 255; break;
	                     case 0x43: byte1 = 0XAC & 255; break;
	                     case 0x44: byte1 = 0X9E & 255; break;
	                     case 0x45: byte1 = '%' & 255; break;
	                     case 0x46: byte1 = 'V' & 255; break;
	                     case 0x47: byte1 = 'N' & 255; break;
	                     case 0x48: byte1 = 0X92 & 255; break;
	                     case 0x49: byte1 = 'r' & 255; break;
	                     case 0x4a: byte1 = 'K' & 255; break;
	                     case 0x4b: byte1 = 0X8D & 255; break;
	                     case 0x4c: byte1 = ',' & 255; break;
	                     case 0x4d: byte1 = 0XEE & 255; break;
	                     case 0x4e: byte1 = 0X80 & 255; break;
	                     case 0x4f: byte1 = 0XE5 & 255; break;
	                     case 0x50: byte1 = '!' & 255; break;
	                     case 0x51: byte1 = 0X85 & 255; break;
	                     case 0x52: byte1 = '\u0004' & 255; break;
	                     case 0x53: byte1 = 'T' & 255; break;
	                     case 0x54: byte1 = '9' & 255; break;
	                     case 0x55: byte1 = 0XDE & 255; break;
	                     case 0x56: byte1 = 0XA9 & 255; break;
	                     case 0x57: byte1 = 0XF6 & 255; break;
	                     case 0x58: byte1 = 0XC4 & 255; break;
	                     case 0x59: byte1 = 0X86 & 255; break;
	                     case 0x5a: byte1 = 0XC1 & 255; break;
	                     case 0x5b: byte1 = 'i' & 255; break;
	                     case 0x5c: byte1 = '\u001b' & 255; break;
	                     case 0x5d: byte1 = 0XC9 & 255; break;
	                     case 0x5e: byte1 = 'o' & 255; break;
	                     case 0x5f: byte1 = '\b' & 255; break;
	                     case 0x60: byte1 = 's' & 255; break;
	                     case 0x61: byte1 = '\u0003' & 255; break;
	                     case 0x62: byte1 = '(' & 255; break;
	                     case 0x63: byte1 = '\\' & 255; break;
	                     case 0x64: byte1 = 0X96 & 255; break;
	                     case 0x65: byte1 = 0X9B & 255; break;
	                     case 0x66: byte1 = '~' & 255; break;
	                     case 0x67: byte1 = 0XD9 & 255; break;
	                     case 0x68: byte1 = 0XCD & 255; break;
	                     case 0x69: byte1 = '#' & 255; break;
	                     case 0x6a: byte1 = 'E' & 255; break;
	                     case 0x6b: byte1 = 0XEA & 255; break;
	                     case 0x6c: byte1 = '$' & 255; break;
	                     case 0x6d: byte1 = 0XD0 & 255; break;
	                     case 0x6e: byte1 = ':' & 255; break;
	                     case 0x6f: byte1 = 0XB6 & 255; break;
	                     case 0x70: byte1 = '\u0007' & 255; break;
	                     case 0x71: byte1 = 'X' & 255; break;
	                     case 0x72: byte1 = 0XA8 & 255; break;
	                     case 0x73: byte1 = 'h' & 255; break;
	                     case 0x74: byte1 = 0X89 & 255; break;
	                     case 0x75: byte1 = 0XFC & 255; break;
	                     case 0x76: byte1 = 0X9D & 255; break;
	                     case 0x77: byte1 = '{' & 255; break;
	                     case 0x78: byte1 = 0XA5 & 255; break;
	                     case 0x79: byte1 = 0XDA & 255; break;
	                     case 0x7a: byte1 = 'U' & 255; break;
	                     case 0x7b: byte1 = 0XB5 & 255; break;
	                     case 0x7c: byte1 = 0XDC & 255; break;
	                     case 0x7d: byte1 = 'x' & 255; break;
	                     case 0x7e: byte1 = 0XF7 & 255; break;
	                     case 0x7f: byte1 = 0XF2 & 255; break;
	                     case 0x80: byte1 = '\u000f' & 255; break;
	                     case 0x81: byte1 = 0XF9 & 255; break;
	                     case 0x82: byte1 = '\u0016' & 255; break;
	                     case 0x83: byte1 = '\u001c' & 255; break;
	                     case 0x84: byte1 = 'Y' & 255; break;
	                     case 0x85: byte1 = '\u000e' & 255; break;
	                     case 0x86: byte1 = '=' & 255; break;
	                     case 0x87: byte1 = 'd' & 255; break;
	                     case 0x88: byte1 = 'w' & 255; break;
	                     case 0x89: byte1 = 'M' & 255; break;
	                     case 0x8a: byte1 = '7' & 255; break;
	                     case 0x8b: byte1 = '3' & 255; break;
	                     case 0x8c: byte1 = 'O' & 255; break;
	                     case 0x8d: byte1 = 0XA6 & 255; break;
	                     case 0x8e: byte1 = 0X02 & 255; break;
	                     case 0x8f: byte1 = 0X83 & 255; break;
	                     case 0x90: byte1 = 0XF3 & 255; break;
	                     case 0x91: byte1 = 0XA3 & 255; break;
	                     case 0x92: byte1 = 0X91 & 255; break;
	                     case 0x93: byte1 = 0XD2 & 255; break;
	                     case 0x94: byte1 = 0XC6 & 255; break;
	                     case 0x95: byte1 = 0XAB & 255; break;
	                     case 0x96: byte1 = '\r' & 255; break;
	                     case 0x97: byte1 = 0XF4 & 255; break;
	                     case 0x98: byte1 = 0XFB & 255; break;
	                     case 0x99: byte1 = '|' & 255; break;
	                     case 0x9a: byte1 = 0XF0 & 255; break;
	                     case 0x9b: byte1 = '5' & 255; break;
	                     case 0x9c: byte1 = 'Z' & 255; break;
	                     case 0x9d: byte1 = '\u008a' & 255; break;
	                     case 0x9e: byte1 = 0XE3 & 255; break;
	                     case 0x9f: byte1 = 0XFA & 255; break;
	                     case 0xa0: byte1 = 0XC5 & 255; break;
	                     case 0xa1: byte1 = '+' & 255; break;
	                     case 0xa2: byte1 = 'p' & 255; break;
	                     case 0xa3: byte1 = 0XC8 & 255; break;
	                     case 0xa4: byte1 = '*' & 255; break;
	                     case 0xa5: byte1 = 0XB4 & 255; break;
	                     case 0xa6: byte1 = 0XBE & 255; break;
	                     case 0xa7: byte1 = 0X94 & 255; break;
	                     case 0xa8: byte1 = '\u0084' & 255; break;
	                     case 0xa9: byte1 = 0XCE & 255; break;
	                     case 0xaa: byte1 = '^' & 255; break;
	                     case 0xab: byte1 = 0XE9 & 255; break;
	                     case 0xac: byte1 = 'z' & 255; break;
	                     case 0xad: byte1 = 'g' & 255; break;
	                     case 0xae: byte1 = '\u007f' & 255; break;
	                     case 0xaf: byte1 = 0XEC & 255; break;
	                     case 0xb0: byte1 = ';' & 255; break;
	                     case 0xb1: byte1 = '\u0010' & 255; break;
	                     case 0xb2: byte1 = 0XBC & 255; break;
	                     case 0xb3: byte1 = 0XB2 & 255; break;
	                     case 0xb4: byte1 = 0XB9 & 255; break;
	                     case 0xb5: byte1 = 0X95 & 255; break;
	                     case 0xb6: byte1 = 0XD3 & 255; break;
	                     case 0xb7: byte1 = '>' & 255; break;
	                     case 0xb8: byte1 = 0XA4 & 255; break;
	                     case 0xb9: byte1 = 0XCF & 255; break;
	                     case 0xba: byte1 = 'b' & 255; break;
	                     case 0xbb: byte1 = '6' & 255; break;
	                     case 0xbc: byte1 = 'y' & 255; break;
	                     case 0xbd: byte1 = '}' & 255; break;
	                     case 0xbe: byte1 = 0XAE & 255; break;
	                     case 0xbf: byte1 = '\u001d' & 255; break;
	                     case 0xc0: byte1 = 'q' & 255; break;
	                     case 0xc1: byte1 = '\u0017' & 255; break;
	                     case 0xc2: byte1 = 'B' & 255; break;
	                     case 0xc3: byte1 = 0XBD & 255; break;
	                     case 0xc4: byte1 = '\u0014' & 255; break;
	                     case 0xc5: byte1 = 0XFF & 255; break;
	                     case 0xc6: byte1 = 'H' & 255; break;
	                     case 0xc7: byte1 = 0XA7 & 255; break;
	                     case 0xc8: byte1 = 'J' & 255; break;
	                     case 0xc9: byte1 = '8' & 255; break;
	                     case 0xca: byte1 = 0XAD & 255; break;
	                     case 0xcb: byte1 = 0XD8 & 255; break;
	                     case 0xcc: byte1 = 0XB0 & 255; break;
	                     case 0xcd: byte1 = 0XCA & 255; break;
	                     case 0xce: byte1 = 0XE8 & 255; break;
	                     case 0xcf: byte1 = 'F' & 255; break;
	                     case 0xd0: byte1 = '\u001a' & 255; break;
	                     case 0xd1: byte1 = 0XBB & 255; break;
	                     case 0xd2: byte1 = 'n' & 255; break;
	                     case 0xd3: byte1 = 'L' & 255; break;
	                     case 0xd4: byte1 = ' ' & 255; break;
	                     case 0xd5: byte1 = '\u001e' & 255; break;
	                     case 0xd6: byte1 = ']' & 255; break;
	                     case 0xd7: byte1 = 0XBF & 255; break;
	                     case 0xd8: byte1 = 'u' & 255; break;
	                     case 0xd9: byte1 = 0XAF & 255; break;
	                     case 0xda: byte1 = 0X93 & 255; break;
	                     case 0xdb: byte1 = '-' & 255; break;
	                     case 0xdc: byte1 = '\u001f' & 255; break;
	                     case 0xdd: byte1 = 0XE4 & 255; break;
	                     case 0xde: byte1 = 0XD1 & 255; break;
	                     case 0xdf: byte1 = 0X8C & 255; break;
	                     case 0xe0: byte1 = 0X00 & 255; break;
	                     case 0xe1: byte1 = 'e' & 255; break;
	                     case 0xe2: byte1 = 0XDD & 255; break;
	                     case 0xe3: byte1 = 'C' & 255; break;
	                     case 0xe4: byte1 = 0X99 & 255; break;
	                     case 0xe5: byte1 = 0XAA & 255; break;
	                     case 0xe6: byte1 = 'I' & 255; break;
	                     case 0xe7: byte1 = '`' & 255; break;
	                     case 0xe8: byte1 = '\u000b' & 255; break;
	                     case 0xe9: byte1 = 0XD5 & 255; break;
	                     case 0xea: byte1 = 0X90 & 255; break;
	                     case 0xeb: byte1 = 0X98 & 255; break;
	                     case 0xec: byte1 = 0X9F & 255; break;
	                     case 0xed: byte1 = '4' & 255; break;
	                     case 0xee: byte1 = 'Q' & 255; break;
	                     case 0xef: byte1 = 'j' & 255; break;
	                     case 0xf0: byte1 = 'G' & 255; break;
	                     case 0xf1: byte1 = 0XFE & 255; break;
	                     case 0xf2: byte1 = '\"' & 255; break;
	                     case 0xf3: byte1 = '\u0012' & 255; break;
	                     case 0xf4: byte1 = 0XD4 & 255; break;
	                     case 0xf5: byte1 = 'v' & 255; break;
	                     case 0xf6: byte1 = 0XC2 & 255; break;
	                     case 0xf7: byte1 = 'D' & 255; break;
	                     case 0xf8: byte1 = '_' & 255; break;
	                     case 0xf9: byte1 = 0X9C & 255; break;
	                     case 0xfa: byte1 = 0X87 & 255; break;
	                     case 0xfb: byte1 = 'c' & 255; break;
	                     case 0xfc: byte1 = '2' & 255; break;
	                     case 0xfd: byte1 = '0' & 255; break;
	                     case 0xfe: byte1 = '\t' & 255; break;
	                     default: byte1 = 24 & 255; break;
	             }
	             int byte2 = byte1;
	             int index1 = (decodeSeed & 0xff) - byte2;
	             if (index1 < 0) {
	                     index1 = index1 + 0x100;
	             }
	             int index2 = ((decodeSeed & 0xffff) >>> 8) - byte2;
	             if (index2 < 0) {
	                     index2 = index2 + 0x100;
	             }
	             for (int i = 0; i < chars.length; ++i) {
	                     if (i % 2 == 0) {
	                             chars[i] = (char) (chars[i] ^ index1);
	                             index1 = index1 << 5 | index1 >>> 3;
	                             index1 = index1 ^ chars[i];
	                             index1 = index1 & 0xff;
	                     } else {
	                             chars[i] = (char) (chars[i] ^ index2);
	                             index2 = index2 << 5 | index2 >>> 3;
	                             index2 = index2 ^ chars[i];
	                             index2 = index2 & 0xff;
	                     }
	             }
	             decodedCache[cacheIndex] = new String(chars).intern();
	     }
	     return decodedCache[cacheIndex];
	}
	
}
