/*
 * Adapts three sources of a license capability request to the RequestContext interface: an
 * AccessRequest, a PreviewRequest, or an existing CapabilityRequestRecord. The two request
 * constructors first build a record through CapabilityRequestBuilderBean, then copy their own
 * fields from the same request. The record constructor instead copies every field out of the
 * record, turning its Dictionary objects into maps with toMap. The helpers toFeatureInfos,
 * toDictionary and toMap read the static marker array kept in CapRequestFactoryBean and follow
 * their full path only while it is null. The getters return the stored fields, several under
 * interface names that differ from the field names.
 */
package com.tellenix.glservice.conversions;

import com.tellenix.glservice.AccessRequest;
import com.tellenix.glservice.BorrowInterval;
import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.RequestContext;
import com.tellenix.glservice.RequestFeatureInfo;
import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.SharedConstants.MachineType;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.signer.SignerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final, but the three maps are handed out directly by getters, so callers can
 * change their contents.
 */
class CapRequestFactoryBean$CapRequest implements RequestContext {
   private static final Logger log;
   private final CapabilityRequestRecord capabilityRequest;
   /**
    * Filled by copying entries with putAll, so later changes to the source map or Dictionary do
    * not show here.
    */
   private final Map<String, Object> vendorDictionary = new HashMap<>();
   private final Map<String, Object> selectorsDictionary = new HashMap<>();
   /**
    * Only the record constructor fills vmInfo, so getSelectorsDictionary returns an empty map for
    * objects built from an access or preview request.
    */
   private final Map<String, Object> vmInfo = new HashMap<>();
   private final BorrowInterval borrowInterval;
   private final boolean trusted;
   private final boolean incremental;
   private final boolean responseForced;
   private final boolean vendorDictionaryIncluded;
   private final List<HostId> sourceHostIds;
   private final String correlationId;
   private final String acquisitionId;
   private final String requestorId;
   private final long lastUpdateTime;
   private final List<FeatureInfo> desiredFeatures;
   private final MachineType machineType;
   private final RequestOperation requestOperation;
   private final boolean requestAll;
   private final List<ActivationId> activationIds;
   private final String hostName;
   private final String hostType;
   /**
    * Labels for toString and for the IllegalArgumentException message in toDictionary, filled once
    * by the static initializer.
    */
   private static final String[] stringTable;

   /**
    * Builds the record from the access request, then fills the fields from that same request so
    * both hold matching values; fields the request does not carry are fixed to null, false, zero,
    * UNKNOWN or empty.
    */
   public CapRequestFactoryBean$CapRequest(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean, AccessRequest accessRequest) throws SignerException {
      this.capabilityRequest = buildRequestRecord(instance, capReqBean, accessRequest);
      this.vendorDictionary.putAll(accessRequest.getVendorDictionary());
      this.selectorsDictionary.putAll(accessRequest.getSelectorsDictionary());
      // The request's interval value is read as seconds, e.g. 3600 becomes a borrow interval of
      // 3600 SECOND.
      this.borrowInterval = new BorrowInterval(accessRequest.getIntervalValue(), ExpirationUnits.SECOND);
      this.trusted = true;
      this.incremental = accessRequest.isIncremental();
      this.responseForced = false;
      this.vendorDictionaryIncluded = false;
      this.sourceHostIds = Collections.singletonList(accessRequest.getHostId());
      this.correlationId = null;
      this.acquisitionId = null;
      this.requestorId = null;
      // getTimestamp therefore returns 0 here, while the host's last update time goes only into
      // the record built above.
      this.lastUpdateTime = 0L;
      // A second, separate FeatureInfo list, built the same way as the one placed in the record.
      this.desiredFeatures = toFeatureInfos(accessRequest.getFeatures(), accessRequest.getPartial());
      this.machineType = MachineType.UNKNOWN;
      this.requestOperation = RequestOperation.REQUEST;
      this.requestAll = false;
      this.activationIds = Collections.emptyList();
      this.hostType = null;
      this.hostName = null;
   }

