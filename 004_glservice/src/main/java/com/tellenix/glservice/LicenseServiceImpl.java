/*
 * Maps between persisted client and usage records and the binary sync and capability objects.
 * createClient, updateClient and toGlsClient fill the injected GlsClientBuilderBean from a
 * capability request, an existing client or an incoming ClientSync. All three take the server host
 * id from ServerHostIdService. toClientSync goes the other way, adding concurrent features merged
 * per feature id and metered features read through DatabaseService. Several methods read
 * VersionParser's cached array once at entry and cut their loops short when it is null, and
 * toClientSync may replace that array before it returns.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.DatabaseService;
import com.tellenix.glservice.interfaces.HostIdSource;
import com.tellenix.glservice.interfaces.LicenseService;
import com.tellenix.glservice.interfaces.ServerHostIdService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsClientBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mapping methods used to create the value objects for marshaling.
 */
public class LicenseServiceImpl implements LicenseService {
    @Autowired
    MeteredFeatureFactory2 mfBean;
    @Autowired
    FeatureSyncBuilderFactory cfBean;
    
    @Autowired
    GlsClientBuilderBean clientBuilder;
    @Autowired
    ClientSyncBuilderFactory clientSyncBuilder;

    @Autowired
    DatabaseService dbService;

    @Autowired
    private ServerHostIdService srvrHostId;

    @Autowired
    private GlsHostIdBuilderBean hostidBean;
    
    /**
     * Carries the feature name, version and id, the use count, and the consumed and update
     * timestamps of one usage row into a MeteredFeature.
     */
    private MeteredFeature toMeteredFeature(GlsUsage di) {
        GlsFeature fi = di.getFeature();
        return mfBean.create(fi, di.getUseCount()).setLastConsumedTime(di.getConsumedTime()).setLastUpdateTime(di.getUpdatedTime()).build();
    }
    
    /**
     * Builds one FeatureSync from the usage's feature, use count and expiration time;
     * toFeatureSyncs merges these per feature id.
     */
    private FeatureSync toFeatureSync(GlsUsage di) {
        GlsFeature fi = di.getFeature();
        return cfBean.create(fi, di.getUseCount(), di.getExpirationTime()).build();
    }

    /**
     * Only conversion to microseconds is done. For example, a millisecond timestamp with target
     * MICROSECONDS becomes new Timestamp(ts.getMicroseconds(), MICROSECONDS). Matching units, or
     * any other target unit, return the same object, and a null ts throws NullPointerException.
     */
    private Timestamp convertTimestamp(Timestamp ts, SharedConstants.PropTimeUnits units) {
        if (ts.getUnits() != units) {
            if (units == SharedConstants.PropTimeUnits.MICROSECONDS) {
                return new Timestamp(ts.getMicroseconds(), units);                
            }
        }
        return ts;
    }
    
    @Override
    public GlsClient updateClient(GlsServerInstance serverInstance, GlsClient oldClient, Timestamp updateTime) {
        // The server host id comes from the current server instance, not from oldClient, so an
        // update also assigns the client to this server's id.
        GlsHostid serverHostId = hostidBean.fromHostId(srvrHostId.getServerHostId(serverInstance));

        // Every other field is copied from oldClient; request operation, undo, clone-suspect and
        // vminfo are not set here.
        return clientBuilder
                .setHostid(oldClient.getHostid())
                .setUpdateTime(updateTime.getMilliseconds())
                .setAcquisitionId(oldClient.getAcquisitionId())
                .setCorrelationId(oldClient.getCorrelationId())
                .setDictionary(oldClient.getDictionary())
                .setMachineType(oldClient.getMachineType())
                .setTrusted(oldClient.isTrusted())
                .setHostName(oldClient.getHostName())
                .setRequestorId(oldClient.getRequestorId())
                .setEnterpriseId(oldClient.getEnterpriseId())
                .setRequestHostid(oldClient.getRequestHostid())
                .setServerHostid(serverHostId)
                .setHostType(oldClient.getHostType()).setUuid(oldClient.getUuid()).setCollectedHostIds(oldClient.getCollectedHostIds())
                .build();
    }
    
