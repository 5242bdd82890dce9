package com.tellenix.glservice.interfaces.persistence;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants.FailOverRole;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Timestamp;

import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * A persisted server instance: its identifiers (instance, enterprise and tenant id), its state
 * (ready, suspended, pending deletion, fail-over role, maintenance end), its identity data and
 * configuration set, the users that may access it, and the per-instance capability, sync,
 * reservation and client-drop data kept in their own records.
 */
public interface GlsServerInstance
{
    Long getId();

    String getServerInstanceId();

    void setServerInstanceId(String serverInstanceId);

    String getEnterpriseId();

    void setEnterpriseId(String enterpriseId);

    String getTenantId();

    Timestamp getLastSyncTime();

    Timestamp getSyncStartTime();

    Timestamp getLastServerToServerSyncTime();

    Timestamp getLastOfflineSyncTime();

    Timestamp getLastSyncClientModTime();

    SharedConstants.PropTimeUnits getSyncTimeUnit();

    void setTenantId(String tenantId);

    void setSiteName(String siteName);

    Boolean getPendingDeletion();

    void setPendingDeletion(Boolean pendingDeletion);

    void setLastUpdateTime(Timestamp lastUpdateTime);

    Timestamp getLastUpdateTimeForHostId(HostId forHostId);

    void setLastUpdateHostid(GlsHostid hostid);

    boolean isSuspended();

    void setSuspended(boolean isSuspended);

    boolean isReady();

    void setReady(boolean ready);

    GlsIdentityData getIdentity();

    void setIdentity(GlsIdentityData identity);

    GlsConfigSet getConfigSet();

    void setConfigSet(GlsConfigSet configSet);

    Dictionary getDictionary();

    void setDictionary(Dictionary d);

    byte[] getHostUUID();

    void setHostUUID(byte[] uuid);

    FailOverRole getFailOverRole();

    void setFailOverRole(FailOverRole role);

    Timestamp getMaintenanceEndTime();

    void setMaintenanceEndTime(long maintenanceEndTime);

    long getMaintenanceEndTimeModified();

    void setMaintenanceEndTimeModified(long maintenanceEndTimeModified);

    long getLastReservationTime();

    void setLastReservationTime(long lastReservationTime);

    GlsServerInstanceCapabilityData getCapabilityData();

    GlsServerInstanceReservationData getReservationData();

    GlsServerInstanceSyncData getSyncData();

    GlsServerInstanceDropClientData getDropClientData();

    void join(GlsIdentityData identity);

    void join(GlsClient client);

    void join(GlsFeature feature);

    void join(GlsPartition p);

    SecretKey getTokenSecretKey();

    void setTokenSecretKey(SecretKey sk);

    Map<String, String> getServerInstanceUrlVariableMap();

    List<GlsUser> getUsers();

    void addUser(GlsUser user);

    void removeUser(GlsUser user);

    void save(DbService dbService);
}
