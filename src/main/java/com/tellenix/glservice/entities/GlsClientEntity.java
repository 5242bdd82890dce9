/*
 * Maps one client record to the gls_client table and links it to a server instance, its usage
 * rows, its denied requests and an optional request mapping. Setters normalise what they store:
 * long strings are truncated, host ids go through GlsHostIdImplementation.copyOf, the uuid is kept
 * as Base64 text, vminfo as serialized Dictionary bytes, and times as raw longs that getters wrap
 * in Timestamp or Date. The expires and concurrentReturned setters also push the new value into
 * the request mapping when one is attached, so both rows stay in step. toString builds its labels
 * from a static string table; decode fills it in on demand and caches each entry in decoded.
 * Equality and hashing use only update time, instance id and host id.
 */
package com.tellenix.glservice.entities;

import com.tellenix.glservice.DictionaryToStrConverter;
import com.tellenix.glservice.LogHelpers;
import com.tellenix.glservice.entities.TruncateField;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsDeniedRequest;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.types.GlsHostIdImplementation;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Timestamp;

import javax.persistence.AttributeOverride;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

/**
 * The named entity graph lets a query load rMapping eagerly even though the mapping is declared
 * LAZY, so callers that read the mapping outside a session should fetch through this graph.
 */
@Entity
@Table(name = "gls_client")
@NamedEntityGraph(name = "client.rmapping.graph", attributeNodes = @NamedAttributeNode("rMapping"))
public class GlsClientEntity extends BaseEntity implements GlsClient {
    private static final long serialVersionUID = 626160204979029472L;

    /**
     * A client row must have an instance, because the join column is not nullable; setInstance
     * also copies the instance's tenant ID, so assign the instance through that setter rather than
     * directly.
     */
    @ManyToOne(targetEntity = GlsServerInstanceEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "instance", nullable = false)
    private GlsServerInstance instance;
    