   /**
    * Preview variant: nothing is incremental or partial, and the borrow interval comes from the
    * sync configuration instead of the request.
    */
   public CapRequestFactoryBean$CapRequest(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean, SyncConfig configuration, PreviewRequest accessRequest) throws SignerException {
      this.capabilityRequest = buildPreviewRecord(instance, capReqBean, accessRequest);
      this.trusted = true;
      this.incremental = false;
      this.responseForced = false;
      this.vendorDictionaryIncluded = false;
      this.vendorDictionary.putAll(accessRequest.getVendorDictionary());
      this.selectorsDictionary.putAll(accessRequest.getSelectorsDictionary());
      this.sourceHostIds = Collections.singletonList(accessRequest.getHostId());
      // Uses the configured sync backoff for this server instance, counted in seconds.
      this.borrowInterval = new BorrowInterval(configuration.getSyncBackoffSeconds(instance), ExpirationUnits.SECOND);
      this.correlationId = null;
      this.acquisitionId = null;
      this.requestorId = null;
      this.lastUpdateTime = 0L;
      this.desiredFeatures = toFeatureInfos(accessRequest.getFeatures(), false);
      this.machineType = MachineType.UNKNOWN;
      this.requestOperation = RequestOperation.REQUEST;
      // A null or empty feature list means every feature is asked for; buildPreviewRecord applies
      // the same test to withRequestAll, and isOffline reports this flag.
      this.requestAll = accessRequest.getFeatures() == null || accessRequest.getFeatures().isEmpty();
      this.activationIds = Collections.emptyList();
      this.hostType = null;
      this.hostName = null;
   }

   /**
    * Wraps an existing record and takes every field from it, without building or changing the
    * record.
    */
   public CapRequestFactoryBean$CapRequest(CapabilityRequestRecord requestRecord) {
      this.capabilityRequest = requestRecord;
      this.vendorDictionary.putAll(toMap(this.capabilityRequest.getVendorDictionary()));
      this.selectorsDictionary.putAll(toMap(this.capabilityRequest.getFeatureSelectorDictionary()));
      // Keeps the record's own granularity instead of assuming seconds.
      this.borrowInterval = new BorrowInterval(this.capabilityRequest.getBorrowInterval(), this.capabilityRequest.getBorrowGranularity());
      this.vmInfo.putAll(toMap(this.capabilityRequest.getVmInfo()));
      this.trusted = this.capabilityRequest.isTrusted();
      this.incremental = this.capabilityRequest.isIncremental();
      this.responseForced = this.capabilityRequest.isResponseForced();
      this.vendorDictionaryIncluded = this.capabilityRequest.isVendorDictionaryIncluded();
      int[] marker = CapRequestFactoryBean.getMarker();
      this.sourceHostIds = this.capabilityRequest.getSourceHostIds();
      this.correlationId = this.capabilityRequest.getCorrelationId();
      this.acquisitionId = this.capabilityRequest.getAcquisitionId();
      this.requestorId = this.capabilityRequest.getRequestorId();
      this.lastUpdateTime = this.capabilityRequest.getLastUpdateTime();
      // A null array from the record becomes an empty list; a non-null one is wrapped by
      // Arrays.asList, a fixed-size list backed by that array.
      this.desiredFeatures = toList(this.capabilityRequest.getDesiredFeatures());
      this.machineType = this.capabilityRequest.getMachineType();
      this.requestOperation = this.capabilityRequest.getRequestOperation();
      // The record's request-all flag counts only for PREVIEW records; for any other operation the
      // field is false.
      this.requestAll = this.requestOperation == RequestOperation.PREVIEW && this.capabilityRequest.isRequestAll();
      this.activationIds = toList(this.capabilityRequest.getActivationIds());
      this.hostType = this.capabilityRequest.getHostType();
      this.hostName = this.capabilityRequest.getHostName();
      // When FormatLogger has loggers, the shared marker is set to a new array, which changes the
      // path later helper calls take.
      if (FormatLogger.getLoggers() != null) {
         CapRequestFactoryBean.setMarker(new int[5]);
      }

   }

