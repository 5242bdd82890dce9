package com.tellenix.glservice.licensing;

import com.tellenix.glservice.ModelResult;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.licensing.CapabilityQueryCache;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMapping;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.types.FeatureType;
import com.tellenix.lm.binary.FeatureInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityQueryCacheBean implements CapabilityQueryCache {
   private static final Logger logger;
   private final DbService dbService;
   private final PartitioningService partitionService;
   private final GlsRequest requestBean;
   private final GlsRequestMappingBuilder mappingBuilder;
   private ModelResult modelResult;
   private final Set<String> requestedFeatures = new HashSet();
   private List<GlsPartition> partitions = new ArrayList();
   private List<GlsFeatureSlice> featureSlices = new ArrayList();
   private final Map<Long, GlsFeatureSlice> slicesById = new HashMap();
   private final Map<Long, GlsFeatureSlice> usageSlicesById = new HashMap();
   private GlsRequestMapping requestMapping;
   private GlsClient client;
   private List<GlsUsage> usages = new ArrayList();
   private boolean allowDuplicateClients;
   private static final String[] logMessages;

   // Decodes the log message table, then creates the logger.
   static {
      String[] decoded = new String[6];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\'';
      int offset = -1;
      if (packedLength == 0) { logMessages = decoded; logger = LoggerFactory.getLogger(CapabilityQueryCacheBean.class); } else
      decode: while (true) {
         int key = 124;
         offset++;
         String chunk = packed.substring(offset, offset + chunkLength);
         int pass = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int pos = 0;
            while (true) {
               if (charCount <= pos) {
                  String value = new String(chars).intern();
                  switch (pass) {
                     case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(offset);
                           break;
                        }
                        logMessages = decoded;
                        logger = LoggerFactory.getLogger(CapabilityQueryCacheBean.class);
                        break decode;
                     default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                           chunkLength = packed.charAt(offset);
                           continue decode;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u001b';
                        offset = -1;
                        break;
                  }
                  key = 36;
                  offset++;
                  chunk = packed.substring(offset, offset + chunkLength);
                  pass = 0;
                  break;
               }
               char current = chars[pos];
               int mask;
               switch (pos % 7) {
                  case 0:
                     mask = 20;
                     break;
                  case 1:
                     mask = 68;
                     break;
                  case 2:
                     mask = 92;
                     break;
                  case 3:
                     mask = 71;
                     break;
                  case 4:
                     mask = 88;
                     break;
                  case 5:
                     mask = 79;
                     break;
                  default:
                     mask = 10;
                     break;
               }
               chars[pos] = (char) (current ^ (key ^ mask));
               pos++;
            }
         }
      }
   }

   public CapabilityQueryCacheBean(GlsRequest requestBean, DbService dbService, PartitioningService partitionService, GlsRequestMappingBuilder requestMappingBuilder) {
      this.requestBean = requestBean;
      this.dbService = dbService;
      this.partitionService = partitionService;
      this.mappingBuilder = requestMappingBuilder;
      this.requestMapping = null;
      this.client = null;
   }

   public void reset() {
      this.partitions.clear();
      this.featureSlices.clear();
      this.slicesById.clear();
      this.usageSlicesById.clear();
      this.requestMapping = null;
      this.client = null;
      this.usages.clear();
   }

   public void refresh(GlsServerInstance incomingServer) {
      this.reset();
      if (this.modelResult != null) {
         this.load(this.modelResult, this.requestedFeatures);
      }

   }

   private static List<GlsFeatureSlice> sortByPartition(List<GlsFeatureSlice> featureSlices, List<Long> partitionIds) {
      Comparator<GlsFeatureSlice> comparator = Comparator.comparingInt((s) -> {
         return partitionIds.indexOf(s.getPartition().getId());
      });
      return (List)featureSlices.stream().sorted(comparator).collect(Collectors.toList());
   }

   public void load(ModelResult model, Set<String> features) {
      this.modelResult = model;
      this.requestedFeatures.addAll(features);
      this.partitions = this.partitionService.getPartitions(this.requestBean.getServerInstance(), model.getPartitionNames());
      List<Long> partitionIds = (List)this.partitions.stream().map(GlsPartition::getId).collect(Collectors.toList());
      logger.info(logMessages[0], partitionIds, model.getModelKey());
      this.client = (GlsClient)this.findClient().orElse(null);
      logger.trace(logMessages[5], this.client, this.usages);
      if (features.isEmpty() && !model.getFeatures().isEmpty()) {
         features = (Set)model.getFeatures().stream().map(FeatureInfo::getName).collect(Collectors.toSet());
      }

      this.featureSlices = (List)(((Set)features).isEmpty() ? this.partitionService.findFeatureSlices(this.partitions) : this.partitionService.findFeatureSlicesByName(partitionIds, (Set)features));
      this.slicesById.putAll((Map)this.featureSlices.stream().collect(Collectors.toMap(GlsFeatureSlice::getId, (slice) -> {
         return slice;
      })));
      this.featureSlices = sortByPartition(this.featureSlices, partitionIds);
      if (this.requestBean.getCapabilityRequest().isIncremental() || this.allowDuplicateClients) {
         Iterator usageSlices = this.usages.stream().map(GlsUsage::getFeatureSlice).collect(Collectors.toList()).iterator();

         while(usageSlices.hasNext()) {
            GlsFeatureSlice slice = (GlsFeatureSlice)usageSlices.next();
            if (!slice.isOrphaned() && !this.slicesById.containsKey(slice.getId())) {
               this.featureSlices.add(slice);
               this.slicesById.put(slice.getId(), slice);
            }
         }
      }

      logger.info(logMessages[2], features, this.featureSlices.stream().map((s) -> {
         return s.getPartitionName() + "" + s.getFeatureName() + "" + s.getFeatureVersion();
      }).collect(Collectors.toList()));
   }

   public boolean hasReusableMeteredFeature(String featureName) {
      Iterator sliceIterator = this.featureSlices.iterator();

      boolean exists;
      GlsFeatureSlice slice;
      do {
         if (!sliceIterator.hasNext()) {
            return false;
         }

         slice = (GlsFeatureSlice)sliceIterator.next();
         exists = slice.getFeatureName().equals(featureName);
      } while(!exists || slice.getType() != FeatureType.METERED || !slice.isMeteredReusable());

      return true;
   }

   public boolean hasMeteredFeature(String featureName) {
      Iterator sliceIterator = this.featureSlices.iterator();

      boolean exists;
      GlsFeatureSlice slice;
      do {
         if (!sliceIterator.hasNext()) {
            return false;
         }

         slice = (GlsFeatureSlice)sliceIterator.next();
         exists = slice.getFeatureName().equals(featureName);
      } while(!exists || slice.getType() != FeatureType.METERED);

      return true;
   }

   public Optional<GlsClient> findClient() {
      if (this.client == null) {
         this.loadClient();
         if (this.client != null) {
            this.usages = this.dbService.findUsagesByClient(this.client);
            this.usageSlicesById.putAll((Map)this.usages.stream().map(GlsUsage::getFeatureSlice).collect(Collectors.toMap(GlsFeatureSlice::getId, (s) -> {
               return s;
            })));
            logger.trace(logMessages[4], this.usages, this.usageSlicesById);
            Iterator usageIterator = this.usages.iterator();

            while(usageIterator.hasNext()) {
               GlsUsage usage = (GlsUsage)usageIterator.next();
               long usageSliceId = usage.getFeatureSlice().getId();
               usage.setFeatureSlice((GlsFeatureSlice)this.usageSlicesById.get(usageSliceId));
            }
         }
      }

      return Optional.ofNullable(this.client);
   }

   public Optional<GlsRequestMapping> findRequestMapping() {
      if (this.requestMapping == null) {
         this.requestMapping = this.dbService.findRequestMapping(this.requestBean.getServerInstance(), this.requestBean.getHostId());
         if (this.requestMapping == null) {
            this.requestMapping = this.mappingBuilder.build(this.requestBean.getServerInstance(), this.requestBean.getHostId(), (GlsClient)null);
         }
      }

      return Optional.ofNullable(this.requestMapping);
   }

   private void loadClient() {
      if (this.client == null) {
         if (this.requestMapping == null) {
            this.client = (GlsClient)this.findRequestMapping().map(GlsRequestMapping::getLatestClient).orElse(null);
         } else {
            this.client = this.requestMapping.getLatestClient();
         }

         if (this.client != null && this.client.getConcurrentReturned() && !this.client.getDoNotDelete()) {
            logger.debug(logMessages[3]);
            this.client = null;
         }
      }

   }

   public void clearRequestMapping() {
      this.requestMapping = null;
   }

   public List<GlsFeatureSlice> getSlicesForFeatures(Set<String> featureName) {
      return (List)this.featureSlices.stream().filter((s) -> {
         return featureName.contains(s.getFeatureName());
      }).collect(Collectors.toList());
   }

   public List<GlsFeatureSlice> getSlicesForFeature(String featureName) {
      List<GlsFeatureSlice> slices = (List)this.featureSlices.stream().filter((s) -> {
         return featureName.equalsIgnoreCase(s.getFeatureName());
      }).collect(Collectors.toList());
      logger.trace(logMessages[1], new Object[]{slices, featureName, this.featureSlices});
      return slices;
   }

   public Set<Long> getUsageSliceIds() {
      return this.usageSlicesById.keySet();
   }

   public List<GlsFeatureSlice> getUsageSlices() {
      return new ArrayList(this.usageSlicesById.values());
   }

   public List<GlsPartition> getPartitions() {
      return this.partitions;
   }

   public List<GlsUsage> getUsages() {
      this.loadClient();
      return this.usages;
   }

   public void setAllowDuplicateClients(boolean value) {
      this.allowDuplicateClients = value;
   }

   public boolean isAllowDuplicateClients() {
      return this.allowDuplicateClients;
   }
}
