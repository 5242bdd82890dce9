package com.tellenix.glservice.entities;

import com.tellenix.glservice.HostIdKeys;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.types.GlsHostIdImplementation;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@Table(name = "gls_requests")
public class GlsRequestMappingEntity extends BaseEntity implements GlsRequestMapping, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
   @Embedded
   private GlsHostIdImplementation hostid;

   @OneToOne(targetEntity = GlsClientEntity.class, optional = false, fetch = FetchType.EAGER)
   @JoinColumn(name = "last_client", nullable = false)
   private GlsClient lastClient;

   @OneToOne(fetch = FetchType.LAZY, targetEntity = GlsServerInstanceEntity.class)
   @JoinColumn(name = "instance", nullable = false)
   private GlsServerInstance instance;


   @Column(name = "concurrent_returned")
   private Boolean concurrentReturned;

   @Column(name = "expires")
   private long expires;

   @Column(name = "tenant_id")
   private String tenantId;

   @Column(name = "hostid_string")
   private String hostidString;

   public GlsRequestMappingEntity() {
   }

   public GlsRequestMappingEntity(GlsServerInstance gls_instance_ref, GlsHostid hostid, GlsClient client) {
      setInstance(gls_instance_ref);
      setHostid((GlsHostIdImplementation) hostid);
      setLatestClient(client);
      setHostidString(HostIdKeys.toKey(hostid.getHostidValue(), hostid.getHostidType(), gls_instance_ref.getId()));
   }

   public GlsHostid getHostid() {
      return _persistence_get_hostid();
   }

   public void setHostid(GlsHostIdImplementation hostid) {
      _persistence_set_hostid(hostid);
   }

   @Override
   public GlsClient getLatestClient() {
      return _persistence_get_lastClient();
   }

   public String getHostidString() {
      return _persistence_get_hostidString();
   }

   public void setHostidString(String hostidString) {
      _persistence_set_hostidString(hostidString);
   }

   @Override
   public void setLatestClient(GlsClient client) {
      if (client != null) {
         client.setRequestMapping(this);
         setExpires(client.getExpires());
         setConcurrentReturned(client.getConcurrentReturned());
      }
      _persistence_set_lastClient(client);
   }

   public GlsServerInstance getInstance() {
      return _persistence_get_instance();
   }

   public void setInstance(GlsServerInstance gls_instance_ref) {
      _persistence_set_instance(gls_instance_ref);
      _persistence_set_tenantId(gls_instance_ref.getTenantId());
   }

   public Boolean getConcurrentReturned() {
      return _persistence_get_concurrentReturned();
   }

   public void setConcurrentReturned(Boolean concurrentReturned) {
      _persistence_set_concurrentReturned(concurrentReturned);
   }

   public Date getExpires() {
      return new Date(_persistence_get_expires());
   }

   public void setExpires(Date expires) {
      if (expires == null) {
         _persistence_set_expires(0L);
      } else {
         _persistence_set_expires(expires.getTime());
      }
   }

   /**
    * date in milliseconds
    */
   public void setExpires(long expires) {
      _persistence_set_expires(expires);
   }

   public void save(DbService dbService) {
      dbService.saveRequestMapping(this);
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();
      buf
              .append(fieldNames[13])
              .append(getId())
              .append(fieldNames[16])
              .append(_persistence_get_hostid())
              .append(" ")
              .append(LogFormatter.formatClient(_persistence_get_lastClient()))
              .append(" ")
              .append(LogFormatter.format(_persistence_get_instance()))
              .append(fieldNames[9])
              .append(getHostidString())
              .append(']');
      return buf.toString();
   }

   private static String sharedString;

   public static void setSharedString(String theSharedString) {
      sharedString = theSharedString;
   }

   public static String getSharedString() {
      return sharedString;
   }


   static final long serialVersionUID = -1475812054094494393L;


   @XmlTransient
   @Transient
   protected WeavedAttributeValueHolderInterface _persistence_instance_vh;

   private static final String[] fieldNames;

   // Decodes the attribute names used by the weaved accessors
   static {
      String[] decoded = new String[17];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      int chunkLength = '\u0007';
      setSharedString((String) null);
      int position = -1;
      int seed = 109;
      boolean secondPart = false;
      while (packedLength > 0) {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
               case 0:
                  mask = 92;
                  break;
               case 1:
                  mask = 30;
                  break;
               case 2:
                  mask = 85;
                  break;
               case 3:
                  mask = 31;
                  break;
               case 4:
                  mask = 86;
                  break;
               case 5:
                  mask = 41;
                  break;
               default:
                  mask = 117;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         position += chunkLength;
         if (position < packedLength) {
            chunkLength = packed.charAt(position);
            continue;
         }
         if (secondPart) {
            break;
         }
         packed = "";
         packedLength = "".length();
         chunkLength = '\n';
         position = -1;
         seed = 100;
         secondPart = true;
      }
      fieldNames = decoded;
   }


   @Override
   public Object _persistence_post_clone() {
      super._persistence_post_clone();
      if (this._persistence_instance_vh != null) {
         this._persistence_instance_vh = (WeavedAttributeValueHolderInterface) this._persistence_instance_vh.clone();
      }
      this._persistence_listener = null;
      this._persistence_fetchGroup = null;
      this._persistence_session = null;
      this._persistence_primaryKey = null;
      return this;
   }

   @Override
   public Object _persistence_new(PersistenceObject parent) {
      return new GlsRequestMappingEntity();
   }

   @Override
   public Object _persistence_get(String name) {
      if (name == fieldNames[12]) return this.concurrentReturned;
      if (name == fieldNames[2]) return this.expires;
      if (name == fieldNames[14]) return this.instance;
      if (name == fieldNames[4]) return this.tenantId;
      if (name == fieldNames[3]) return this.hostid;
      if (name == fieldNames[5]) return this.lastClient;
      if (name == fieldNames[7]) return this.hostidString;
      return super._persistence_get(name);
   }

   @Override
   public void _persistence_set(String name, Object value) {
      if (name == fieldNames[11]) {
         this.concurrentReturned = (Boolean) value;
         return;
      }
      if (name == fieldNames[0]) {
         this.expires = (Long) value;
         return;
      }
      if (name == fieldNames[8]) {
         this.instance = (GlsServerInstance) value;
         return;
      }
      if (name == fieldNames[1]) {
         this.tenantId = (String) value;
         return;
      }
      if (name == fieldNames[3]) {
         this.hostid = (GlsHostIdImplementation) value;
         return;
      }
      if (name == fieldNames[15]) {
         this.lastClient = (GlsClient) value;
         return;
      }
      if (name == fieldNames[7]) {
         this.hostidString = (String) value;
         return;
      }
      super._persistence_set(name, value);
   }

   public Boolean _persistence_get_concurrentReturned() {
      this._persistence_checkFetched(fieldNames[12]);
      return this.concurrentReturned;
   }

   public void _persistence_set_concurrentReturned(Boolean value) {
      this._persistence_checkFetchedForSet(fieldNames[12]);
      this._persistence_propertyChange(fieldNames[12], this.concurrentReturned, value);
      this.concurrentReturned = value;
   }

   public long _persistence_get_expires() {
      this._persistence_checkFetched(fieldNames[2]);
      return this.expires;
   }

   public void _persistence_set_expires(long value) {
      this._persistence_checkFetchedForSet(fieldNames[2]);
      this._persistence_propertyChange(fieldNames[2], new Long(this.expires), new Long(value));
      this.expires = value;
   }

   protected void initInstanceValueHolder() {
      if (_persistence_instance_vh == null) {
         _persistence_instance_vh = new ValueHolder(instance);
         _persistence_instance_vh.setIsNewlyWeavedValueHolder(true);
      }
   }

   public WeavedAttributeValueHolderInterface _persistence_get_instance_vh() {
      initInstanceValueHolder();
      if (_persistence_instance_vh.isCoordinatedWithProperty() || _persistence_instance_vh.isNewlyWeavedValueHolder()) {
         GlsServerInstance newInstance = _persistence_get_instance();
         if (newInstance != _persistence_instance_vh.getValue()) {
            _persistence_set_instance(newInstance);
         }
      }
      return _persistence_instance_vh;
   }

   public void _persistence_set_instance_vh(WeavedAttributeValueHolderInterface value) {
      _persistence_instance_vh = value;
      if (value.isInstantiated()) {
         Object newInstance = _persistence_get_instance();
         Object valueInstance = value.getValue();
         if (newInstance != valueInstance) {
            _persistence_set_instance((GlsServerInstance) valueInstance);
         }
      } else {
         this.instance = null;
      }
   }

   public GlsServerInstance _persistence_get_instance() {
      this._persistence_checkFetched(fieldNames[14]);
      initInstanceValueHolder();
      instance = (GlsServerInstance) _persistence_instance_vh.getValue();
      return instance;
   }

   public void _persistence_set_instance(GlsServerInstance value) {
      this._persistence_checkFetchedForSet(fieldNames[14]);
      initInstanceValueHolder();
      this.instance = (GlsServerInstance) _persistence_instance_vh.getValue();
      this._persistence_propertyChange(fieldNames[14], this.instance, value);
      this.instance = value;
      _persistence_instance_vh.setValue(value);
   }

   public String _persistence_get_tenantId() {
      this._persistence_checkFetched(fieldNames[4]);
      return this.tenantId;
   }

   public void _persistence_set_tenantId(String value) {
      this._persistence_checkFetchedForSet(fieldNames[4]);
      this._persistence_propertyChange(fieldNames[4], this.tenantId, value);
      this.tenantId = value;
   }

   public GlsHostIdImplementation _persistence_get_hostid() {
      this._persistence_checkFetched(fieldNames[10]);
      return this.hostid;
   }

   public void _persistence_set_hostid(GlsHostIdImplementation value) {
      this._persistence_checkFetchedForSet(fieldNames[3]);
      this._persistence_propertyChange(fieldNames[3], this.hostid, value);
      this.hostid = value;
   }

   public GlsClient _persistence_get_lastClient() {
      this._persistence_checkFetched(fieldNames[5]);
      return this.lastClient;
   }

   public void _persistence_set_lastClient(GlsClient value) {
      this._persistence_checkFetchedForSet(fieldNames[5]);
      this._persistence_propertyChange(fieldNames[5], this.lastClient, value);
      this.lastClient = value;
   }

   public String _persistence_get_hostidString() {
      this._persistence_checkFetched(fieldNames[7]);
      return this.hostidString;
   }

   public void _persistence_set_hostidString(String value) {
      this._persistence_checkFetchedForSet(fieldNames[6]);
      this._persistence_propertyChange(fieldNames[7], this.hostidString, value);
      this.hostidString = value;
   }
}
