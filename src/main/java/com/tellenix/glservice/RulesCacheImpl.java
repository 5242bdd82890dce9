package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsRules;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the model of each server instance, by its id, until the instance's rules or reservations
 * change. The model's host-matching rules are those compiled into the instance's rules record, else
 * the default model's one rule that allows every host; a host the rules deny gets no partition, a
 * rule that names partitions serves the host from them, else the counts are drawn from the
 * instance's default partition. Reservations are served when the instance holds reservation
 * entries. The rules grammar can't be read in this build: a stored rules script is kept and
 * returned as it was stored, and compiles to no rules.
 */
public class RulesCacheImpl implements RulesCache {

    /** Name, type, mode and key of the default model. */
    public static final String DEFAULT_MODEL = "default";

    private static final FormatLogger log = FormatLogger.getLogger(RulesCacheImpl.class);

    /** Reads the compiled (JSON) form of a rules record, as the rule scripts are compiled. */
    private static final ObjectMapper RULES_READER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD,
            Visibility.ANY);

    private final Map<String, ModelResult> models = new ConcurrentHashMap<>();

    private final Map<String, ModelRuleSet> ruleSets = new ConcurrentHashMap<>();

    private PartitionService partitionService;

    private DbService dbService;

    private ReservationService reservationService;

    private PartitioningService partitioning;

    private FeatureConversionBean featureConversion;

    private LicensingReservations licReservations;

    private GlsRulesBuilder rulesBuilder;

    @Autowired
    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    @Autowired
    public void setReservationService(ReservationService reservationService) {
        this.reservationService = reservationService;
    }

    @Autowired
    public void setPartitioning(PartitioningService partitioning) {
        this.partitioning = partitioning;
    }

    @Autowired
    public void setPartitionService(PartitionService partitionService) {
        this.partitionService = partitionService;
    }

    @Autowired
    public void setFeatureConversion(FeatureConversionBean featureConversion) {
        this.featureConversion = featureConversion;
    }

    @Autowired
    public void setLicReservations(LicensingReservations licReservations) {
        this.licReservations = licReservations;
    }

    @Autowired
    public void setRulesBuilder(GlsRulesBuilder rulesBuilder) {
        this.rulesBuilder = rulesBuilder;
    }

    @Override
    public ModelResult getModelResult(GlsServerInstance instance, CapabilityRequestRecord request) {
        return apply(instance, new RequestAdapter(request));
    }

    @Override
    public ModelResult computeModeledResult(GlsServerInstance instance, GlsClient client) {
        return apply(instance, new ClientAdapter(client));
    }

    /**
     * Applies the instance's host-matching rules to a host.
     */
    private ModelResult apply(GlsServerInstance instance, HostMatchCriteria host) {
        ModelResult model = model(instance);
        CapabilityResult result = ruleSets.computeIfAbsent(instance.getServerInstanceId(), id -> readRules(instance))
                .evaluate(instance, partitionService, host);
        if (!result.isDenied() && result.getItems().isEmpty()) {
            return model;
        }
        return new ModelResult(model.getModelName(), model.getModelType(), model.getMode(), model.getModelKey(),
                result.getItems(), result.getFeatures(), model.isSuccessful(), model.canGrant(),
                model.hasReservations(), model.isIncrementalReservation(), model.isRecomputeRequired(),
                model.ignoresUsages(), model.hasUncountedOrUncappedUsages());
    }

    /**
     * The rules compiled into the instance's rules record, else the default model's rule.
     */
    private ModelRuleSet readRules(GlsServerInstance instance) {
        GlsRules rules = dbService.getRules(instance);
        if (rules != null && rules.getCompiledScript() != null && rules.getCompiledScript().length > 0) {
            try {
                return RULES_READER.readValue(new String(rules.getCompiledScript(), StandardCharsets.UTF_8),
                        ModelRuleSet.class);
            } catch (IOException e) {
                log.fmtWarn("Compiled rules of {0} unreadable, the default model applies: {1}",
                        instance.getServerInstanceId(), e.getMessage());
            }
        }
        return new ModelRuleSet(DEFAULT_MODEL, null, Collections.singletonList(CacheRegistry.createDefaultRule()));
    }

    /**
     * Saves the response's features that the instance doesn't hold yet (same name, version and
     * feature id) and gives each a slice of its count in the default partition.
     */
    @Override
    public GlsServerInstance update(GlsServerInstance instance, Signer signer, Timestamp updateTime,
                                    CapabilityResponseRecord response) throws FlxException {
        Feature[] features = response.getFeatures();
        List<GlsFeature> added = new ArrayList<>();
        for (Feature feature : features == null ? new Feature[0] : features) {
            GlsFeature glsFeature = featureConversion.featureToGlsFeature(instance, feature, updateTime);
            boolean known = dbService.findFeatures(instance, glsFeature.getFeatureName(),
                    glsFeature.getFeatureVersion()).stream()
                    .anyMatch(f -> f.getFeatureId() != null && f.getFeatureId().equals(glsFeature.getFeatureId()));
            if (!known) {
                instance.join(glsFeature);
                added.add(glsFeature);
            }
        }
        if (!added.isEmpty()) {
            List<GlsFeature> saved = dbService.saveAllFeatures(added);
            GlsPartition partition = partitioning.getPartition(instance);
            if (partition == null) {
                log.fmtWarn("No partition for {0}: {1} features have no slices", instance.getServerInstanceId(),
                        saved.size());
            } else {
                // the partition is read in the caller's transaction: its new slices are persisted with
                // it (a merge would store copies and leave the features holding the new slices)
                for (GlsFeature feature : saved) {
                    partition.addSlice(feature, feature.getFeatureCount(), 0);
                }
            }
        }
        forget(instance);
        return instance;
    }

    @Override
    public void ensureLoaded(GlsServerInstance instance) throws FlxException {
        model(instance);
    }

    @Override
    public void prepare(GlsServerInstance instance) throws FlxException {
        forget(instance);
    }

    @Override
    public void rebuild(GlsServerInstance instance) throws FlxException {
        ruleSets.remove(instance.getServerInstanceId());
        models.put(instance.getServerInstanceId(), createModel(instance));
    }

    private void forget(GlsServerInstance instance) {
        models.remove(instance.getServerInstanceId());
        ruleSets.remove(instance.getServerInstanceId());
    }

    /**
     * @return null: the JSON form is built from the parsed rules, which this build can't read
     */
    @Override
    public String getRulesJson(GlsServerInstance instance) throws FlxException {
        return null;
    }

    /**
     * @return the stored script, or null; the default model's script is not available in this
     *         build, so withDefaults adds nothing
     */
    @Override
    public String getRulesScript(GlsServerInstance instance, boolean withDefaults) throws FlxException {
        GlsRules rules = dbService.getRules(instance);
        if (rules == null || rules.getRuleScript() == null || rules.getRuleScript().length == 0) {
            return null;
        }
        return new String(rules.getRuleScript(), StandardCharsets.UTF_8);
    }

    @Override
    public void prepareRulesUpdate(GlsServerInstance instance) throws FlxException {
        forget(instance);
    }

    /**
     * Stores the script; the script can't be parsed in this build, so the default model stays.
     */
    @Override
    public void storeRulesScript(GlsServerInstance instance, String rules) throws FlxException {
        saveScript(instance, rules.getBytes(StandardCharsets.UTF_8));
        log.fmtWarn("Rules of {0} stored, not applied: the default model is used", instance.getServerInstanceId());
        rebuild(instance);
    }

    /**
     * Empties the stored script unless the instance holds reservations.
     */
    @Override
    public void installDefaultModelAfterDeletingRules(GlsServerInstance instance) throws FlxException, IOException {
        if (reservationService.countReservationEntries(instance) == 0) {
            saveScript(instance, null);
        }
        rebuild(instance);
    }

    /**
     * Clears the reserved counts of the instance's slices once no reservation entry is left.
     */
    @Override
    public void installDefaultModelAfterDeletingReservations(GlsServerInstance instance) throws FlxException {
        if (reservationService.countReservationEntries(instance) == 0) {
            licReservations.clearReservations(instance);
        } else {
            log.fmtWarn("Reservations of {0} are left", instance.getServerInstanceId());
        }
        rebuild(instance);
    }

    private ModelResult model(GlsServerInstance instance) {
        return models.computeIfAbsent(instance.getServerInstanceId(), id -> createModel(instance));
    }

    /**
     * The default model: the default partition, and reservations where the instance has entries.
     * Every request is computed against the partition (recompute required), and the model allows
     * uncounted and uncapped usages: only so do the capability transaction and the feature
     * resolver allocate what a request asks for, where the client holds no usage yet.
     */
    private ModelResult createModel(GlsServerInstance instance) {
        GlsPartition partition = partitioning.getPartition(instance);
        List<String> partitionNames = partition == null ? Collections.emptyList()
                : Collections.singletonList(partition.getName());
        boolean reservations = reservationService.countReservationEntries(instance) > 0;
        return new ModelResult(DEFAULT_MODEL, DEFAULT_MODEL, DEFAULT_MODEL, instance.getServerInstanceId(),
                partitionNames, null, true, true, reservations, reservations, true, false, true);
    }

    private void saveScript(GlsServerInstance instance, byte[] script) {
        GlsRules rules = dbService.getRules(instance);
        if (rules == null) {
            rules = rulesBuilder.build(instance, script, null);
        } else {
            rules.setRuleScript(script);
            rules.setCompiledScript(null);
        }
        dbService.saveRules(rules);
    }
}