   private static <T> List<T> toList(T[] array) {
      return array == null ? Collections.emptyList() : Arrays.asList(array);
   }

   @Override
   @Deprecated
   public CapabilityRequestRecord getCapabilityRequest() {
      return this.capabilityRequest;
   }

   @Override
   public List<HostId> getHostIds() {
      return this.sourceHostIds;
   }

   /**
    * Returns the acquisition id, which is null for both request constructors.
    */
   @Override
   public String getProductName() {
      return this.acquisitionId;
   }

   @Override
   public String getVersion() {
      return this.requestorId;
   }

   @Override
   public String getRequestId() {
      return this.correlationId;
   }

   @Override
   public long getTimestamp() {
      return this.lastUpdateTime;
   }

   /**
    * Returns the selector dictionary, whereas getSelectorsDictionary returns vmInfo.
    */
   @Override
   public Map<String, Object> getAttributes() {
      return this.selectorsDictionary;
   }

   @Override
   public boolean isIncremental() {
      return this.incremental;
   }

   @Override
   public boolean isPartial() {
      return this.vendorDictionaryIncluded;
   }

   @Override
   public Map<String, Object> getVendorDictionary() {
      return this.vendorDictionary;
   }

   /**
    * A live key view of the vendor dictionary, so removing a name here also removes its entry from
    * getVendorDictionary.
    */
   @Override
   public Set<String> getFeatureNames() {
      return this.vendorDictionary.keySet();
   }

   @Override
   public boolean isRenewal() {
      return this.responseForced;
   }

   /**
    * Reports the same incremental flag as isIncremental.
    */
   @Override
   public boolean isDryRun() {
      return this.incremental;
   }

   @Override
   public List<ActivationId> getActivationIds() {
      return this.activationIds;
   }

   @Override
   public List<FeatureInfo> getFeatures() {
      return this.desiredFeatures;
   }

   @Override
   public BorrowInterval getBorrowInterval() {
      return this.borrowInterval;
   }

   @Override
   @Deprecated
   public int getBorrowIntervalValue() {
      return this.borrowInterval.interval;
   }

   @Override
   @Deprecated
   public ExpirationUnits getBorrowIntervalUnit() {
      return this.borrowInterval.unit;
   }

   @Override
   public MachineType getMachineType() {
      return this.machineType;
   }

   @Override
   public Map<String, Object> getSelectorsDictionary() {
      return this.vmInfo;
   }

   @Override
   public boolean isForced() {
      return this.trusted;
   }

   @Override
   public RequestOperation getOperation() {
      return this.requestOperation;
   }

   /**
    * Always null; the host ids are only available through getHostIds.
    */
   @Override
   public HostId getHostId() {
      return null;
   }

   @Override
   public boolean isOffline() {
      return this.requestAll;
   }

   @Override
   public String getUserName() {
      return this.hostType;
   }

   @Override
   public String getComment() {
      return this.hostName;
   }

   @Override
   public String toString() {
      int[] marker = CapRequestFactoryBean.getMarker();
      // Joins one labelled entry per field in a fixed order, separated by a table entry and
      // prefixed by the simple class name.
      String result = (new StringJoiner(stringTable[6], CapRequestFactoryBean$CapRequest.class.getSimpleName() + "", "")).add(stringTable[18] + this.vendorDictionary).add(stringTable[0] + this.selectorsDictionary).add(stringTable[10] + this.vmInfo).add(stringTable[9] + this.borrowInterval).add(stringTable[12] + this.trusted).add(stringTable[3] + this.incremental).add(stringTable[8] + this.responseForced).add(stringTable[14] + this.vendorDictionaryIncluded).add(stringTable[17] + this.sourceHostIds).add(stringTable[21] + this.correlationId + "").add(stringTable[16] + this.acquisitionId + "").add(stringTable[1] + this.requestorId + "").add(stringTable[5] + this.lastUpdateTime).add(stringTable[13] + this.desiredFeatures).add(stringTable[15] + this.machineType).add(stringTable[19] + this.requestOperation).add(stringTable[2] + this.requestAll).add(stringTable[4] + this.activationIds).add(stringTable[7] + this.hostName + "").add(stringTable[20] + this.hostType + "").toString();
      if (marker != null) {
         FormatLogger.setLoggers(new FormatLogger[5]);
      }
      return result;
   }