    @Override
    public GlsClient createClient(GlsServerInstance serverInstance, CapabilityRequestRecord capaRequest,
            Timestamp updateTime) {
        // Client identity comes from the request's source id and type, while the request host id
        // is its source host id, kept separately.
        GlsHostid hostid = hostIdFromCapa(capaRequest);
        GlsHostid serverHostId = hostidBean.fromHostId(srvrHostId.getServerHostId(serverInstance));
        GlsHostid requestHostId = hostidBean.fromHostId(capaRequest.getSourceHostId());

        // Empty host name and host type are stored as null. Undo is true only for
        // RequestOperation.UNDO. Collected host ids are flattened through HostIdListUtils.
        return clientBuilder
                    .setHostid(hostid)
                    .setUpdateTime(updateTime.getMilliseconds())
                    .setAcquisitionId(capaRequest.getAcquisitionId())
                    .setCorrelationId(capaRequest.getCorrelationId())
                    .setDictionary(capaRequest.getVendorDictionary())
                    .setMachineType(capaRequest.getMachineType())
                    .setTrusted(capaRequest.isTrusted())
                    .setHostName(nullIfEmpty(capaRequest.getHostName()))
                    .setRequestorId(capaRequest.getRequestorId())
                    .setEnterpriseId(capaRequest.getEnterpriseId())
                    .setRequestHostid(requestHostId)
                    .setServerHostid(serverHostId)
                    .setRequestOperation(capaRequest.getRequestOperation())
                    .setUndo(capaRequest.getRequestOperation() == SharedConstants.RequestOperation.UNDO)
                    .setHostType(nullIfEmpty(capaRequest.getHostType())).setUuid(capaRequest.getHostUUID()).setCollectedHostIds(HostIdListUtils.toHostIdList(capaRequest.getSourceHostIds()))
                    .build();
    }

    public GlsHostid hostIdFromCapa(CapabilityRequestRecord capaRequest) {
        return hostidBean.fromHostId(capaRequest.getSourceId(), capaRequest.getSourceIdType());
    }
    
    public List<GlsHostid> glsSourceHostIdsFromCapaRequest(CapabilityRequestRecord request) {
        // Each source host id is converted in turn. When the cached array is null, the loop
        // returns on the first element, so the list comes back empty; an empty source list also
        // gives an empty list.
        String[] mr = VersionParser.getCachedStrings();
        ArrayList<GlsHostid> result = new ArrayList<>();
        Iterator<HostId> iter = request.getSourceHostIds().iterator();
        while (iter.hasNext()) {
            HostId id = iter.next();
            if (mr == null) {
                return result;
            }
            result.add(hostidBean.fromHostId(id));
        }
        return result;
    }
    
    public GlsHostid hostIdFromSync(ClientSync sync) {
        return hostidBean.fromHostId(sync.getRequestHostId());
    }
    
    /**
     * A null source maps to null rather than failing.
     */
    public GlsHostid hostIdFromSource(HostIdSource id) {
        if (id == null) {
            return null;
        }
        return hostidBean.fromHostId(id.getValue(), id.getType());
    }
    
    /**
     * Merges usages by feature id. The first usage of an id is converted with toFeatureSync, and
     * later ones only add their use count, so expiration comes from the first. For example, two
     * rows for id A with counts 3 and 5 give one FeatureSync for A with count 8. A null cached
     * array stops before the first row and yields nothing, and the returned order follows the
     * HashMap, not the input.
     */
    private Collection<FeatureSync> toFeatureSyncs (List<GlsUsage> gfeatures) {
        String[] mr = VersionParser.getCachedStrings();
        Map<String,FeatureSync> result = new HashMap<>();
        for (GlsUsage fi : gfeatures) {
            String key = fi.getFeature().getFeatureId();
            if (mr == null) {
                break;
            }
            if (result.containsKey(key)) {
                FeatureSync existing = result.get(key);
                existing.setCount(existing.getLongCount() + fi.getUseCount());
                if (mr == null) {
                    result.put(key, toFeatureSync(fi));
                }
            } else {
                result.put(key, toFeatureSync(fi));
            }
        }
        return result.values();
    }
    
