/*
 * Maps between persisted client and usage records and the binary sync and capability objects.
 * createGlsClient, copyClient and toClient fill the injected GlsClientBuilderBean from a
 * capability request, an existing client or an incoming ClientSync. All three take the server host
 * id from ServerInstanceHostId. convert goes the other way, adding concurrent features merged
 * per feature id and metered features read through DbService. Several methods read
 * VersionParser's cached array once at entry and cut their loops short when it is null, and
 * convert may replace that array before it returns.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.ClientSyncBuilder;
import com.tellenix.glservice.binarybuilders.ClientSyncBuilderBean;
import com.tellenix.glservice.binarybuilders.ConcurrentFeatureBuilderBean;
import com.tellenix.glservice.binarybuilders.MeteredFeatureBuilderBean;
import com.tellenix.glservice.interfaces.HostIdentifier;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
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
public class LicenseServiceImpl implements ClientConversionBean {
    @Autowired
    MeteredFeatureBuilderBean mfBean;
    @Autowired
    ConcurrentFeatureBuilderBean cfBean;
    
    @Autowired
    GlsClientBuilderBean clientBuilder;
    @Autowired
    ClientSyncBuilderBean clientSyncBuilder;

    @Autowired
    DbService dbService;

    @Autowired
    private ServerInstanceHostId srvrHostId;

    @Autowired
    private GlsHostIdBuilderBean hostidBean;
    
    /**
     * Carries the feature name, version and id, the use count, and the consumed and update
     * timestamps of one usage row into a MeteredFeature.
     */
    private MeteredFeature toMeteredFeature(GlsUsage di) {
        GlsFeature fi = di.getFeature();
        return mfBean.createBuilder(fi, di.getUseCount()).setLastConsumedTime(di.getConsumedTime()).setLastUpdateTime(di.getUpdatedTime()).build();
    }
    
    /**
     * Builds one FeatureSync from the usage's feature, use count and expiration time;
     * toFeatureSyncs merges these per feature id.
     */
    private FeatureSync toFeatureSync(GlsUsage di) {
        GlsFeature fi = di.getFeature();
        return cfBean.createBuilder(fi, di.getUseCount(), di.getExpirationTime()).buildFeatureSync();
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
    public GlsClient copyClient(GlsServerInstance serverInstance, GlsClient oldClient, Timestamp updateTime) {
        // The server host id comes from the current server instance, not from oldClient, so an
        // update also assigns the client to this server's id.
        GlsHostid serverHostId = hostidBean.fromHostId(srvrHostId.getHostId(serverInstance));

        // Every other field is copied from oldClient; request operation, undo, clone-suspect and
        // vminfo are not set here.
        return clientBuilder
                .createClientBuilder(oldClient.getHostid())
                .withUpdateTime(updateTime.getMilliseconds())
                .withAcquisitionId(oldClient.getAcquisitionId())
                .withCorrelationId(oldClient.getCorrelationId())
                .withDictionary(oldClient.getDictionary())
                .withMachineType(oldClient.getMachineType())
                .withTrusted(oldClient.isTrusted())
                .withHostName(oldClient.getHostName())
                .withRequestorId(oldClient.getRequestorId())
                .withEnterpriseId(oldClient.getEnterpriseId())
                .withRequestHostid(oldClient.getRequestHostid())
                .withServerHostid(serverHostId)
                .withHostType(oldClient.getHostType()).withUuid(oldClient.getUuid()).withCollectedHostIds(oldClient.getCollectedHostIds())
                .build();
    }
    
    @Override
    public GlsClient createGlsClient(GlsServerInstance serverInstance, CapabilityRequestRecord capaRequest,
            Timestamp updateTime) {
        // Client identity comes from the request's source id and type, while the request host id
        // is its source host id, kept separately.
        GlsHostid hostid = toGlsHostid(capaRequest);
        GlsHostid serverHostId = hostidBean.fromHostId(srvrHostId.getHostId(serverInstance));
        GlsHostid requestHostId = hostidBean.fromHostId(capaRequest.getSourceHostId());

        // Empty host name and host type are stored as null. Undo is true only for
        // RequestOperation.UNDO. Collected host ids are flattened through HostIdUrlCodec.
        return clientBuilder
                    .createClientBuilder(hostid)
                    .withUpdateTime(updateTime.getMilliseconds())
                    .withAcquisitionId(capaRequest.getAcquisitionId())
                    .withCorrelationId(capaRequest.getCorrelationId())
                    .withDictionary(capaRequest.getVendorDictionary())
                    .withMachineType(capaRequest.getMachineType())
                    .withTrusted(capaRequest.isTrusted())
                    .withHostName(nullIfEmpty(capaRequest.getHostName()))
                    .withRequestorId(capaRequest.getRequestorId())
                    .withEnterpriseId(capaRequest.getEnterpriseId())
                    .withRequestHostid(requestHostId)
                    .withServerHostid(serverHostId)
                    .withRequestOperation(capaRequest.getRequestOperation())
                    .withUndone(capaRequest.getRequestOperation() == SharedConstants.RequestOperation.UNDO)
                    .withHostType(nullIfEmpty(capaRequest.getHostType())).withUuid(capaRequest.getHostUUID()).withCollectedHostIds(HostIdUrlCodec.formatHostIds(capaRequest.getSourceHostIds()))
                    .build();
    }

    public GlsHostid toGlsHostid(CapabilityRequestRecord capaRequest) {
        return hostidBean.createHostId(capaRequest.getSourceId(), capaRequest.getSourceIdType());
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
    
    public GlsHostid glsHostIdFromClientSync(ClientSync sync) {
        return hostidBean.fromHostId(sync.getRequestHostId());
    }
    
    /**
     * A null source maps to null rather than failing.
     */
    public GlsHostid glsHostIdFromIdentifier(HostIdentifier id) {
        if (id == null) {
            return null;
        }
        return hostidBean.createHostId(id.getId(), id.getHostIdType());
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
    public ClientSync convert(GlsServerInstance serverInstance, HostId requestSignerHostId, GlsClient client) {
        // The cached array is read once here, so a replacement at the end of this call affects
        // only later calls.
        String[] mr = VersionParser.getCachedStrings();
        // The update time is converted to the server instance's sync time unit before the builder
        // is created.
        ClientSyncBuilder csb = clientSyncBuilder.createBuilder(
                serverInstance, requestSignerHostId, convertTimestamp(client.getUpdateTime(), serverInstance.getSyncTimeUnit()), client.getServedStatus())
                .withAcquisitionId(client.getAcquisitionId())
                .withCorrelationId(client.getCorrelationId())
                .withClientName(client.getHostName())
                .withClientType(client.getHostType())
                .withMachineType(client.getMachineType())
                .withTrusted(client.isTrusted())
                .withRequestorId(client.getRequestorId())
                .withEnterpriseId(client.getEnterpriseId())
                .withRequestHostId(client.getRequestHostid())
                .withVendorDictionary(client.getDictionary())
                .withVmInfo(client.getVminfo()).withUuid(client.getUuid()).withRequestOperation(client.getRequestOperation()).withCloneSuspect(client.getCloneSuspect());
        // When collected host ids are present, the host id value and type are set only while the
        // cached array is null. With no collected ids, or an empty string, the host id value and
        // type are always set.
        if (client.getCollectedHostIds() != null && client.getCollectedHostIds().length() > 0) {
            csb.withClientHostIds(client.getCollectedHostIds());
            if (mr == null) {
                csb.withClientId(client.getHostid().getHostidValue()).withClientIdType(client.getHostid().getHostidType());
            }
        }
        else {
            csb.withClientId(client.getHostid().getHostidValue()).withClientIdType(client.getHostid().getHostidType());
        }
        
        ClientSync cs = csb.build();
                        
        // Every merged concurrent usage is added, except that a null cached array stops after the
        // first one.
        Iterator<FeatureSync> fIter = toFeatureSyncs(dbService.findConcurrentUsages(client)).iterator();
        while (fIter.hasNext()) {
            FeatureSync f = fIter.next();
            cs.addConcurrentFeature(f);
            if (mr == null) {
                break;
            }
        }

        // Metered usages come from dbService applied to the client's usage list; a null cached
        // array stops before any is added.
        Iterator<GlsUsage> meteredFeatures = dbService.getOriginalUsages(client.getUsages()).iterator();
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
    public GlsClient toClient(GlsServerInstance serverInstance, ClientSync cs) {
        // Both the client host id and the request host id are derived from the sync's request host
        // id, while the server host id comes from this server instance.
        return clientBuilder
                .createClientBuilder(glsHostIdFromClientSync(cs))
                .withUpdateTime(cs.getLastUpdateTime().getMilliseconds())
                .withAcquisitionId(cs.getAcquisitionId())
                .withCorrelationId(cs.getCorrelationId())
                .withDictionary(cs.getVendorDictionary())
                .withMachineType(cs.getMachineType())
                .withTrusted(cs.isTrusted())
                .withHostName(nullIfEmpty(cs.getClientName()))
                .withRequestorId(cs.getRequestorId())
                .withEnterpriseId(cs.getEnterpriseId())
                .withRequestHostid(hostidBean.fromHostId(cs.getRequestHostId()))
                .withServerHostid(hostidBean.fromHostId(srvrHostId.getHostId(serverInstance)))
                .withRequestOperation(cs.getRequestOperation())
                .withUndone(cs.getRequestOperation() == SharedConstants.RequestOperation.UNDO)
                .withHostType(nullIfEmpty(cs.getClientType())).withUuid(cs.getUUID()).withCloneSuspect(cs.isCloneSuspect()).withCollectedHostIds(HostIdUrlCodec.formatHostIds(cs.getClientHostIds())).build();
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