   /**
    * Turns each requested feature into a FeatureInfo with its name, version and count, all given
    * the same partial flag; a null list gives an empty result. While the marker is null every
    * feature is added; otherwise the method returns before adding the first one.
    */
   private static List<FeatureInfo> toFeatureInfos(List<RequestFeatureInfo> features, boolean partial) {
      int[] marker = CapRequestFactoryBean.getMarker();
      List<FeatureInfo> desiredFeatures = new ArrayList<>();
      if (null != features) {
         for (RequestFeatureInfo feature : features) {
            FeatureInfo featureInfo = new FeatureInfo(feature.getName(), feature.getVersion(), feature.getCount());
            featureInfo.setPartial(partial);
            if (marker != null) {
               return desiredFeatures;
            }
            desiredFeatures.add(featureInfo);
         }
      }

      return desiredFeatures;
   }

   /**
    * Builds the REQUEST record from the server's publisher name and identity, the host's last
    * update time in seconds, the host id as source, the request's borrow interval, incremental
    * flag, dictionaries and features, with server and forced response off and trusted on.
    */
   private static CapabilityRequestRecord buildRequestRecord(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean, AccessRequest request) {
      List<FeatureInfo> desiredFeatures = toFeatureInfos(request.getFeatures(), request.getPartial());
      return capReqBean.createBuilder(null, instance.getIdentity().getPublisherName(), instance.getLastUpdateTimeForHostId(request.getHostId()).getSeconds()).withIdentityName(instance.getIdentity().getIdentityName()).withSourceId(request.getHostId()).withBorrowInterval(request.getIntervalValue()).withIncremental(request.isIncremental()).withServer(false).withResponseForced(false).withTrusted(true).withRequestOperation(RequestOperation.REQUEST).withVendorDictionary(toDictionary(request.getVendorDictionary())).withFeatureSelectorDictionary(toDictionary(request.getSelectorsDictionary())).withDesiredFeatures(desiredFeatures).getRecord();
   }

   /**
    * Builds the PREVIEW record like buildRequestRecord, but with no borrow interval, nothing
    * incremental or partial, and request-all set when no features are named.
    */
   private static CapabilityRequestRecord buildPreviewRecord(GlsServerInstance instance, CapabilityRequestBuilderBean capReqBean, PreviewRequest request) {
      List<FeatureInfo> desiredFeatures = toFeatureInfos(request.getFeatures(), false);
      return capReqBean.createBuilder(null, instance.getIdentity().getPublisherName(), instance.getLastUpdateTimeForHostId(request.getHostId()).getSeconds()).withIdentityName(instance.getIdentity().getIdentityName()).withSourceId(request.getHostId()).withIncremental(false).withServer(false).withResponseForced(false).withTrusted(true).withRequestOperation(RequestOperation.PREVIEW).withRequestAll(request.getFeatures() == null || request.getFeatures().isEmpty()).withVendorDictionary(toDictionary(request.getVendorDictionary())).withFeatureSelectorDictionary(toDictionary(request.getSelectorsDictionary())).withDesiredFeatures(desiredFeatures).getRecord();
   }