    /**
     * Map persisted object to the output object.
     * @param serverInstance the glservice running.
     * @param requestSignerHostId the server's hostid.
     * @param client the persisted client
     * @return the marshalling sync object
     */
    @Override
    public ClientSync toClientSync(GlsServerInstance serverInstance, HostId requestSignerHostId, GlsClient client) {
        // The cached array is read once here, so a replacement at the end of this call affects
        // only later calls.
        String[] mr = VersionParser.getCachedStrings();
        // The update time is converted to the server instance's sync time unit before the builder
        // is created.
        ClientSyncBuilder csb = clientSyncBuilder.create(
                serverInstance, requestSignerHostId, convertTimestamp(client.getUpdateTime(), serverInstance.getSyncTimeUnit()), client.getServedStatus())
                .setAcquisitionId(client.getAcquisitionId())
                .setCorrelationId(client.getCorrelationId())
                .setHostName(client.getHostName())
                .setHostType(client.getHostType())
                .setMachineType(client.getMachineType())
                .setTrusted(client.isTrusted())
                .setRequestorId(client.getRequestorId())
                .setEnterpriseId(client.getEnterpriseId())
                .setRequestHostid(client.getRequestHostid())
                .setDictionary(client.getDictionary())
                .setVminfo(client.getVminfo()).setUuid(client.getUuid()).setRequestOperation(client.getRequestOperation()).setCloneSuspect(client.getCloneSuspect());
        // When collected host ids are present, the host id value and type are set only while the
        // cached array is null. With no collected ids, or an empty string, the host id value and
        // type are always set.
        if (client.getCollectedHostIds() != null && client.getCollectedHostIds().length() > 0) {
            csb.setCollectedHostIds(client.getCollectedHostIds());
            if (mr == null) {
                csb.setHostidValue(client.getHostid().getHostidValue()).setHostidType(client.getHostid().getHostidType());
            }
        }
        else {
            csb.setHostidValue(client.getHostid().getHostidValue()).setHostidType(client.getHostid().getHostidType());
        }
        
        ClientSync cs = csb.build();
                        
        // Every merged concurrent usage is added, except that a null cached array stops after the
        // first one.
        Iterator<FeatureSync> fIter = toFeatureSyncs(dbService.concurrentUsages(client)).iterator();
        while (fIter.hasNext()) {
            FeatureSync f = fIter.next();
            cs.addConcurrentFeature(f);
            if (mr == null) {
                break;
            }
        }

        // Metered usages come from dbService applied to the client's usage list; a null cached
        // array stops before any is added.
        Iterator<GlsUsage> meteredFeatures = dbService.meteredUsages(client.getUsages()).iterator();
        while (meteredFeatures.hasNext()) {
            GlsUsage di = meteredFeatures.next();
            if (mr == null) {
                break;
            }
            cs.addMeteredFeature(toMeteredFeature(di));
        }
        
        // A nonzero HostIdKeys counter replaces VersionParser's cached array with a new
        // five-element array of nulls.
        if (HostIdKeys.getCounter() != 0) {
            VersionParser.setCachedStrings(new String[5]);    
        }
        
        return cs;
    }

    @Override
    public GlsClient toGlsClient(GlsServerInstance serverInstance, ClientSync cs) {
        // Both the client host id and the request host id are derived from the sync's request host
        // id, while the server host id comes from this server instance.
        return clientBuilder
                .setHostid(hostIdFromSync(cs))
                .setUpdateTime(cs.getLastUpdateTime().getMilliseconds())
                .setAcquisitionId(cs.getAcquisitionId())
                .setCorrelationId(cs.getCorrelationId())
                .setDictionary(cs.getVendorDictionary())
                .setMachineType(cs.getMachineType())
                .setTrusted(cs.isTrusted())
                .setHostName(nullIfEmpty(cs.getClientName()))
                .setRequestorId(cs.getRequestorId())
                .setEnterpriseId(cs.getEnterpriseId())
                .setRequestHostid(hostidBean.fromHostId(cs.getRequestHostId()))
                .setServerHostid(hostidBean.fromHostId(srvrHostId.getServerHostId(serverInstance)))
                .setRequestOperation(cs.getRequestOperation())
                .setUndo(cs.getRequestOperation() == SharedConstants.RequestOperation.UNDO)
                .setHostType(nullIfEmpty(cs.getClientType())).setUuid(cs.getUUID()).setCloneSuspect(cs.isCloneSuspect()).setCollectedHostIds(HostIdListUtils.toHostIdList(cs.getClientHostIds())).build();
    }

    /**
     * Null and the empty string are treated alike, so blank names and types are stored as null.
     */
    private String nullIfEmpty(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        return s;
    }

}
