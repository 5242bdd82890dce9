package com.tellenix.glservice.entities;

import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSliceCount;

import java.util.StringJoiner;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Cache;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.springframework.util.Assert;

@Entity
@Table(name = "gls_slice_count")
@Cache
public class GlsFeatureSliceCountEntity extends BaseEntity implements GlsFeatureSliceCount, PersistenceWeaved,
    PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

  public GlsFeatureSliceCountEntity(GlsFeatureSliceEntity sliceId, long usedCount,
                                    long usedCountLimit) {
    setFeatureSlice(sliceId);
    setUsedCount(usedCount);
    setUsedCountLimit(usedCountLimit);
    setTenantID(sliceId.getTenantId());
  }

  public GlsFeatureSliceCountEntity(GlsFeatureSliceCountEntity src) {
    setFeatureSlice(src.getFeatureSlice());
    setUsedCount(src.usedCount);
    setUsedCountLimit(src.usedCountLimit);
    setTenantID(src.tenantId);
  }

  protected GlsFeatureSliceCountEntity() {
  }

  public GlsFeatureSlice getFeatureSlice() {
    return null;
  }

  void setFeatureSlice(GlsFeatureSlice sliceId) {
    _persistence_set_sliceId((GlsFeatureSliceEntity) sliceId);
  }

  public void setTenantID(String tenantId) {
    _persistence_set_tenantId(tenantId);
  }

  public long getUsedCount() {
    return _persistence_get_usedCount();
  }

  public long getUsedCountLimit() {
    return _persistence_get_usedCountLimit();
  }

  public void setUsedCount(long usedCount) {
    _persistence_set_usedCount(usedCount);
  }

  public void setUsedCountLimit(long usedCountLimit) {
    _persistence_set_usedCountLimit(usedCountLimit);
  }

  /*!
   * This function adds usage count for this feature slice.
   * <p>If parameter is positive, then usage count increases by the part that fits the used count
   * limit. In such case this function returns 'excess' usage (i.e. such part of new usages that
   * can not fit free count).
   * <p>
   * If parameter is negative, usage count decreases by at most the current usage count.
   *
   * @param usedCount usage increment for resulting usage. Can be negative to release already
   * used amount of this slice
   * @return for positive usedCount value returns part of added capacity which is out of used
   * count limit. For negative value returns the (negative) part of the decrement which exceeds
   * the current usage count.
   */
  public long addUsedCount(long usedCount) {
    if (usedCount > 0) {
      // no free room (usage forced above the limit) takes nothing
      long incrementableCount = Math.max(0L,
          Math.min(usedCount,
              (_persistence_get_usedCountLimit().longValue() - _persistence_get_usedCount().longValue())));
      _persistence_set_usedCount(_persistence_get_usedCount() + incrementableCount);
      return usedCount - incrementableCount;
    } else if (usedCount < 0) {
      long decrementableCount = Math.min(-usedCount, _persistence_get_usedCount().longValue());
      _persistence_set_usedCount(_persistence_get_usedCount() - decrementableCount);
      return -1 * ((-1 * usedCount) - decrementableCount);
    }
    return 0;
  }

  /**
   * Usage count increases by parameter value without checking the used count limit
   *
   * @param usedCount usage to add, must not be negative
   */
  public void forceAddUsedCount(long usedCount) {
    Assert.state(usedCount >= 0, strings[6]);
    _persistence_set_usedCount(_persistence_get_usedCount() + usedCount);
  }

  public long available() {
    return (_persistence_get_usedCountLimit().longValue() == Long.MAX_VALUE)
           ? _persistence_get_usedCountLimit().longValue()
           : _persistence_get_usedCountLimit().longValue() - _persistence_get_usedCount().longValue();
  }

  @ManyToOne(targetEntity = GlsFeatureSliceEntity.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "slice_id", nullable = false)
  private GlsFeatureSliceEntity sliceId;

  @Column(name = "used", nullable = false)
  private Long usedCount = 0L;

  @Column(name = "used_limit", nullable = false)
  private Long usedCountLimit;

  @Column(name = "tenant_id")
  private String tenantId;

  static final long serialVersionUID = 2828047127155197681L;

  @Transient
  @XmlTransient
  protected WeavedAttributeValueHolderInterface _persistence_sliceId_vh;

  private static final String[] strings;

  // builds the string table of this class
  static {
    String[] decoded = new String[12];
    int index = 0;
    String data = "";
    int dataLength = ""
        .length();
    char chunkLength = '\u0007';
    int offset = -1;
    if (dataLength == 0) {
      strings = decoded;
    } else
    outer: while (true) {
      int key = 126;
      offset++;
      String chunk = data.substring(offset, offset + chunkLength);
      int state = -1;
      while (true) {
        int mode = state;
        int modeCopy = state;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int chunkKey = key;
        int pos = 0;
        while (true) {
          int count = charCount;
          char[] bufferCopy = buffer;
          int keyCopy = chunkKey;
          charCount = count;
          if (count <= pos) {
            String decodedString = new String(buffer).intern();
            int countCopy = charCount;
            switch (mode) {
              case 0:
                decoded[index++] = decodedString;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  break;
                }
                strings = decoded;
                break outer;
              default:
                decoded[index++] = decodedString;
                if ((offset += chunkLength) < dataLength) {
                  chunkLength = data.charAt(offset);
                  continue outer;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '\u0002';
                offset = -1;
                break;
            }
            key = 121;
            offset++;
            chunk = data.substring(offset, offset + chunkLength);
            state = 0;
            break;
          }
          char[] target = buffer;
          int charKey = chunkKey;
          int charIndex = pos;
          char original = target[charIndex];
          int mask;
          switch (pos % 7) {
            case 0:
              mask = 74;
              break;
            case 1:
              mask = 88;
              break;
            case 2:
              mask = 46;
              break;
            case 3:
              mask = 10;
              break;
            case 4:
              mask = 44;
              break;
            case 5:
              mask = 13;
              break;
            default:
              mask = 36;
              break;
          }
          target[charIndex] = (char) (original ^ (charKey ^ mask));
          pos++;
        }
      }
    }
  }

  @Override
  public String toString() {
    return new StringJoiner(strings[10], "", "")
        .add(strings[7] + _persistence_get_usedCount())
        .add(strings[2] + (_persistence_get_usedCountLimit().longValue() == Long.MAX_VALUE ? ""
            : _persistence_get_usedCountLimit()))
        .toString();
  }

  @Override
  public Object _persistence_post_clone() {
    super._persistence_post_clone();
    if (_persistence_sliceId_vh != null) {
      _persistence_sliceId_vh = (WeavedAttributeValueHolderInterface) _persistence_sliceId_vh.clone();
    }
    _persistence_listener = null;
    _persistence_fetchGroup = null;
    _persistence_session = null;
    _persistence_primaryKey = null;
    return this;
  }

  @Override
  public Object _persistence_new(PersistenceObject object) {
    return new GlsFeatureSliceCountEntity();
  }

  // attribute names are interned strings, so they are compared by identity
  @Override
  public Object _persistence_get(String attributeName) {
    if (attributeName == strings[8]) {
      return sliceId;
    }
    if (attributeName == strings[9]) {
      return tenantId;
    }
    if (attributeName == strings[5]) {
      return usedCountLimit;
    }
    if (attributeName == strings[1]) {
      return usedCount;
    }
    return super._persistence_get(attributeName);
  }

  @Override
  public void _persistence_set(String attributeName, Object value) {
    if (attributeName == strings[8]) {
      sliceId = (GlsFeatureSliceEntity) value;
      return;
    }
    if (attributeName == strings[9]) {
      tenantId = (String) value;
      return;
    }
    if (attributeName == strings[11]) {
      usedCountLimit = (Long) value;
      return;
    }
    if (attributeName == strings[1]) {
      usedCount = (Long) value;
      return;
    }
    super._persistence_set(attributeName, value);
  }

  protected void initializeSliceIdValueHolder() {
    if (_persistence_sliceId_vh == null) {
      _persistence_sliceId_vh = new ValueHolder(sliceId);
      _persistence_sliceId_vh.setIsNewlyWeavedValueHolder(true);
    }
  }

  public WeavedAttributeValueHolderInterface _persistence_get_sliceId_vh() {
    initializeSliceIdValueHolder();
    if (_persistence_sliceId_vh.isCoordinatedWithProperty() || _persistence_sliceId_vh.isNewlyWeavedValueHolder()) {
      GlsFeatureSliceEntity entity = _persistence_get_sliceId();
      if (entity != _persistence_sliceId_vh.getValue()) {
        _persistence_set_sliceId(entity);
      }
    }
    return _persistence_sliceId_vh;
  }

  public void _persistence_set_sliceId_vh(WeavedAttributeValueHolderInterface valueHolder) {
    String flowToken = GlsFeatureSliceEntity.getContext();
    _persistence_sliceId_vh = valueHolder;
    if (valueHolder.isInstantiated()) {
      GlsFeatureSliceEntity entity = _persistence_get_sliceId();
      Object value = valueHolder.getValue();
      if (entity != value) {
        _persistence_set_sliceId((GlsFeatureSliceEntity) value);
      }
      if (flowToken == null) {
        return;
      }
    } else {
      sliceId = null;
    }
  }

  public GlsFeatureSliceEntity _persistence_get_sliceId() {
    checkFetched(strings[8]);
    initializeSliceIdValueHolder();
    sliceId = (GlsFeatureSliceEntity) _persistence_sliceId_vh.getValue();
    return sliceId;
  }

  public void _persistence_set_sliceId(GlsFeatureSliceEntity sliceId) {
    checkFetchedForSet(strings[0]);
    initializeSliceIdValueHolder();
    this.sliceId = (GlsFeatureSliceEntity) _persistence_sliceId_vh.getValue();
    propertyChange(strings[8], this.sliceId, sliceId);
    this.sliceId = sliceId;
    _persistence_sliceId_vh.setValue(sliceId);
  }

  public String _persistence_get_tenantId() {
    checkFetched(strings[4]);
    return tenantId;
  }

  public void _persistence_set_tenantId(String tenantId) {
    checkFetchedForSet(strings[9]);
    propertyChange(strings[9], this.tenantId, tenantId);
    this.tenantId = tenantId;
  }

  public Long _persistence_get_usedCountLimit() {
    checkFetched(strings[11]);
    return usedCountLimit;
  }

  public void _persistence_set_usedCountLimit(Long usedCountLimit) {
    checkFetchedForSet(strings[11]);
    propertyChange(strings[11], this.usedCountLimit, usedCountLimit);
    this.usedCountLimit = usedCountLimit;
  }

  public Long _persistence_get_usedCount() {
    checkFetched(strings[3]);
    return usedCount;
  }

  public void _persistence_set_usedCount(Long usedCount) {
    checkFetchedForSet(strings[1]);
    propertyChange(strings[1], this.usedCount, usedCount);
    this.usedCount = usedCount;
  }
}