   /**
    * Copies a map into a Dictionary: String values stay strings, Integer values become int
    * entries, and a List is stored as one string of its items' toString values joined together.
    * Any other type throws IllegalArgumentException naming the value, and a null value or list
    * item throws NullPointerException from toString. A null map gives an empty Dictionary.
    */
   private static Dictionary toDictionary(Map<String, Object> values) {
      final Dictionary dictionary = new Dictionary();
      int[] marker = CapRequestFactoryBean.getMarker();
      if (null != values) {
         for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
               dictionary.setStringValue(key, (String) value);
               // While the marker is null, each handled type jumps to the next entry; without the
               // continue, control would fall through to the throw below.
               if (marker == null) {
                  continue;
               }
            }

            if (value instanceof Integer) {
               dictionary.setIntValue(key, (Integer) value);
               if (marker == null) {
                  continue;
               }
            }

            if (value instanceof List) {
               StringJoiner joiner = new StringJoiner("", "", "");
               boolean complete = true;
               for (Object item : (List<?>) value) {
                  joiner.add(item.toString());
                  if (marker != null) {
                     complete = false;
                     break;
                  }
               }

               if (complete) {
                  dictionary.setStringValue(key, joiner.toString());
               }
               if (marker == null) {
                  continue;
               }
            }

            throw new IllegalArgumentException(stringTable[11] + value.toString());
         }
      }

      return dictionary;
   }

   /**
    * A value in the list form loses its first and last characters and the rest is split into a
    * List; any other value is returned as the same String.
    */
   private static Object parseValue(String value) {
      if (value.startsWith("") && value.endsWith("")) {
         String listString = value.substring(1, value.length() - 1);
         return Arrays.asList(listString.split(""));
      } else {
         return value;
      }
   }

   /**
    * Builds a map by reading each value's toString and passing it through parseValue, so an int
    * entry comes back as a String, not an Integer. A null Dictionary gives an empty map.
    */
   @SuppressWarnings("unchecked")
   private static Map<String, Object> toMap(Dictionary dictionary) {
      final int[] marker = CapRequestFactoryBean.getMarker();
      Map<String, Object> result = new HashMap<>();
      if (null != dictionary) {
         for (String key : (Set<String>) dictionary.keySet()) {
            if (marker != null) {
               return result;
            }
            result.put(key, parseValue(dictionary.getValue(key).toString()));
         }
      }

      return result;
   }

   // Decodes the string table: two encoded blocks, each a run of length-prefixed chunks XOR-ed with its own key.
   static {
      // One slot for each table entry, indexed 0 to 21 by toString and toDictionary.
      String[] strings = new String[22];
      int count = 0;
      String encoded = "";
      int length = "".length();
      char chunkLength = '\u001a';
      // Starts at -1 because the loop increments before reading, so the first chunk begins at 0
      // with the length held in chunkLength.
      int index = -1;
      int key = 122;
      boolean secondPart = false;

      while (true) {
         index++;
         // Stops once the next chunk would run past the end of the current block.
         if (index + chunkLength > length) break;
         char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
            case 0:
               mask = 89;
               break;
            case 1:
               mask = 33;
               break;
            case 2:
               mask = 124;
               break;
            case 3:
               mask = 48;
               break;
            case 4:
               mask = 82;
               break;
            case 5:
               mask = 4;
               break;
            default:
               mask = 99;
               break;
            }
            // The mask repeats every 7 positions, e.g. position 8 gives 8 % 7 = 1 and mask 33, so
            // with key 122 the char is XOR-ed with 122 ^ 33 = 91.
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
         }

         strings[count++] = new String(chars).intern();
         index += chunkLength;
         // The char right after a chunk holds the next chunk's length; the loop's increment then
         // steps past it.
         if (index < length) {
            chunkLength = encoded.charAt(index);
            continue;
         }

         // Decoding ends when the second block runs out.
         if (secondPart) {
            break;
         }

         // Switches to the second block, which has its own key and first chunk length.
         encoded = "";
         length = "".length();
         chunkLength = '\n';
         index = -1;
         key = 48;
         secondPart = true;
      }

      // Published only after both blocks are decoded.
      stringTable = strings;
      // The logger is named after the RequestContext interface, not this class.
      log = LoggerFactory.getLogger(RequestContext.class);
   }
}