    /**
     * This side is the inverse of GlsUsage.client, so each usage must point back to this client
     * before the row is written; addUsage and setUsages do that. With cascade ALL and
     * orphanRemoval, a usage removed from this list is deleted on flush, and the list loads newest
     * id first.
     */
    @OneToMany(targetEntity = GlsUsageEntity.class, mappedBy = "client", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id DESC")
    private List<GlsUsage> usages = new ArrayList<>();

    /**
     * These Boolean wrappers can hold null as well as true and false, so callers must handle all
     * three values; unboxing a null throws NullPointerException.
     */
    @Column(name = "undone")
    private Boolean undone;

    @Column(name = "concurrent_returned")
    private Boolean concurrentReturned;

    @Column(name = "do_not_delete")
    private Boolean doNotDelete;

    /**
     * The host id is embedded under its default column names, and the two later embedded host ids
     * override both names so the three sets of columns do not collide.
     */
    @Embedded
    private GlsHostIdImplementation hostid;

    /**
     * Stored in milliseconds; getUpdateTime wraps it in a millisecond Timestamp, and equals and
     * hashCode depend on it.
     */
    @Column(name = "mod_time")
    private long updateTime;

    @Column(name = "reservation_update_time")
    private long reservationUpdateTime;

    /**
     * Milliseconds since the epoch; setExpires(null) stores 0, and getExpires then returns the
     * epoch Date rather than null.
     */
    @Column(name = "expires")
    private long expires;

    @Enumerated
    @Column(name = "served_status")
    private SharedConstants.PropServedStatus servedStatus;

    @Column(name = "device_name")
    private String hostName;

    @Column(name = "device_type")
    private String hostType;

    @Enumerated
    @Column(name = "machine")
    private SharedConstants.MachineType machineType;

    /**
     * A primitive, so a new client starts untrusted (false) and the column never reads back as
     * null.
     */
    @Column(name = "trusted")
    private boolean trusted;

    /**
     * Holds the Base64 text of the uuid bytes; getUuid decodes it back and getUuidString returns
     * the text as stored.
     */
    @Column(name = "uuid")
    private String uuid;

    /**
     * DictionaryToStrConverter turns the Dictionary to and from the string held in the column.
     */
    @Column(name = "dictionary")
    @Convert(converter = DictionaryToStrConverter.class)
    private Dictionary dictionary;

    /**
     * The serialized form of a Dictionary, produced by Dictionary.toByte in setVminfo and parsed
     * again on every getVminfo call.
     */
    @Lob
    @Basic
    @Column(name = "vminfo", length = 8192)
    private byte[] vminfo;

    @Column(name = "requestor_id")
    private String requestorId;

    @Column(name = "acquisition_id")
    private String acquisitionId;

    @Column(name = "correlation_id")
    private String correlationId;

    @Column(name = "enterprise_id")
    private String enterpriseId;

    @Column(name = "collected_host_ids")
    private String collectedHostIds;

    @Enumerated
    @Column(name = "operation")
    private SharedConstants.RequestOperation requestOperation;

    /**
     * These overrides rename the embedded hostidType and hostidValue columns to request_* so they
     * do not clash with the plain hostid columns.
     */
    @AttributeOverride(name = "hostidType", column = @Column(name = "request_hostidtype"))
    @AttributeOverride(name = "hostidValue", column = @Column(name = "request_hostidvalue"))
    @Embedded
    private GlsHostIdImplementation requestHostid;

    @AttributeOverride(name = "hostidType", column = @Column(name = "server_hostidtype"))
    @AttributeOverride(name = "hostidValue", column = @Column(name = "server_hostidvalue"))
    @Embedded
    private GlsHostIdImplementation serverHostid;

    /**
     * Unlike updateTime and reservationUpdateTime, this value is read back as seconds, so callers
     * must pass seconds to its setter.
     */
    @Column(name = "last_capability_response_time")
    private long lastCapabilityResponseTime;

    @Column(name = "clone_suspect")
    private Boolean cloneSuspect;

    /**
     * The foreign key sits on the mapping's lastClient side, so this field only mirrors it. REMOVE
     * in the cascade means deleting the client also deletes its mapping, and PERSIST and MERGE
     * carry a new or detached mapping along with the client.
     */
    @OneToOne(mappedBy = "lastClient", fetch = FetchType.LAZY, cascade = {CascadeType.REMOVE, CascadeType.PERSIST, CascadeType.MERGE})
    private GlsRequestMappingEntity rMapping;

    @Column(name = "tenant_id")
    private String      tenantId;
    
    @Column(name = "incremental_request")
    private boolean incrementalRequest;
    
    /**
     * There is no cascade here, but orphanRemoval deletes a denied request dropped from the list.
     * The list starts as null, unlike usages, until a setter runs or the provider loads it.
     */
    @OneToMany(targetEntity = GlsDeniedRequestEntity.class, mappedBy = "client", fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy("id DESC")
    private List<GlsDeniedRequest> deniedRequests;

    // Encrypted string table and the cache of its decoded entries.
    private static final String[] encrypted;
    /**
     * Runs in parallel with encrypted at the same size of 90; an entry stays null until decode
     * first asks for it.
     */
    private static final String[] decoded;

    static {
        // Holds at most 90 entries; count is the next free slot.
        String[] strings = new String[90];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 15;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk,
        // and on the first character after the length marker for each later chunk.
        int position = -1;
        int key = 73;
        boolean lastBlock = false;
        // Each chunk is preceded by its length, except the first one of a block.
        while (dataLength > 0) {
            position++;
            // Example with chunkLength 15: the first pass reads characters 0 to 14, then position
            // becomes 15, where the next chunk's length character sits.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Each character is XORed with the block key and a mask picked by its place in the
                // chunk modulo 7, so characters 0 and 7 share chunkMask(0) and character 9 uses
                // chunkMask(2).
                chars[index] = (char) (chars[index] ^ (key ^ chunkMask(index % 7)));
            }
            // Interning means equal table entries share one String instance.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                // The character at this position is read as a number and gives the next chunk's
                // length; the continue then skips past it through the increment.
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first block runs out, the loop restarts on a second block with its own
            // chunk length of 8 and key of 44; lastBlock makes the end of that block stop the
            // loop.
            data = "";
            dataLength = data.length();
            chunkLength = 8;
            position = -1;
            key = 44;
            lastBlock = true;
        }
        encrypted = strings;
        // The cache is sized like the table so that an index valid for one is valid for the other.
        decoded = new String[90];
    }

    /**
     * Gets the tenant ID.
     *
     * @return The tenant ID.
     */
    @Override
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Sets the tenant ID.
     *
     * @param tenantId The tenant ID to set.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public GlsServerInstance getInstance() {
        return instance;
    }

    /**
     * Sets the server instance and takes over its tenant ID.
     *
     * @param instance The server instance to set.
     */
    public void setInstance(GlsServerInstance instance) {
        // The new instance's tenant ID replaces this client's; a null instance fails here with
        // NullPointerException instead of clearing the link.
        this.instance = instance;
        this.setTenantId(instance.getTenantId());
    }

    public Boolean getUndone() {
        return undone;
    }

    public void setUndone(Boolean undone) {
        this.undone = undone;
    }

    @Override
    public Boolean getConcurrentReturned() {
        return concurrentReturned;
    }

    public void setConcurrentReturned(Boolean concurrentReturned) {
        this.concurrentReturned = concurrentReturned;
        // When a mapping is attached, it gets the same flag, so the client and its mapping report
        // the same concurrent-return state.
        if (rMapping != null) {
            rMapping.setConcurrentReturned(concurrentReturned);
        }
    }

    public Boolean getDoNotDelete() {
        return doNotDelete;
    }

    public void setDoNotDelete(Boolean doNotDelete) {
        this.doNotDelete = doNotDelete;
    }

    @Override
    public GlsHostid getHostid() {
        return this.hostid;
    }

    public void setHostid(GlsHostid host) {
        // The embedded field needs the concrete GlsHostIdImplementation type, so any GlsHostid
        // implementation passed in goes through copyOf; requestHostid and serverHostid are handled
        // the same way.
        this.hostid = GlsHostIdImplementation.copyOf(host);
    }

    @Override
    public Timestamp getUpdateTime() {
        // Each call builds a new Timestamp from the stored milliseconds.
        return new Timestamp(updateTime, SharedConstants.PropTimeUnits.MILLISECONDS);
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public Timestamp getReservationUpdateTime() {
        return new Timestamp(reservationUpdateTime, SharedConstants.PropTimeUnits.MILLISECONDS);
    }

    public void setReservationUpdateTime(long reservationUpdateTime) {
        this.reservationUpdateTime = reservationUpdateTime;
    }

    @Override
    public Date getExpires() {
        return new Date(expires);
    }

    public void setExpires(Date expires) {
        // Null is stored as 0, but the mapping is still handed the original argument, which may be
        // null, not the 0.
        if (expires == null) {
            this.expires = 0;
        } else {
            this.expires = expires.getTime();
        }
        if (rMapping != null) {
            rMapping.setExpires(expires);
        }
    }

    /**
     * Same as the Date overload, but the raw long goes to both this field and the mapping.
     */
    public void setExpires(long timestamp) {
        this.expires = timestamp;
        if (rMapping != null) {
            rMapping.setExpires(timestamp);
        }
    }

    @Override
    public SharedConstants.PropServedStatus getServedStatus() {
        return servedStatus;
    }

    public void setServedStatus(SharedConstants.PropServedStatus servedStatus) {
        this.servedStatus = servedStatus;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        // Values longer than 255 characters are truncated, which matches the JPA default column
        // length of 255 for a String without an explicit length.
        this.hostName = TruncateField.truncate(hostName, 255);
    }

    public String getHostType() {
        return hostType;
    }

    public void setHostType(String hostType) {
        // Cut to 64 characters; correlationId uses the same limit, and requestorId and
        // acquisitionId use 255.
        this.hostType = TruncateField.truncate(hostType, 64);
    }

    public SharedConstants.MachineType getMachineType() {
        return machineType;
    }

    public void setMachineType(SharedConstants.MachineType machineType) {
        this.machineType = machineType;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public byte[] getUuid() {
        // Decodes the stored Base64 text on each call; a null field gives null.
        return uuid != null ? Base64.decodeBase64(uuid) : null;
    }

    public String getUuidString() {
        return uuid;
    }
    
    public void setUuid(byte[] uuid) {
        this.uuid = uuid != null ? Base64.encodeBase64String(uuid) : null;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(Dictionary d) {
        this.dictionary = d;
    }

    public Dictionary getVminfo() {
        // The stored bytes are parsed again on each call, so changing the returned Dictionary does
        // not change what is stored until it is passed back to setVminfo.
        return vminfo != null ? Dictionary.fromByte(vminfo) : null;
    }

    public void setVminfo(Dictionary vminfo) {
        this.vminfo = vminfo != null ? Dictionary.toByte(vminfo) : null;
    }

    public String getRequestorId() {
        return this.requestorId;
    }

    public void setRequestorId(String requestorId) {
        this.requestorId = TruncateField.truncate(requestorId, 255);
    }

    public String getAcquisitionId() {
        return this.acquisitionId;
    }

    public void setAcquisitionId(String acquisitionId) {
        this.acquisitionId = TruncateField.truncate(acquisitionId, 255);
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = TruncateField.truncate(correlationId, 64);
    }

    public String getEnterpriseId() {
        return this.enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public GlsHostid getRequestHostid() {
        return this.requestHostid;
    }

    public void setRequestHostid(GlsHostid requestHostid) {
        this.requestHostid = GlsHostIdImplementation.copyOf(requestHostid);
    }

    public GlsHostid getServerHostid() {
        return this.serverHostid;
    }

    public void setServerHostid(GlsHostid serverHostid) {
        this.serverHostid = GlsHostIdImplementation.copyOf(serverHostid);
    }

    public String getCollectedHostIds() {
        return this.collectedHostIds;
    }

    public void setCollectedHostIds(String collectedHostIds) {
        this.collectedHostIds = collectedHostIds;
    }

    public SharedConstants.RequestOperation getRequestOperation() {
        return requestOperation;
    }

    public void setRequestOperation(SharedConstants.RequestOperation operation) {
        this.requestOperation = operation;
    }

    public Timestamp getLastCapabilityResponseTime() {
        // Wrapped as SECONDS, unlike the millisecond getters above.
        return new Timestamp(lastCapabilityResponseTime, SharedConstants.PropTimeUnits.SECONDS);
    }

    public void setLastCapabilityResponseTime(long lastCapabilityResponseTime) {
        this.lastCapabilityResponseTime = lastCapabilityResponseTime;
    }

    public Boolean getCloneSuspect() {
        return cloneSuspect;
    }

    public void setCloneSuspect(Boolean cloneSuspect) {
        this.cloneSuspect = cloneSuspect;
    }

    public List<GlsDeniedRequest> getDeniedRequests() {
        return deniedRequests;
    }

    public void setDeniedRequests(List<GlsDeniedRequest> deniedRequests) {
        this.deniedRequests = deniedRequests;
    }

    @Override
    public void join(GlsUsage theUsage) {
        // Only the usage's back-reference is set; the usage is not added to usages, so it reaches
        // the database only through its own save or once added with addUsage.
        theUsage.setClient(this);
    }

    public GlsRequestMapping      getRequestMapping() {
        return rMapping;                                                                                                                                   
    }

    @Override
    public void                   setRequestMapping(GlsRequestMapping t) {

        // Only GlsRequestMappingEntity is accepted; any other GlsRequestMapping implementation
        // throws ClassCastException, while null detaches the mapping.
        rMapping = (GlsRequestMappingEntity)t;                                                                                                             
    }
    
    @Override
    public String           toString() {

        // Each label comes from decode, where the first argument picks the table entry and the
        // second seeds its keys; for example, -24980 gives entry 51. Usages and the dictionary are
        // formatted by LogHelpers, and rMapping is included through its own toString.
        return decode(-24980, 11563)                   + getId()
                    + decode(-25082, 16824)             + LogHelpers.logUsageFeatureView(usages)
                    + decode(-25010, -2021)             + undone
                    + decode(-25064, -20965)            + concurrentReturned
                    + decode(-25012, 25285)             + doNotDelete
                    + decode(-24996, 27046)             + hostid
                    + decode(-24972, 4341)              + updateTime
                    + decode(-25002, -18024)            + reservationUpdateTime
                    + decode(-24989, 23643)             + expires
                    + decode(-24993, 18140)             + servedStatus
                    + decode(-24966, -2777)             + hostName
                    + decode(-24998, 838)               + hostType
                    + decode(-25009, 11617)             + machineType
                    + decode(-24983, -12390)            + trusted
                    + decode(-25070, 9610)              + uuid
                    + decode(-25071, -2435)             + LogHelpers.toString(dictionary)
                    + decode(-25057, 17721)             + requestorId
                    + decode(-24964, 8260)              + acquisitionId
                    + decode(-25016, 13857)             + correlationId
                    + decode(-24962, -24508)            + enterpriseId
                    + decode(-24984, -31054)            + collectedHostIds
                    + decode(-25076, 3991)              + requestOperation
                    + decode(-25001, 10106)             + requestHostid
                    + decode(-25013, -19410)            + serverHostid
                    + decode(-25018, 2466)              + lastCapabilityResponseTime
                    + decode(-25024, -32687)            + cloneSuspect + decode(-24968, -22356) + rMapping +
                    decode(-24994, -17161)              + isMarkedAsDeleted();
    }

    public List<GlsUsage> getUsages() {
        return usages;
    }

    public void setUsages(List<GlsUsage> usages) {
        // Copying first matters when the caller passes getUsages() back in, because clear would
        // otherwise empty the list being iterated and nothing would be added back.
        usages = new ArrayList<>(usages); // the given list may be this one
        // The existing managed list is cleared and refilled rather than replaced; with
        // orphanRemoval, usages absent from the new list are deleted on flush.
        this.usages.clear();
        for (GlsUsage usage : usages) {
            // Each usage needs this back-reference, because the usage side owns the client column.
            usage.setClient(this);
        }
        this.usages.addAll(usages);
    }

    private Long instanceId() {
        // A client without an instance counts as instance 0 for equals and hashCode, instead of
        // failing.
        return instance != null ? instance.getId().longValue() : Long.valueOf(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GlsClientEntity)) return false;
        GlsClientEntity that = (GlsClientEntity) o;
        // Two clients are equal when update time, instance id and host id all match, whatever the
        // other fields hold. Since updateTime is mutable, a client kept in a hash-based collection
        // must not have it or the host id changed while it is stored there.
        return Objects.equals(getUpdateTime(), that.getUpdateTime()) &&
                Objects.equals(instanceId(), that.instanceId()) &&
                Objects.equals(getHostid(), that.getHostid());
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal clients always hash alike.
        return Objects.hash(instanceId(), getHostid(), getUpdateTime());
    }

    @Override
    public void save(DbService service) {
        // Saving and deleting are handed to the DbService, so the entity itself runs no database
        // code.
        service.persistClient((GlsClient) this);
    }

    @Override
    public void delete(DbService service) {
        service.deleteClient(this);
    }

    public void addUsage(GlsUsage usage) {
        // The cast comes first, so a usage that is not a GlsUsageEntity throws ClassCastException
        // before its client is set or the list is touched.
        GlsUsageEntity entity = (GlsUsageEntity) usage;
        usage.setClient(this);
        usages.add(entity);
    }

    public boolean isIncrementalRequest() {
        return incrementalRequest;
    }

    public void setIncrementalRequest(boolean incrementalRequest) {
        this.incrementalRequest = incrementalRequest;
    }

    // Mask applied to a character of the encrypted table, by its position in the chunk.
    private static int chunkMask(int slot) {
        // The slot is a character's place in the chunk modulo 7, so it runs from 0 to 6, and the
        // default branch is slot 6.
        switch (slot) {
            case 0: return 16;
            case 1: return 118;
            case 2: return 64;
            case 3: return 10;
            case 4: return 83;
            case 5: return 76;
            default: return 43;
        }
    }

    // Decodes the table entry selected by id, using the seed for the two alternating keys, and caches it.
    private static String decode(int id, int seed) {
        // Only the low 16 bits count after the XOR. Example: -24980 has low bits 0x9E6C, and
        // 0x9E6C ^ 0x9E5F is 0x33, which is entry 51; -25082 gives 0x9E06 ^ 0x9E5F, which is 89,
        // the last entry.
        int index = (id ^ 0xffff9e5f) & 0xffff;
        if (decoded[index] == null) {
            char[] chars = encrypted[index].toCharArray();
            // Masking with 0xff passes only the low byte of the first character, so decodeOffset
            // always sees a value from 0 to 255.
            int offset = decodeOffset(chars[0] & 0xff);
            // The even key is the seed's low byte minus the offset, wrapped back into 0 to 255.
            // Example: seed 11563 is 0x2D2B, so its low byte is 43, and its high byte of 45 feeds
            // the odd key.
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // Masking with 0xffff before the shift means a negative seed gives its high byte from
            // the two's complement form; for example, -2021 becomes 63515, and 63515 >>> 8 is 248.
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenKey);
                    // After each even character, the key is rotated right by 3 within the byte and
                    // XORed with the decoded character, so every key depends on all earlier
                    // characters of its parity and the entry can only be decoded from start to
                    // end. Example: a key of 1 rotates to 32 before the XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
                }
            }
            // Once cached, later calls for this index skip the loop and return the same interned
            // String.
            decoded[index] = new String(chars).intern();
        }
        return decoded[index];
    }

    // Offset subtracted from the seed, chosen by the first character of the entry.
    private static int decodeOffset(int first) {
        // The table maps each value from 0 to 254 to its own case; decode masks its input to 0 to
        // 255, so the default branch is reached only for 255.
        switch (first) {
            case 0: return 232;
            case 1: return 237;
            case 2: return 33;
            case 3: return 246;
            case 4: return 255;
            case 5: return 124;
            case 6: return 170;
            case 7: return 82;
            case 8: return 68;
            case 9: return 112;
            case 10: return 208;
            case 11: return 168;
            case 12: return 61;
            case 13: return 34;
            case 14: return 251;
            case 15: return 215;
            case 16: return 132;
            case 17: return 100;
            case 18: return 71;
            case 19: return 151;
            case 20: return 250;
            case 21: return 167;
            case 22: return 137;
            case 23: return 103;
            case 24: return 209;
            case 25: return 139;
            case 26: return 216;
            case 27: return 42;
            case 28: return 247;
            case 29: return 89;
            case 30: return 241;
            case 31: return 25;
            case 32: return 174;
            case 33: return 79;
            case 34: return 152;
            case 35: return 181;
            case 36: return 90;
            case 37: return 30;
            case 38: return 184;
            case 39: return 228;
            case 40: return 40;
            case 41: return 150;
            case 42: return 189;
            case 43: return 48;
            case 44: return 239;
            case 45: return 166;
            case 46: return 4;
            case 47: return 183;
            case 48: return 49;
            case 49: return 202;
            case 50: return 37;
            case 51: return 122;
            case 52: return 180;
            case 53: return 123;
            case 54: return 186;
            case 55: return 225;
            case 56: return 38;
            case 57: return 55;
            case 58: return 29;
            case 59: return 56;
            case 60: return 118;
            case 61: return 91;
            case 62: return 66;
            case 63: return 6;
            case 64: return 221;
            case 65: return 192;
            case 66: return 171;
            case 67: return 107;
            case 68: return 87;
            case 69: return 201;
            case 70: return 141;
            case 71: return 135;
            case 72: return 140;
            case 73: return 8;
            case 74: return 19;
            case 75: return 207;
            case 76: return 11;
            case 77: return 188;
            case 78: return 28;
            case 79: return 245;
            case 80: return 198;
            case 81: return 62;
            case 82: return 204;
            case 83: return 47;
            case 84: return 145;
            case 85: return 234;
            case 86: return 195;
            case 87: return 179;
            case 88: return 226;
            case 89: return 104;
            case 90: return 76;
            case 91: return 252;
            case 92: return 218;
            case 93: return 164;
            case 94: return 128;
            case 95: return 211;
            case 96: return 253;
            case 97: return 98;
            case 98: return 154;
            case 99: return 236;
            case 100: return 86;
            case 101: return 143;
            case 102: return 142;
            case 103: return 136;
            case 104: return 88;
            case 105: return 12;
            case 106: return 84;
            case 107: return 35;
            case 108: return 20;
            case 109: return 130;
            case 110: return 5;
            case 111: return 63;
            case 112: return 191;
            case 113: return 190;
            case 114: return 1;
            case 115: return 148;
            case 116: return 147;
            case 117: return 156;
            case 118: return 133;
            case 119: return 39;
            case 120: return 194;
            case 121: return 50;
            case 122: return 119;
            case 123: return 75;
            case 124: return 10;
            case 125: return 117;
            case 126: return 178;
            case 127: return 159;
            case 128: return 206;
            case 129: return 176;
            case 130: return 134;
            case 131: return 115;
            case 132: return 254;
            case 133: return 93;
            case 134: return 223;
            case 135: return 44;
            case 136: return 99;
            case 137: return 187;
            case 138: return 205;
            case 139: return 108;
            case 140: return 96;
            case 141: return 59;
            case 142: return 46;
            case 143: return 31;
            case 144: return 45;
            case 145: return 169;
            case 146: return 15;
            case 147: return 26;
            case 148: return 36;
            case 149: return 157;
            case 150: return 161;
            case 151: return 231;
            case 152: return 248;
            case 153: return 131;
            case 154: return 43;
            case 155: return 126;
            case 156: return 214;
            case 157: return 233;
            case 158: return 185;
            case 159: return 175;
            case 160: return 129;
            case 161: return 165;
            case 162: return 23;
            case 163: return 9;
            case 164: return 54;
            case 165: return 14;
            case 166: return 73;
            case 167: return 182;
            case 168: return 74;
            case 169: return 105;
            case 170: return 111;
            case 171: return 224;
            case 172: return 197;
            case 173: return 27;
            case 174: return 146;
            case 175: return 80;
            case 176: return 235;
            case 177: return 22;
            case 178: return 51;
            case 179: return 85;
            case 180: return 83;
            case 181: return 160;
            case 182: return 13;
            case 183: return 60;
            case 184: return 125;
            case 185: return 149;
            case 186: return 32;
            case 187: return 102;
            case 188: return 101;
            case 189: return 227;
            case 190: return 172;
            case 191: return 16;
            case 192: return 200;
            case 193: return 203;
            case 194: return 212;
            case 195: return 114;
            case 196: return 64;
            case 197: return 57;
            case 198: return 222;
            case 199: return 110;
            case 200: return 70;
            case 201: return 121;
            case 202: return 24;
            case 203: return 0;
            case 204: return 116;
            case 205: return 238;
            case 206: return 78;
            case 207: return 65;
            case 208: return 213;
            case 209: return 219;
            case 210: return 217;
            case 211: return 18;
            case 212: return 97;
            case 213: return 94;
            case 214: return 193;
            case 215: return 199;
            case 216: return 41;
            case 217: return 52;
            case 218: return 144;
            case 219: return 230;
            case 220: return 7;
            case 221: return 17;
            case 222: return 155;
            case 223: return 210;
            case 224: return 2;
            case 225: return 3;
            case 226: return 92;
            case 227: return 153;
            case 228: return 158;
            case 229: return 113;
            case 230: return 177;
            case 231: return 244;
            case 232: return 220;
            case 233: return 240;
            case 234: return 67;
            case 235: return 163;
            case 236: return 21;
            case 237: return 109;
            case 238: return 249;
            case 239: return 77;
            case 240: return 106;
            case 241: return 69;
            case 242: return 53;
            case 243: return 242;
            case 244: return 58;
            case 245: return 120;
            case 246: return 138;
            case 247: return 127;
            case 248: return 243;
            case 249: return 173;
            case 250: return 229;
            case 251: return 196;
            case 252: return 162;
            case 253: return 95;
            case 254: return 72;
            default: return 81;
        }
    }

}
