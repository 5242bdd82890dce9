package com.tellenix.glservice.entities;

import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsReservationUsage;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.lm.SharedConstants.PropTimeUnits;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.QueryHint;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.config.CacheIsolationType;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@Table(name = "gls_usage")
@Cache(isolation = CacheIsolationType.ISOLATED)
@NamedQueries ({
    @NamedQuery(name = "GlsUsageEntity.queryByClientAndKind", query = "select u from GlsUsageEntity u where u.client.id = ?1 and u.usageKind = ?2", hints = {
            @QueryHint(name = "eclipselink.batch", value = "u.fslice"),
            @QueryHint(name = "eclipselink.batch", value = "u.fslice.counts") }),
    @NamedQuery(name = "GlsUsageEntity.queryByClient"      , query = "select u from GlsUsageEntity u where u.client.id = ?1", hints = {
            @QueryHint(name = "eclipselink.batch", value = "u.fslice"),
            @QueryHint(name = "eclipselink.batch", value = "u.fslice.counts") })
})
public class GlsUsageEntity extends BaseEntity implements GlsUsage, PersistenceWeaved, PersistenceObject,
    PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

  private static final long serialVersionUID = 5836769217159923377L;

  @Enumerated @Column(name = "usage_kind") private UsageKind usageKind;

  @ManyToOne(targetEntity = GlsClientEntity.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "client") private GlsClient     client;

  @OneToOne(targetEntity = GlsFeatureEntity.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "feature") private GlsFeature   feature;

  @OneToOne(targetEntity = GlsFeatureSliceEntity.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "feature_slice", nullable = true) private GlsFeatureSlice fslice;

  @Column(name = "use_count") private long          useCount;

  @Column(name = "reserved_count") private long     reservedCount;

  @Column(name = "consumed_time") private long      consumedTime;

  @Column(name = "updated_time") private long       updatedTime;

  @Column(name = "expiration_time") private long    expirationTime;

  @Column(name = "secondary_used") private Long secondaryUsed;

  @Column(name = "tenant_id") private String        tenantId;

  @Transient private long   requestedExpirationTime;

  @Transient private long   requestedUsedCount;

    
  @OneToMany(targetEntity = GlsReservationUsageEntity.class,
  mappedBy = "usage", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
  private List<GlsReservationUsage> userReservedCounts = new ArrayList<GlsReservationUsage>();

  @Transient @XmlTransient protected WeavedAttributeValueHolderInterface _persistence_feature_vh;

  @Transient @XmlTransient protected WeavedAttributeValueHolderInterface _persistence_client_vh;

  @Transient @XmlTransient protected WeavedAttributeValueHolderInterface _persistence_fslice_vh;

  private static BaseEntity[] entityHolder;

  private static final String[] STRINGS;

  static {
    String[] decoded = new String[35];
    setSharedEntities(new BaseEntity[1]);
    int count = decodeBlob("", '\r', 31, decoded, 0);
    decodeBlob("", '\u0006', 17, decoded, count);
    STRINGS = decoded;
  }

  /** Decodes a blob of chunks; the first chunk's length is given, every further chunk is led by its length. */
  private static int decodeBlob(String blob, int firstLength, int blobKey, String[] target, int start) {
    int count = start;
    int chunkLength = firstLength;
    int pos = 0;
    if (blob.isEmpty()) return count;
    while (true) {
      char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ (blobKey ^ keyAt(k)));
      }
      target[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= blob.length()) return count;
      chunkLength = blob.charAt(pos);
      pos++;
    }
  }

  private static int keyAt(int index) {
    switch (index % 7) {
      case 0: return 93;
      case 1: return 52;
      case 2: return 114;
      case 3: return 100;
      case 4: return 52;
      case 5: return 18;
      default: return 39;
    }
  }

  // GETTERS AND SETTERS
  
  @Override
  public String getTenantId() {
    return _persistence_get_tenantId();
  }

  public void setTenantId(String tenantId) {
    _persistence_set_tenantId(tenantId);
  }

  @Override
  public UsageKind getUsageKind() {
    return _persistence_get_usageKind();
  }
  
  public void setUsageKind(UsageKind usageKind) {
    _persistence_set_usageKind(usageKind);
  }
  
  @Override
  public long getUseCount() {
    return _persistence_get_useCount();
  }

  public void setUseCount(long useCount) {
    _persistence_set_useCount(useCount);
  }

  @Override
  public long getReservedCount() {
    return _persistence_get_reservedCount();
  }

  public void setReservedCount(long reservedCount) {
    _persistence_set_reservedCount(reservedCount);
  }

  @Override
  public GlsClient getClient() {
    return _persistence_get_client();
  }

   @Override
  public void setClient(GlsClient client) {
    _persistence_set_client(client);
    setTenantId(client.getTenantId());
  }

  /** Returns the feature of the feature slice when a slice is set,
   *  else the feature object directly.
   */
  @Override
  public GlsFeature getFeature() {
    GlsFeatureSlice gfs = getFeatureSlice();
    return (gfs != null )?gfs.getFeature():_persistence_get_feature();
  }

  @Override 
  public void setFeature(GlsFeature feature) {
        
    String context = GlsFeatureSliceEntity.getContext();
    
    if (feature.isConcurrent()) {
      _persistence_set_usageKind(UsageKind.CONCURRENT_USAGE);
      if (context != null) _persistence_set_usageKind(UsageKind.METERED_USAGE);
    }
    else {
      _persistence_set_usageKind(UsageKind.METERED_USAGE);
    }

    _persistence_set_feature(feature);
  }

  @Override
  public Timestamp getConsumedTime() {
    return _persistence_get_consumedTime() == 0 ? null : new Timestamp(
        _persistence_get_consumedTime(), PropTimeUnits.MILLISECONDS);
  }

 public void setConsumedTime(long consumedTime) {
    _persistence_set_consumedTime(consumedTime);
  }
  
  public void setConsumedTime(Timestamp consumedTime) {
    _persistence_set_consumedTime(consumedTime.getMilliseconds());
  }

  public void setUpdatedTime(long updatedTime) {
    _persistence_set_updatedTime(updatedTime);
  }

  public void setUpdatedTime(Timestamp updatedTime) {
    _persistence_set_updatedTime(updatedTime.getMilliseconds());
  }

  @Override
  public Timestamp getUpdatedTime() {
    return _persistence_get_updatedTime() == 0 ? null : new Timestamp(
        _persistence_get_updatedTime(), PropTimeUnits.MILLISECONDS);
  }
  
  public void setExpirationTime(long expirationTime) {
    _persistence_set_expirationTime(expirationTime);
  }

  public void setExpirationTime(Timestamp expirationTime) {
    _persistence_set_expirationTime(expirationTime.getMilliseconds());
  }

  @Override
  public Timestamp getExpirationTime() {
    return _persistence_get_expirationTime() == 0 ? null : new Timestamp(
        _persistence_get_expirationTime(), PropTimeUnits.MILLISECONDS);
  }

  @Override
  public void setFeatureSlice(GlsFeatureSlice fslice) {
    _persistence_set_fslice(fslice);
  }
  
  public GlsFeatureSlice getFeatureSlice() {
    return _persistence_get_fslice();
  }

  @Transient 
  public String getPartitionName() {
    return _persistence_get_fslice() == null?STRINGS[8]:
      _persistence_get_fslice().getPartitionName();
  }		

  public Long getSecondaryUsed() {
    return _persistence_get_secondaryUsed() == null?0:_persistence_get_secondaryUsed();
  }
  
  public void setSecondaryUsed(Long secondaryUsed) {
    _persistence_set_secondaryUsed(secondaryUsed);
  }
  
  // --------------- GENERAL METHODS -----------------------
 
  @Override
  public String toString() {
    return new StringBuilder()
        .append(STRINGS[3])
        .append(super.toString()).append(STRINGS[15])
        .append(_persistence_get_usageKind()).append(STRINGS[29])
        .append(LogFormatter.formatClient(_persistence_get_client()))
        .append(STRINGS[4])
        .append(LogFormatter.format(_persistence_get_fslice()))
        .append(STRINGS[13])
        .append(_persistence_get_useCount())
        .append(STRINGS[1])
        .append(_persistence_get_reservedCount())
        .append(STRINGS[24])
        .append(joinReservedCounts())
        .append(STRINGS[9])
        .append(getConsumedTime())
        .append(STRINGS[28])
        .append(getUpdatedTime())
        .append(STRINGS[16])
        .append(getExpirationTime())
        .append("")
        .toString(); 
  }                                                                                        

  private Long getSliceOrFeatureId() {
    if (_persistence_get_fslice() != null) return _persistence_get_fslice().getId(); 
    if (_persistence_get_feature() != null) return -_persistence_get_feature().getId(); 
    return 0L;
  }

  private Long getClientId() {
    return _persistence_get_client() != null ? _persistence_get_client().getId():0L; 
  }
  
  @Override
  public int hashCode() {
     return Objects.hash(getSliceOrFeatureId(),getClientId());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (! (obj instanceof GlsUsageEntity)) return false;
    GlsUsageEntity other = (GlsUsageEntity)obj;
    return Objects.equals(getSliceOrFeatureId(),other.getSliceOrFeatureId())
        && Objects.equals(getClientId(),other.getClientId());
  }

  public void save(DbService db) {
    db.saveUsage(this);
  }	
  
  private String joinReservedCounts() {
    return (String) _persistence_get_userReservedCounts().stream().map(u -> u.toString()).collect(Collectors.joining(" "));
  }

  // --------------- REQUESTED VALUES -----------------------

  public Timestamp getRequestedExpirationTime() {
    return this.requestedExpirationTime == 0?null:new Timestamp(
        this.requestedExpirationTime, PropTimeUnits.MILLISECONDS);
  }

  public void setRequestedExpirationTime(Timestamp requestedExpirationTime) {
    this.requestedExpirationTime = requestedExpirationTime.getMilliseconds();
  }

  public long getRequestedUsedCount() {
    return this.requestedUsedCount;
  }

  public void setRequestedUsedCount(long requestedUsedCount) {
    this.requestedUsedCount = requestedUsedCount;
  }

  // --------------- WEAVING SUPPORT (lazy loading, fetch groups, change tracking) -----------------------

  @Override
  public Object _persistence_post_clone() {
    super._persistence_post_clone();
    if (_persistence_feature_vh != null) {
      _persistence_feature_vh = (WeavedAttributeValueHolderInterface) _persistence_feature_vh.clone();
    }
    if (_persistence_client_vh != null) {
      _persistence_client_vh = (WeavedAttributeValueHolderInterface) _persistence_client_vh.clone();
    }
    if (_persistence_fslice_vh != null) {
      _persistence_fslice_vh = (WeavedAttributeValueHolderInterface) _persistence_fslice_vh.clone();
    }
    _persistence_listener = null;
    _persistence_fetchGroup = null;
    _persistence_session = null;
    _persistence_primaryKey = null;
    return this;
  }

  @Override
  public Object _persistence_new(PersistenceObject object) {
    return new GlsUsageEntity();
  }

  // Attribute names are interned, so they are compared by reference.
  @Override
  public Object _persistence_get(String attribute) {
    if (attribute == STRINGS[25]) return reservedCount;
    if (attribute == STRINGS[22]) return updatedTime;
    if (attribute == STRINGS[12]) return consumedTime;
    if (attribute == STRINGS[26]) return feature;
    if (attribute == STRINGS[14]) return usageKind;
    if (attribute == STRINGS[2]) return expirationTime;
    if (attribute == STRINGS[5]) return tenantId;
    if (attribute == STRINGS[27]) return client;
    if (attribute == STRINGS[33]) return fslice;
    if (attribute == STRINGS[34]) return userReservedCounts;
    if (attribute == STRINGS[23]) return useCount;
    if (attribute == STRINGS[11]) return secondaryUsed;
    return super._persistence_get(attribute);
  }

  @Override
  public void _persistence_set(String attribute, Object value) {
    if (attribute == STRINGS[0]) {
      reservedCount = (Long) value;
      return;
    }
    if (attribute == STRINGS[18]) {
      updatedTime = (Long) value;
      return;
    }
    if (attribute == STRINGS[20]) {
      consumedTime = (Long) value;
      return;
    }
    if (attribute == STRINGS[17]) {
      feature = (GlsFeature) value;
      return;
    }
    if (attribute == STRINGS[6]) {
      usageKind = (UsageKind) value;
      return;
    }
    if (attribute == STRINGS[32]) {
      expirationTime = (Long) value;
      return;
    }
    if (attribute == STRINGS[30]) {
      tenantId = (String) value;
      return;
    }
    if (attribute == STRINGS[7]) {
      client = (GlsClient) value;
      return;
    }
    if (attribute == STRINGS[21]) {
      fslice = (GlsFeatureSlice) value;
      return;
    }
    if (attribute == STRINGS[10]) {
      userReservedCounts = (List) value;
      return;
    }
    if (attribute == STRINGS[19]) {
      useCount = (Long) value;
      return;
    }
    if (attribute == STRINGS[31]) {
      secondaryUsed = (Long) value;
      return;
    }
    super._persistence_set(attribute, value);
  }

  public long _persistence_get_reservedCount() {
    checkFetched(STRINGS[0]);
    return reservedCount;
  }

  public void _persistence_set_reservedCount(long reservedCount) {
    checkFetchedForSet(STRINGS[0]);
    propertyChange(STRINGS[0], new Long(this.reservedCount), new Long(reservedCount));
    this.reservedCount = reservedCount;
  }

  public long _persistence_get_updatedTime() {
    checkFetched(STRINGS[18]);
    return updatedTime;
  }

  public void _persistence_set_updatedTime(long updatedTime) {
    checkFetchedForSet(STRINGS[18]);
    propertyChange(STRINGS[18], new Long(this.updatedTime), new Long(updatedTime));
    this.updatedTime = updatedTime;
  }

  public long _persistence_get_consumedTime() {
    checkFetched(STRINGS[20]);
    return consumedTime;
  }

  public void _persistence_set_consumedTime(long consumedTime) {
    checkFetchedForSet(STRINGS[20]);
    propertyChange(STRINGS[20], new Long(this.consumedTime), new Long(consumedTime));
    this.consumedTime = consumedTime;
  }

  protected void initializeFeatureValueHolder() {
    if (_persistence_feature_vh == null) {
      _persistence_feature_vh = new ValueHolder(feature);
      _persistence_feature_vh.setIsNewlyWeavedValueHolder(true);
    }
  }

  public WeavedAttributeValueHolderInterface _persistence_get_feature_vh() {
    initializeFeatureValueHolder();
    if (_persistence_feature_vh.isCoordinatedWithProperty() || _persistence_feature_vh.isNewlyWeavedValueHolder()) {
      GlsFeature current = _persistence_get_feature();
      if (current != _persistence_feature_vh.getValue()) {
        _persistence_set_feature(current);
      }
    }
    return _persistence_feature_vh;
  }

  public void _persistence_set_feature_vh(WeavedAttributeValueHolderInterface holder) {
    String context = GlsFeatureSliceEntity.getContext();
    _persistence_feature_vh = holder;
    if (holder.isInstantiated()) {
      GlsFeature current = _persistence_get_feature();
      Object value = holder.getValue();
      if (current != value) {
        _persistence_set_feature((GlsFeature) value);
      }
      if (context == null) {
        return;
      }
    } else {
      this.feature = null;
    }
  }

  public GlsFeature _persistence_get_feature() {
    checkFetched(STRINGS[17]);
    initializeFeatureValueHolder();
    feature = (GlsFeature) _persistence_feature_vh.getValue();
    return feature;
  }

  public void _persistence_set_feature(GlsFeature feature) {
    checkFetchedForSet(STRINGS[17]);
    initializeFeatureValueHolder();
    this.feature = (GlsFeature) _persistence_feature_vh.getValue();
    propertyChange(STRINGS[17], this.feature, feature);
    this.feature = feature;
    _persistence_feature_vh.setValue(feature);
  }

  public UsageKind _persistence_get_usageKind() {
    checkFetched(STRINGS[6]);
    return usageKind;
  }

  public void _persistence_set_usageKind(UsageKind usageKind) {
    checkFetchedForSet(STRINGS[6]);
    propertyChange(STRINGS[6], this.usageKind, usageKind);
    this.usageKind = usageKind;
  }

  public long _persistence_get_expirationTime() {
    checkFetched(STRINGS[32]);
    return expirationTime;
  }

  public void _persistence_set_expirationTime(long expirationTime) {
    checkFetchedForSet(STRINGS[32]);
    propertyChange(STRINGS[32], new Long(this.expirationTime), new Long(expirationTime));
    this.expirationTime = expirationTime;
  }

  public String _persistence_get_tenantId() {
    checkFetched(STRINGS[30]);
    return tenantId;
  }

  public void _persistence_set_tenantId(String tenantId) {
    checkFetchedForSet(STRINGS[30]);
    propertyChange(STRINGS[30], this.tenantId, tenantId);
    this.tenantId = tenantId;
  }

  protected void initializeClientValueHolder() {
    if (_persistence_client_vh == null) {
      _persistence_client_vh = new ValueHolder(client);
      _persistence_client_vh.setIsNewlyWeavedValueHolder(true);
    }
  }

  public WeavedAttributeValueHolderInterface _persistence_get_client_vh() {
    initializeClientValueHolder();
    if (_persistence_client_vh.isCoordinatedWithProperty() || _persistence_client_vh.isNewlyWeavedValueHolder()) {
      GlsClient current = _persistence_get_client();
      if (current != _persistence_client_vh.getValue()) {
        _persistence_set_client(current);
      }
    }
    return _persistence_client_vh;
  }

  public void _persistence_set_client_vh(WeavedAttributeValueHolderInterface holder) {
    String context = GlsFeatureSliceEntity.getContext();
    _persistence_client_vh = holder;
    if (holder.isInstantiated()) {
      GlsClient current = _persistence_get_client();
      Object value = holder.getValue();
      if (current != value) {
        _persistence_set_client((GlsClient) value);
      }
      if (context == null) {
        return;
      }
    } else {
      this.client = null;
    }
  }

  public GlsClient _persistence_get_client() {
    checkFetched(STRINGS[7]);
    initializeClientValueHolder();
    client = (GlsClient) _persistence_client_vh.getValue();
    return client;
  }

  public void _persistence_set_client(GlsClient client) {
    checkFetchedForSet(STRINGS[7]);
    initializeClientValueHolder();
    this.client = (GlsClient) _persistence_client_vh.getValue();
    propertyChange(STRINGS[7], this.client, client);
    this.client = client;
    _persistence_client_vh.setValue(client);
  }

  protected void initializeFsliceValueHolder() {
    if (_persistence_fslice_vh == null) {
      _persistence_fslice_vh = new ValueHolder(fslice);
      _persistence_fslice_vh.setIsNewlyWeavedValueHolder(true);
    }
  }

  public WeavedAttributeValueHolderInterface _persistence_get_fslice_vh() {
    initializeFsliceValueHolder();
    if (_persistence_fslice_vh.isCoordinatedWithProperty() || _persistence_fslice_vh.isNewlyWeavedValueHolder()) {
      GlsFeatureSlice current = _persistence_get_fslice();
      if (current != _persistence_fslice_vh.getValue()) {
        _persistence_set_fslice(current);
      }
    }
    return _persistence_fslice_vh;
  }

  public void _persistence_set_fslice_vh(WeavedAttributeValueHolderInterface holder) {
    String context = GlsFeatureSliceEntity.getContext();
    _persistence_fslice_vh = holder;
    if (holder.isInstantiated()) {
      GlsFeatureSlice current = _persistence_get_fslice();
      Object value = holder.getValue();
      if (current != value) {
        _persistence_set_fslice((GlsFeatureSlice) value);
      }
      if (context == null) {
        return;
      }
    } else {
      fslice = null;
    }
  }

  public GlsFeatureSlice _persistence_get_fslice() {
    checkFetched(STRINGS[21]);
    initializeFsliceValueHolder();
    fslice = (GlsFeatureSlice) _persistence_fslice_vh.getValue();
    return fslice;
  }

  public void _persistence_set_fslice(GlsFeatureSlice fslice) {
    checkFetchedForSet(STRINGS[21]);
    initializeFsliceValueHolder();
    this.fslice = (GlsFeatureSlice) _persistence_fslice_vh.getValue();
    propertyChange(STRINGS[21], this.fslice, fslice);
    this.fslice = fslice;
    _persistence_fslice_vh.setValue(fslice);
  }

  public List _persistence_get_userReservedCounts() {
    checkFetched(STRINGS[10]);
    return userReservedCounts;
  }

  public void _persistence_set_userReservedCounts(List userReservedCounts) {
    checkFetchedForSet(STRINGS[10]);
    propertyChange(STRINGS[10], this.userReservedCounts, userReservedCounts);
    this.userReservedCounts = userReservedCounts;
  }

  public long _persistence_get_useCount() {
    checkFetched(STRINGS[19]);
    return useCount;
  }

  public void _persistence_set_useCount(long useCount) {
    checkFetchedForSet(STRINGS[19]);
    propertyChange(STRINGS[19], new Long(this.useCount), new Long(useCount));
    this.useCount = useCount;
  }

  public Long _persistence_get_secondaryUsed() {
    checkFetched(STRINGS[31]);
    return secondaryUsed;
  }

  public void _persistence_set_secondaryUsed(Long secondaryUsed) {
    checkFetchedForSet(STRINGS[31]);
    propertyChange(STRINGS[31], this.secondaryUsed, secondaryUsed);
    this.secondaryUsed = secondaryUsed;
  }

  public static void setSharedEntities(BaseEntity[] holder) {
    GlsUsageEntity.entityHolder = holder;
  }

  public static BaseEntity[] getSharedEntities() {
    return entityHolder;
  }

}
