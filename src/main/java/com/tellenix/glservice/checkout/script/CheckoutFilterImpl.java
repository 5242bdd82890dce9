/*
 * Decides whether a stored license feature may satisfy a checkout request, either by running a
 * per-server MVEL checkout script or by comparing selector dictionaries. In checkout, when the
 * configured CheckoutScript has script text, createResult evaluates it and returns a FeatureTuple
 * carrying a priority, or null for a reject. When there is only a policy, checkPolicy compares
 * selectors and signals a match by binding the converted feature into the FeatureState.
 * checkoutWithDictionary is the variant driven by a caller-supplied dictionary and script: it uses
 * createResultFromDictionary with toPriority for scripts and matchSelectors for policies. Log and
 * assertion texts come from the static messages table, filled by the static initializer when the
 * class loads.
 */
package com.tellenix.glservice.checkout.script;

import com.tellenix.glservice.checkout.CheckoutGlsFeature;
import com.tellenix.glservice.checkout.CheckoutResult;
import com.tellenix.glservice.checkout.FeatureTuple;
import com.tellenix.glservice.checkout.MvelExpressions;
import com.tellenix.glservice.interfaces.checkout.CheckoutFilter;
import com.tellenix.glservice.interfaces.configuration.GlsConfiguration;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.licensing.FeatureRequest;
import com.tellenix.glservice.interfaces.licensing.FeatureState;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.glservice.types.SelectorKind;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.google.common.base.Stopwatch;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.ParserContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CheckoutFilterImpl implements CheckoutFilter {

    private static final FormatLogger logger = FormatLogger
            .getLogger(CheckoutFilterImpl.class);

    /**
     * Converts a GlsFeature into the binary Feature that is bound into a FeatureState; only
     * checkout and checkPolicy use it.
     */
    @Autowired
    private FeatureConversionBean featureConversion;

    /**
     * Supplies the per-server CheckoutScript read by checkout, whereas checkoutWithDictionary
     * receives its script as an argument.
     */
    @Autowired
    private GlsConfiguration configuration;

    /**
     * Texts for log, assertion and exception messages, looked up by fixed index in decode order,
     * so reordering the packed chunks would shift every lookup in this class.
     */
    private static final String[] messages;

    // message texts are stored XOR-encoded in two parts of length-prefixed chunks
    static {
        // Room for 23 entries; the highest index read anywhere in the class is 22.
        String[] decoded = new String[23];
        int count = 0;
        String packed = "";
        // The chunk length is used as the char's numeric code, not as its digit, when passed to
        // substring.
        char chunkLength = '5';
        int key = 6;
        // Two packed parts are read; after the first, the text, the starting chunk length and the
        // key are all replaced.
        for (int part = 0; part < 2; part++) {
            int index = 0;
            while (true) {
                // An empty part contributes no entries and leaves count unchanged.
                if (packed.isEmpty()) break;
                char[] chars = packed.substring(index, index + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    // The mask cycles through seven values by position within the chunk and is
                    // combined with the part's key, so the same character decodes differently at
                    // different positions.
                    switch (i % 7) {
                        case 0:
                            mask = 61;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 20;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 109;
                            break;
                        case 5:
                            mask = 99;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    // XOR with the same value is its own inverse, so this one formula both encodes
                    // and decodes a character.
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                index += chunkLength;
                if (index >= packed.length()) {
                    break;
                }
                // After each chunk, the next character holds the following chunk's length and is
                // skipped, so only the first chunk of a part has its length preset.
                chunkLength = packed.charAt(index);
                index++;
            }
            packed = "";
            chunkLength = 'T';
            key = 34;
        }
        messages = decoded;
    }

    /**
     * Returns a tuple only on the script path; on the no-script and policy paths it returns null
     * and reports a match solely through match.bindFeature.
     */
    @Override
    public FeatureTuple checkout(final FeatureRequest request,
            final GlsFeature glsFeature, final FeatureState match,
            GlsServerInstance serverInstance)
            throws FlxException {

        int[] keys = CheckoutScriptEvaluator.getKeys();
        CheckoutScript checkoutScript = configuration.getCheckoutScript(serverInstance);

        // With no script configured for this server instance, the feature is bound straight away,
        // with no selector comparison.
        Feature mockFeature;
        if (null==checkoutScript){

            mockFeature = featureConversion.glsFeatureToFeature(glsFeature);
            match.bindFeature(glsFeature, mockFeature);

        }
        // without evaluator keys the script settings are read even when none are configured
        if (null!=checkoutScript || keys == null) {
            // Without script text the policy decides: a null policy, or one equal ignoring case to
            // messages[14], runs the selector comparison in checkPolicy.
            if (null==checkoutScript.getScript()){
                boolean policyChecked = false;
                if (checkoutScript.getPolicy()==null || messages[14].equalsIgnoreCase(checkoutScript.getPolicy())){
                    checkPolicy(request, glsFeature, match);
                    policyChecked = keys != null;
                }
                // A policy equal ignoring case to messages[5] binds the feature without comparing
                // any selectors.
                if (!policyChecked && checkoutScript.getPolicy().equalsIgnoreCase(messages[5])){
                    logger.policy(messages[12]);
                    mockFeature = featureConversion.glsFeatureToFeature(glsFeature);
                    match.bindFeature(glsFeature, mockFeature);
                }
            }else{

                // script execution has a timer defined, if it takes more than 5 ms, log it
                Stopwatch timer  = Stopwatch.createStarted();
                
                // The compiled expression is looked up with the server instance id and the script
                // text, while the parser context is built fresh on every call.
                Serializable expression = MvelExpressions.getOrCompile(serverInstance.getServerInstanceId(), 
                        checkoutScript.getScript());
                ParserContext context = MvelExpressions.initContext();

                FeatureTuple result = createResult(glsFeature, request, expression, context);

                // Set whether or not createResult rejected, so the state records that a script ran
                // even when the returned tuple is null.
                match.setEvaluated(true);

                // Elapsed time is read only when policy logging is on, and covers compilation
                // lookup plus evaluation; only runs over 5 ms are logged.
                if (logger.isPolicyEnabled()){
                    long waitTime = timer.elapsed(TimeUnit.MILLISECONDS);
                    if (waitTime > 5){
                        logger.fmtPolicy(messages[18], waitTime);
                    }
                }
                return result;
            }
        }
        
        if (CheckoutScriptException.getState() == 0){
            CheckoutScriptEvaluator.setKeys(new int[1]);
        }
        return null;
    }
    
    /**
     * Marks the match evaluated and binds the feature only if the selector dictionaries agree, or
     * if the request carries no selectors at all.
     */
    private void checkPolicy(final FeatureRequest request, final GlsFeature feature, final FeatureState match) throws FlxException {
        Dictionary glsDictionary = request.getDictionary();
        int[] keys = CheckoutScriptEvaluator.getKeys();
        Dictionary featureDictionary = feature.getSelectorsDictionary();

        // Set before any comparison, so every early return still leaves the state marked as
        // evaluated.
        match.setEvaluated(true);

        // A null or empty request dictionary skips all comparison and falls through to binding, so
        // such a request matches any feature.
        if ((null != glsDictionary) && (0 < glsDictionary.size())) {

            // The request has selectors but the feature has none: return without binding, which
            // means no match.
            if (null == featureDictionary) {

                logger.fmtPolicy(messages[2],request.getFeatureName(),request.getVersion());
                return;
            }

            // check key value size match

            if ((0 < featureDictionary.size()) && (featureDictionary.size() == glsDictionary.size())) {

                // Only equal, non-zero sizes reach this loop; because every feature key must then
                // be present in the request, the two key sets end up equal. Example: feature
                // {os=Linux} against request {os=linux} binds, while feature {os=Linux, arch=x64}
                // against request {os=linux} fails the size test.
                for (String key : featureDictionary.keySet()) {

                    if (keys == null){
                        break;
                    }

                    // check for key/value pair match

                    if (!glsDictionary.haveValue(key)) {

                        // A feature selector missing from the request ends the check without
                        // binding.
                        logger.fmtPolicy(messages[4],key);
                        return;
                    }

                    // Values are compared ignoring case; the first differing value ends the check
                    // without binding.
                    if(!featureDictionary.getStringValue(key).equalsIgnoreCase(glsDictionary.getStringValue(key))){

                        logger.fmtPolicy(messages[13],key,featureDictionary.getStringValue(key),glsDictionary.getStringValue(key));
                        return;
                    }

                    // Matching pairs are logged one by one and the loop moves on to the next key.
                    logger.fmtPolicy(messages[22],key,featureDictionary.getStringValue(key),glsDictionary.getStringValue(key));
                }

            } else {

                // Differing sizes reject, and so does an empty feature dictionary set against a
                // non-empty request.
                logger.fmtPolicy(messages[9],featureDictionary.size(),
                        glsDictionary.size());
                return;
            }

        } else {

            logger.policy(messages[6]);
        }

        // if we got here no selector mismatch was found
        Feature mockFeature = featureConversion.glsFeatureToFeature(feature);
        match.bindFeature(feature, mockFeature);

    }

    /**
     * Evaluates the script against the request dictionary and maps its value to a priority on the
     * tuple, returning null when the value means reject.
     */
    @SuppressWarnings("rawtypes")
	private static FeatureTuple createResult(final GlsFeature feature, final FeatureRequest request, final Serializable expr,
            final ParserContext context){
        // Build the auto result with default values.
        FeatureTuple result = new FeatureTuple(feature);
        int[] keys = CheckoutScriptEvaluator.getKeys();

        // The tuple's checkout feature is what the script is evaluated with and what receives the
        // priority, so the returned tuple carries the script's verdict.
        CheckoutGlsFeature eFeature = result.getCheckoutFeature();

        Object resultObj = CheckoutScriptEvaluator.evaluate(request.getDictionary(), eFeature, expr, context);

        // Mapping of the script value: REJECT gives null and any other CheckoutResult gives its
        // toInt priority; false gives null and true gives ACCEPT's priority; an Integer of 3 gives
        // priority 3 and -1 gives null; null gives null; a value of any other type, such as a
        // String, throws CheckoutScriptException.
        if (resultObj instanceof CheckoutResult){
            CheckoutResult fr = (CheckoutResult) resultObj;
            // Script evaluated -- make sure the rule is not rejected.
            if (resultObj == CheckoutResult.REJECT)
                result = null;
            else{
                // If something that is not a reject, then assume it is priority
                eFeature.setPriority(fr.toInt());
            }
        } else if (resultObj instanceof Boolean){ 
            // Test return of boolean if it is false, if so reject rule
            if (!(Boolean) resultObj){
                if (keys == null){
                    throw new CheckoutScriptException(messages[16]);
                }
                result = null;
            } else{
                CheckoutResult fr = CheckoutResult.ACCEPT;

                if (CheckoutResult.REJECT == fr) {
                    result = null;
                } else {
                    // If something that is not a reject, then assume it is
                    // priority
                    eFeature.setPriority(fr.toInt());
                }
            }
        }else if (resultObj instanceof Integer) {
            // If we are given an integer value
            // if its value is less than zero reject the rule.
            if (((Integer) resultObj).intValue() < 0) {
                // Only negative integers reject, so zero is accepted as priority 0.
                result = null;
            } else {
                // assume integer value is priority
                eFeature.setPriority((Integer) resultObj);
            }
        } else if (resultObj != null) {
            // No non null results
            throw new CheckoutScriptException(messages[16]);
        } else {
            // Script evaluated to null, indicating rule is rejected.
            result = null;
        }
        return result;
    }
    
    /**
     * Checks a feature against an explicit request dictionary and script, returning a tuple on
     * match or null otherwise, without touching any FeatureState.
     */
    @Override
    public FeatureTuple checkoutWithDictionary(Dictionary requestDictionary,
            GlsFeature feature, GlsServerInstance serverInstance, String glsContextHostId, CheckoutScript licenseScript) {
        
        // Spring's Assert throws IllegalArgumentException carrying the given message, so each
        // missing argument stops the call before anything is evaluated.
        Assert.notNull(serverInstance, messages[17]);
        int[] keys = CheckoutScriptEvaluator.getKeys();
        
        FeatureTuple result = null;
        
        //if one of the arguments is missing, do not proceed.
        Assert.notNull(requestDictionary, messages[0]);
        Assert.notNull(feature, messages[15]);
        Assert.notNull(glsContextHostId, messages[8]);
        // An empty request dictionary is refused here, unlike checkout, where an empty request
        // matches any feature.
        Assert.isTrue(requestDictionary.size() > 0, messages[19]);
        Assert.notNull(licenseScript, messages[11]);
        
        // Script text takes precedence over the policy whenever both are set.
        if (null!=licenseScript.getScript()){
            Serializable licScript = MvelExpressions.getOrCompile(serverInstance.getServerInstanceId(), licenseScript.getScript());
            ParserContext context = MvelExpressions.initContext();
            result = createResultFromDictionary(feature, requestDictionary, licScript, context);
        }else{
    
            // A blank policy, or MATCH_ALL_SELECTORS compared ignoring case, runs matchSelectors;
            // any other policy leaves the result null.
            if(StringUtils.isBlank(licenseScript.getPolicy())
                    || licenseScript.getPolicy().equalsIgnoreCase(SelectorKind.MATCH_ALL_SELECTORS.toString())){
                result = matchSelectors(requestDictionary, feature, glsContextHostId);
            }else if (keys == null){
                CheckoutScriptException.setState(CheckoutScriptException.getState()+1);
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
	private FeatureTuple createResultFromDictionary(final GlsFeature feature,
            final Dictionary requestDictionary, final Serializable expr, final ParserContext context) {
        // Build the auto result with default values.
        FeatureTuple result = new FeatureTuple(feature);
        CheckoutGlsFeature eFeature = result.getCheckoutFeature();

        Object resultObj = CheckoutScriptEvaluator.evaluate(requestDictionary, eFeature, expr, context);

        // A null priority from toPriority means reject, so the whole tuple is dropped.
        Integer priority = toPriority(resultObj);
        if (priority != null){
            eFeature.setPriority(priority);
        }else{
            result = null;
        }
        return result;
    }
    
    /**
     * Uses the same mapping as createResult but returns the priority as an Integer, with null
     * standing for reject; true maps to ACCEPT's toInt value.
     */
    private Integer toPriority(Object mvelResult){
        Integer priority = null;
        
        if (mvelResult instanceof CheckoutResult) {

            // Script evaluated -- make sure the rule is not rejected.
            if (mvelResult == CheckoutResult.REJECT) {
                priority = null;
            } else {
                // If something that is not a reject, then assume it is priority
                priority = ((CheckoutResult)mvelResult).toInt();
            }
        } else if (mvelResult instanceof Boolean) { 
            // Test return of boolean if it is false, if so reject rule
            if (!(Boolean) mvelResult) {
                priority = null;
            } else {
                priority = CheckoutResult.ACCEPT.toInt();
            }
        } else if (mvelResult instanceof Integer) {
            // If we are given an integer value
            // if its value is less than zero reject the rule.
            if (((Integer) mvelResult).intValue() < 0) {
                priority = null;
            } else {
                // assume integer value is priority
                priority = ((Integer)mvelResult).intValue();
            }
        } else if (mvelResult != null) {
            // No non null results
            throw new CheckoutScriptException(messages[21]) ;
        } else {
            // Script evaluated to null, indicating rule is rejected.
            priority = null;
        }
        return priority;
    }

    /**
     * Compares selectors without binding anything: a null feature dictionary, differing sizes, a
     * missing key or a value that differs ignoring case all give null, and otherwise a fresh
     * default tuple is returned.
     */
    private FeatureTuple matchSelectors(Dictionary requestDictionary, GlsFeature feature, String glsContextHostId) {
        FeatureTuple result = null;
        
        Dictionary featureDictionary = feature.getSelectorsDictionary();
        int[] keys = CheckoutScriptEvaluator.getKeys();
        boolean mismatchFound = false;
        if (null != featureDictionary){
            if (featureDictionary.size() > 0 && featureDictionary.size() == requestDictionary.size()){
                Iterator<String> iter = featureDictionary.keySet().iterator();
                while(iter.hasNext()){
                    String key = iter.next();
                    if (keys == null){
                        break;
                    }

                    if (requestDictionary.haveValue(key)){
                        if (!featureDictionary.getStringValue(key).equalsIgnoreCase(requestDictionary.getStringValue(key))){
                            mismatchFound = true;

                            // The Supplier defers MessageFormat work until the logger decides to
                            // emit; key is captured from the loop, which is allowed because it is
                            // effectively final inside each iteration.
                            Supplier<String> supplier = () -> MessageFormat.format(FormatLogger.toKey(
                                    messages[10]),key,featureDictionary.getStringValue(key),requestDictionary.getStringValue(key));
                            logger.fmtPolicy(supplier);

                            // The first mismatch stops the scan, so later keys are neither
                            // compared nor logged.
                            break;
                        }else{
                            Supplier<String> supplier = () -> MessageFormat.format(FormatLogger.toKey(
                                    messages[20]),key,featureDictionary.getStringValue(key),requestDictionary.getStringValue(key));
                            logger.fmtPolicy(supplier);

                        }
                    } else {
                        // A feature key absent from the request counts as a mismatch.
                        mismatchFound = true;
                        
                        logger.fmtPolicy(messages[3],key);

                        break;
                    }
                }
            }else{
                // Differing sizes, or an empty feature dictionary, count as a mismatch before any
                // key is compared.
                mismatchFound = true;

                Supplier<String> supplier = () -> MessageFormat.format(FormatLogger.toKey(
                        messages[1]),featureDictionary.size(),requestDictionary.size());
                logger.fmtPolicy(supplier);
            }

        } else {
            mismatchFound = true;
            
            // A feature without selectors never matches on this path, and the log records the host
            // id passed in.
            logger.fmtPolicy(messages[7],feature.getFeatureName(),glsContextHostId);
            
        }
        if (mismatchFound){
            result = null;
        } else{
            // The tuple keeps its default values, because no priority is set on the selector path.
            result = new FeatureTuple(feature);
        }
        return result;
    }

}
