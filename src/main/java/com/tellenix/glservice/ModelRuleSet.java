package com.tellenix.glservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellenix.glservice.interfaces.PartitionService;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.MatchKind;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a complete rule set.
 */
public class ModelRuleSet extends ConfigElement {
    
	/**
     * The name of the model.
     */
    @JsonProperty("modelName")
    private final String modelName;

    /**
     * The set of partitions defined for the rule set.
     */
    @JsonProperty("partitionList")
    private final PartitionList partitionList;
    /**
     * Set of rule definitions in the grammar.
     */
    @JsonProperty("onRules")
    private final List<LicenseRule> onRules;

    /**
     * Assists in determining whether to use linear
     * rule processing.
     */
    @JsonIgnore
    private boolean linearRules = true;

    /**
     * Any rules
     */
    @JsonIgnore
    private final List<LicenseRule> onAny = new ArrayList<>();

    /**
     * map of HostId rules
     */
    @JsonIgnore
    private final Map<HostId, LicenseRule> hostidRules = new HashMap<>();

    /**
     * Map of partitions and associated counter limits.
     */
    @JsonIgnore
    private Map<String, Long> partitionMap;

    @JsonCreator
    protected ModelRuleSet(@JsonProperty("modelName") final String modelName,
                        @JsonProperty("partitionList") final PartitionList partitions,
                        @JsonProperty("onRules") final List<LicenseRule> onRules) {
        this.modelName = modelName;
        this.partitionList = partitions == null ? new PartitionList() :
                partitions;
        this.onRules = onRules == null ? new ArrayList<>() : onRules;
        partitionMap = new HashMap<>();
        AtomicInteger idx = new AtomicInteger( 1 );
        this.onRules.forEach( r -> r.setIndex( idx.getAndIncrement() ) );

        buildHostIndex();
    }

    /**
     * Basically check if there are any wildcards AND if all
     * HostIds are unique. A wildcard declared before a HostId rule
     * keeps the linear order.
     */
    private void  buildHostIndex() {
        var anyRules = new ArrayList<LicenseRule>();
        var hidRules = new HashMap<HostId, LicenseRule>();
        for ( var rl : onRules ) {
            var matcher = rl.getMatcher();
            if ( matcher instanceof AnyMatcher) {
                anyRules.add( rl );
            } else if ( matcher instanceof HostIdsMatcherClause ) {
                var cl = (HostIdsMatcherClause)matcher;
                if ( cl.hasAdvancedMatchers() || !anyRules.isEmpty() ) {
                    return;
                }
                for ( var hid : cl.getHostIds() ) {
                    if ( hidRules.containsKey( hid ) ) {
                        return;
                    }
                    hidRules.put( hid, rl );
                }
            } else {
                return;
            }
        }
        if ( !hidRules.isEmpty() ) {
            this.linearRules = false;
            onAny.addAll( anyRules );
            hostidRules.putAll( hidRules );
        }
    }

    public boolean isLinearRules() {
        return linearRules;
    }

    /**
     * Maps each rule name that belongs to exactly one HostId rule
     * to that HostId. Names used by several HostId rules are left out.
     * @return         map of rule names to HostIds
     */
    private Map<String, HostId> mapSingleHostRules() {
        var result = new HashMap<String, HostId>();
        // names excluded from the result
        var dups = new ArrayList<String>();
        dups.add( MSG[ 3 ] );
        for (var rule : this.hostidRules.entrySet() ) {
            if ( rule != null ) {
                var ruleNames = LicenseRule.namesOf( rule.getValue() );
                if ( ruleNames.size() != 1) {
                    // each rule should have exactly ONE name.
                    CacheRegistry.logger().debug( MSG[ 5 ] + rule.getKey() + MSG[ 0 ] );
                }
                if ( ruleNames.size() == 1 ) {
                    var n = ruleNames.get( 0 );
                    if ( result.containsKey( n ) ) {
                        // name is not unique: drop it and exclude it from now on
                        CacheRegistry.logger().info( MSG[ 4 ] + n + MSG[ 8 ] );
                        result.remove( n );
                        dups.add( n );
                    }
                    if ( !dups.contains( n ) ) {
                        result.put(n, rule.getKey());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Populates partition information in a builder of type {@link GlsPartitionCollectionBuilder}.
     * @param bld           builder of type {@link GlsPartitionCollectionBuilder}
     */
    public void populateBuilder( GlsPartitionCollectionBuilder.Builder bld ) {
        // determine map of HostIds to prepopulate.
        var hidMap = this.mapSingleHostRules();
        for ( var partition : partitionList.getPartitions()  ) {
            bld.addPartition(partition.getName(), hidMap.getOrDefault( partition.getName(), null ));
            for ( var entry : partition.getEntries() ) {
                var countLimit = entry.getCountLimit();
                var maxPerHostCount = entry.getMaxPerHostCount();
                var v = entry.getVendorStringMatch();
                var sm = StringUtils.isBlank( v ) ? null : new StringMatcher(v, false , MatchKind.MATCH_CONTAINS );

                if ( countLimit.isPercentage() ) {
                    // Add percentage-based count limit
                    bld.addFeaturePercentage(
                            entry.getFeatureName(),
                            entry.getVersion().toString(),
                            countLimit.getPercentageValue(),
                            countLimit.isDefault() ? MSG[ 7 ] : countLimit.getPercentageValue() + "",
                            sm,
                            maxPerHostCount
                    );
                } else {
                    // Add count-based count limit
                    bld.addFeature(
                            entry.getFeatureName(),
                            entry.getVersion().toString(),
                            countLimit.getCount(),
                            String.valueOf(countLimit.getCount()),
                            sm,
                            maxPerHostCount
                    );
                }
            }
        }
    }
    /**
     * Sets a map of partition names to count.
     * @param partitions       map of partition names to count
     */
    public void setPartitionMap( Map<String, Long> partitions ) {
        this.partitionMap = partitions;
    }

    /**
     * Returns the set of partition names. This should
     * be used by the builder when querying for features for a partition.
     * @return      set of partition names
     */
    public ArrayList<String> getPartitionNames() {
        return this.partitionList.getPartitions().stream().map( Partition::getName ).collect( Collectors.toCollection(ArrayList::new));
    }

    /**
     * Evaluates the ruleset, returning a list of associated features
     * and the CapabilityResult enum.
     *
     * @param svrInstance addressable instance
     * @param partitionService reference to the Partition service
     * @param hostInfo predicate
     * @return a capability response
     */
    public CapabilityResult evaluate(final GlsServerInstance svrInstance, final PartitionService partitionService, final HostMatchCriteria hostInfo ) {
        if ( this.linearRules ) {
            return evaluateLinear( svrInstance, partitionService, hostInfo );
        } else {
            return evaluateByHostId( svrInstance, partitionService, hostInfo );
        }
    }
    /**
     * Evaluates the hostinfo against the rule set using hash map of
     * HostId criteria to first match on a HostId matcher.
     *
     * @param svrInstance         GlsServerInstance, addressable caci instance
     * @param partitionService   external service used to retrieve feature licenses
     * @param hostInfo            the host to evaluate
     */
    private CapabilityResult evaluateByHostId( final GlsServerInstance svrInstance, final PartitionService partitionService, final HostMatchCriteria hostInfo ) {
        var itemSet = new LinkedHashSet<String>();
        var features = new ArrayList<FeatureInfo>();
        var evaluation = LicenseEvaluation.create( this.modelName, hostInfo );
        var applied = new HashSet<LicenseRule>();
        // Iterate HostIds to quickly find matching rules, applying each rule once. An ALLOW or DENY
        // result stops the evaluation. Afterwards, evaluate all AnyMatchers.
        for ( var hostId : hostInfo.getHostIds() ) {
            var rule = this.hostidRules.get( hostId);
            if ( rule != null && applied.add( rule ) ) {
                RuleAction result = applyRule( partitionService, svrInstance, rule, itemSet, features, evaluation );
                switch (result) {
                    case ALLOW:
                        return CapabilityResult.of( this.getModelName(), new ArrayList<>(itemSet), features, this.getPartitionNames(), this.partitionMap );
                    case DENY:
                        return CapabilityResult.of(this.getModelName(), this.getPartitionNames(), this.partitionMap );
                }
            }
        }
        // Look through the simple AnyMatchers.
        for ( var rule : this.onAny ) {
            RuleAction result = applyRule( partitionService, svrInstance, rule, itemSet, features, evaluation );
            switch (result) {
                case ALLOW:
                    return CapabilityResult.of(this.getModelName(), new ArrayList<>(itemSet), features, this.getPartitionNames(), this.partitionMap );
                case DENY:
                    return CapabilityResult.of(this.getModelName(), this.getPartitionNames(), this.partitionMap );
            }
        }
        // Finish
        return CapabilityResult.of( this.getModelName(), new ArrayList<>(itemSet), features, this.getPartitionNames(), this.partitionMap );
    }

    private RuleAction applyRule( final PartitionService partitionService,
                                  final GlsServerInstance svrInstance,
                                  final LicenseRule rule,
                                  LinkedHashSet<String> itemSet,
                                  List<FeatureInfo> features,
                                  LicenseEvaluation eval ) {
        // check if this rule has cached features, if so then add them to final list features.
        // If no features in cache (there may be cached partition result which yields empty),
        // only then, call the partition service to get features.
        var action = rule.getAction();
        if ( action != RuleAction.DENY ) {
            if ( rule.getFeatureSet().hasCachedFeatures() ) {
                features.addAll( rule.getFeatureSet().getDesiredFeatures() );
            }
            else if ( rule.getFeatureSet().hasPartitions() ) {
                var pfeats = partitionService.fetchFeatures( svrInstance, rule.getFeatureNames() );
                if ( !pfeats.isEmpty() ) {
                    rule.getFeatureSet().setDesiredFeatures( pfeats );
                }
                features.addAll( pfeats );
            }
        }
        // apply the rule.
        switch ( action ) {
            case ALLOW:
                eval.grant( rule.getName(), rule.getId() );
                if ( !rule.getFeatureNames().isEmpty() ) {
                    itemSet.addAll( rule.getFeatureNames() );
                }
                break;
            case DENY:
                eval.deny( rule.getName(), rule.getId() );
                break;
            case QUEUE:
                eval.queue( rule.getName(), rule.getId() );
                if ( !rule.getFeatureNames().isEmpty() ) {
                    itemSet.addAll( rule.getFeatureNames() );
                }
                break;
            default:
                break;
        }
        if ( eval.hasEntries() ) {
            CacheRegistry.logger().licensing( MSG[ 9 ] + eval );
        }
        return action;
    }
    /**
     * Evaluates the ruleset, returning a list of associated features
     * and the CapabilityResult enum.
     *
     * @param svrInstance GlsServerInstance, addressable caci instance
     * @param partitionService reference to the Partition service
     * @param hostInfo predicate
     * @return a capability response
     */
    private CapabilityResult evaluateLinear( final GlsServerInstance svrInstance, final PartitionService partitionService, final HostMatchCriteria hostInfo ) {
        var itemSet = new LinkedHashSet<String>();
        var features = new ArrayList<FeatureInfo>();
        var evaluation = LicenseEvaluation.create( this.modelName, hostInfo );
        for ( var rule : this.onRules ) {
            if ( rule.matches( hostInfo) ) {
                RuleAction result = applyRule( partitionService, svrInstance, rule, itemSet, features, evaluation );
                switch (result) {
                    case ALLOW:
                        return CapabilityResult.of(this.getModelName(), new ArrayList<>(itemSet), features, this.getPartitionNames(), this.partitionMap );
                    case DENY:
                        return CapabilityResult.of(this.getModelName(), this.getPartitionNames(), this.partitionMap );
                }
            }
        }
        if ( evaluation.hasEntries() ) {
            CacheRegistry.logger().licensing( MSG[ 6 ] + evaluation );
        }
        // finish the request
        return CapabilityResult.of( this.getModelName(), new ArrayList<>(itemSet), features, this.getPartitionNames(), this.partitionMap );
    }

    public String getModelName() {
        return this.modelName;
    }

    public PartitionList getPartitionList() {
        return this.partitionList;
    }

    public List<LicenseRule> getOnRules() {
        return this.onRules;
    }

    /**
     * Returns the index of HostId rules.
     * @return map of HostIds to rules
     */
    public Map<HostId, LicenseRule> getHostidRules() {
        return this.hostidRules;
    }

    @Override
    public String toString() {
        return MSG[ 2 ] + this.modelName + '\'' +
                MSG[ 10 ] + this.partitionList +
                MSG[ 12 ] + this.onRules +
                MSG[ 11 ] + this.linearRules +
                MSG[ 13 ] + this.onAny +
                MSG[ 1 ] + this.hostidRules +
                '}';
    }

    private static final String[] MSG;

    // Decodes the message table from its packed, length-prefixed blocks.
    static {
        String[] decoded = new String[ 14 ];
        int count = 0;
        String[] packed = { "", "" };
        int[] keys = { 21, 26 };
        char[] firstLengths = { '\u0019', '\n' };
        int[] mask = { 51, 78, 90, 85, 57, 55, 55 };
        for ( int block = 0; block < packed.length; block++ ) {
            String source = packed[ block ];
            char length = firstLengths[ block ];
            int pos = 0;
            while ( true ) {
                if ( source.isEmpty() ) break;
                char[] chars = source.substring( pos, pos + length ).toCharArray();
                for ( int j = 0; j < chars.length; j++ ) {
                    chars[ j ] = (char) (chars[ j ] ^ (keys[ block ] ^ mask[ j % 7 ]));
                }
                decoded[ count++ ] = new String( chars ).intern();
                pos += length;
                if ( pos >= source.length() ) {
                    break;
                }
                length = source.charAt( pos );
                pos++;
            }
        }
        MSG = decoded;
    }

    public void clearDesiredFeatures( ) {
        this.onRules.forEach( r -> r.getFeatureSet().clearCachedFeatures() );
    }
 }
