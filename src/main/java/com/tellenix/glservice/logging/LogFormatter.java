/*
 * Builds one-line text descriptions of persistence entities (server instances, features, clients,
 * usages) and of license protocol records (capability requests and responses, sync messages,
 * client syncs), and writes them to a FormatLogger at debug, trace or warn level. Fixed text
 * fragments come from a 71-entry string table that the static initializer builds once. The same
 * initializer reads the verbose and debugMode switches from system properties whose names are
 * table entries. Most entity formatters print either the full toString (verbose) or a few key
 * fields. The record log methods check isDebugEnabled before building any text, and several
 * methods branch on whether the shared static loggers array is null.
 */
package com.tellenix.glservice.logging;

import com.tellenix.glservice.conversions.TimestampConversions;
import com.tellenix.glservice.exceptions.ServiceBusyDataAccessException;
import com.tellenix.glservice.interfaces.persistence.GlsClient;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSlice;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.SharedConstants.RequestOperation;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.ClientSync;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.FeatureSync;
import com.tellenix.lm.binary.MeteredFeature;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.SyncAcknowledgmentRecord;
import com.tellenix.lm.binary.SyncMessageRecord;
import com.tellenix.lm.binary.SyncRequestRecord;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.persistence.OptimisticLockException;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.springframework.orm.jpa.JpaSystemException;

/**
 * Static methods for formatting log entries of various entities and records.
 */
public class LogFormatter {

   /**
    * Shared static state: the static initializer sets this to a new five-slot array, so it is
    * non-null unless setLoggers is later given null. Many methods below read it once into a local
    * and choose between returning early and appending extra text based on its nullness.
    */
   private static FormatLogger[] loggers;
   public static void setLoggers(FormatLogger[] newLoggers) {
	   loggers = newLoggers;
   }
   
   public static FormatLogger[] getLoggers()
   { return loggers; }


	// returns the given exception unchanged
	private static ServiceBusyDataAccessException wrapException(ServiceBusyDataAccessException e)
	{
		return e;
	}
 

    /**
     * Yields the empty string for a null value; otherwise the table prefix, the label and
     * value.toString() are concatenated, so a value of 42 with label "n" ends in "n42".
     */
    public static String format(@Nonnull final String label, final Object value)
    {
    	String result = "";
    	try {
    		if (value != null) result = messages[37] + label + "" + value;
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * Unlike format(label, value), an empty string value is treated the same as null and leaves
     * the result empty.
     */
    public static String labelText(@Nonnull final String label, final String value)
    {
    	String result = "";
    	try {
    		if  ((value == null) || value.isEmpty());
        	else 
        	{
        		result = messages[37] + label + "" + value;
        	}
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * A null instance yields the table's default text; verbose mode prints the whole object,
     * otherwise only its server instance id is appended.
     */
    public static String format(GlsServerInstance instance)
    {
    	String result = messages[42];
        try {
			if (instance != null)
			{
				result = (!verbose) ? (messages[32] + instance.getServerInstanceId()) : messages[5] + instance;
			}
			} 
		catch (ServiceBusyDataAccessException e) {
			throw wrapException(e);
			}
		return result;
    }

    /**
     * A null feature yields the empty string. A lazily loaded EclipseLink value holder that is not
     * yet instantiated gets a fixed placeholder, and none of its getters are called.
     */
    public static String format(GlsFeature feature)
    {
    	String result = "";
    	try {
    		if (feature == null)
    		{
    		}
    		else if ((feature instanceof ValueHolderInterface) && (!((ValueHolderInterface) feature).isInstantiated())) result = messages[9];
    		else if (verbose) result = messages[10] + feature;
    		else result = MessageFormat.format(messages[3], feature.getFeatureName(), feature.getFeatureVersion(), feature.getFeatureCount(), feature.getFeatureId());
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * Follows the same null, uninstantiated and verbose checks as format(GlsFeature), but uses its
     * own table entries and adds getUsed() as a fifth pattern argument.
     */
    public static String describeUsedFeature(GlsFeature feature)
    {
    	String result = "";
    	try {
    		if (feature == null)
    		{
    		}
    		else if ((feature instanceof ValueHolderInterface) && (!((ValueHolderInterface) feature).isInstantiated())) result = messages[50];
    		else if (verbose) result = messages[60] + feature;
    		else result = MessageFormat.format(messages[14], feature.getFeatureName(), feature.getFeatureVersion(), feature.getFeatureCount(), feature.getFeatureId(), feature.getUsed());
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * Returns the table default when the client is null; the compact form shows only the client id
     * and the host id it requested with.
     */
    public static String formatClient(GlsClient client)
    {
    	String result = messages[31];
    	try {
    		if (client == null)
    		{
    		}
    		else if ((client instanceof ValueHolderInterface) && (!((ValueHolderInterface) client).isInstantiated())) result = messages[62];
    		else if (verbose) result = messages[53] + client;
    		else result = messages[2] + client.getId() + messages[56] + client.getRequestHostid() + "";
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * Slice fields are separated by single spaces, so name "f", version "1.0" and slice 3 give "f
     * 1.0 3" after the table prefix.
     */
    public static String format(GlsFeatureSlice featureSlice)
    {
    	String result = messages[47];
    	try {
    		if (featureSlice != null)
    		{
    			result = messages[27] + featureSlice.getFeatureName() + " " + featureSlice.getFeatureVersion() + " " + featureSlice.getSlice() + "";
    		}
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return result;
    }

    /**
     * Objects.toString renders a null id as "null" instead of throwing.
     */
    public static String describeUsage(GlsUsage usage) 
    {
    	String result = "";
        try {if (usage == null) {
		}
		else if (verbose) 
		{
			result = messages[48] + usage.toString();
		}
		else result = messages[1] + Objects.toString(usage.getId());
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
		return result;
    }

    /**
     * Null or empty lists return a fixed table entry before the builder is created; the closing
     * ']' is appended only after the loop runs.
     */
    public static String describeUsages(List<GlsUsage> usages) 
    {
		FormatLogger[] loggers = getLoggers();

    	try {
    		if (usages == null || usages.isEmpty()) return messages[38];
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
    	StringBuilder builder = new StringBuilder("");
    	for (GlsUsage usage : usages) {
    		// When the loggers array is null, the loop returns whatever has been built so far,
    		// without the trailing ']'.
    		if (loggers == null) return builder.toString();
    		// A space separates entries once the builder holds more than one character, that is,
    		// from the second usage on.
    		if (builder.length() > 1) builder.append(' ');
    		// Each usage must have a feature, because its name and version are read without a null
    		// check.
    		GlsFeature feature = usage.getFeature();
    		builder.append(messages[41]);
    		builder.append(messages[64]);
    		builder.append(feature.getFeatureName());
    		builder.append(messages[34]);
    		builder.append(feature.getFeatureVersion());
    		builder.append(']');
    		builder.append(messages[15]);
    		builder.append(usage.getUsageKind());
    		builder.append(messages[29]);
    		builder.append(usage.getUseCount());
    	}
    	builder.append(']');
    	return builder.toString();
    }

    /**
     * The stack frames are joined with newlines, so a three-frame trace adds three lines after the
     * message and separator.
     */
    public static void traceException(FormatLogger log, String message, Throwable t)
    {
        log.trace(message + messages[36] + Arrays.stream(t.getStackTrace())
                .map(Objects::toString)
                .collect(Collectors.joining("\n")));
    }

    /**
     * Checks run in a fixed order, so ServiceBusyDataAccessException is recognised first even if
     * it is also a subtype of a later type.
     */
    public static String describeException(Throwable t)
    {
    	try {
    		if (t instanceof ServiceBusyDataAccessException) return messages[55];
    		// For a DatabaseException this branch always returns, choosing between the
    		// communication-failure text and the general database text.
    		if (t instanceof DatabaseException) 
    		if (((DatabaseException) t).isCommunicationFailure()) return messages[8];
    		else return messages[22];
    		if (t instanceof JpaSystemException) return messages[61];
    		// Both the JPA and the EclipseLink OptimisticLockException types map to the same text.
    		if ((t instanceof OptimisticLockException) || t instanceof org.eclipse.persistence.exceptions.OptimisticLockException)
    		{
    			return messages[21];
    		}
        final String className = t.getClass().getSimpleName();
        // Matches only on the simple class name, so an exception class from any package with that
        // name gets this text.
        if (messages[26].equals(className))
        {
        	return messages[24];
        }
        // Exceptions that match no rule fall back to ExceptionUtil.toString.
        return ExceptionUtil.toString(t);
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
    }

    /**
     * ServiceBusyDataAccessException is dropped without any output. Other exceptions are logged at
     * warn level, or at trace level with the stack when tracing is enabled.
     */
    public static void logException(FormatLogger log, final String message, final Throwable t)
    {
		FormatLogger[] loggers = getLoggers();

        if (t instanceof ServiceBusyDataAccessException)
        {
        	return;
        }
        else if (t instanceof DatabaseException)
        {
            DatabaseException de = (DatabaseException) t;
            // communication failures are not logged
            if (!de.isCommunicationFailure())
            {
            	if (log.isTraceEnabled())
            	{
            		traceException(log, message, t);
            		if (loggers == null) log.warn(message + messages[36] + ExceptionUtil.toString(t));
            	}
            	else log.warn(message + messages[36] + ExceptionUtil.toString(t));
            }
            // With the loggers array set, a DatabaseException stops here, so the later generic
            // branches cannot log it a second time.
            if (loggers != null) return;
        }
        // The JPA branch runs only with tracing enabled, and it reports the root cause instead of
        // the wrapper.
        if ((t instanceof JpaSystemException) && log.isTraceEnabled())
        {
            // log the root cause of exceptions wrapped in Spring exceptions
            log.warn(message + messages[36] + ((JpaSystemException) t).getRootCause());
            if (loggers != null) return;
        }
        if (log.isTraceEnabled())
        {
        	traceException(log, message, t);
        	if (loggers != null) return;
        }
        // Reached when tracing is off, or when the loggers array is null; it logs the exception as
        // a single line.
        log.warn(message + messages[36] + ExceptionUtil.toString(t));
    }

    /**
     * An id "A" with 2 copies gives "A 2]"; the trailing bracket separates entries when several
     * ids are joined with no delimiter.
     */
    private static String describeActivationId(ActivationId id)
    {
        StringBuilder rVal = new StringBuilder("");
        rVal.append(id.getId());
        rVal.append(' ');
        rVal.append(id.getCopies());
        rVal.append(']');
        return rVal.toString();
    }

    /**
     * Name, version and count are separated by spaces, and a partial feature gets an extra table
     * suffix; two closing brackets are always appended.
     */
    private static String describeFeatureInfo(FeatureInfo feature)
    {
        StringBuilder rVal = new StringBuilder("");
        try {
			rVal.append(feature.getName());
			rVal.append(' ');
			rVal.append(feature.getVersion());
			rVal.append(' ');
			rVal.append(feature.getLongCount());
			if (feature.getPartial())
				rVal.append(messages[44]);
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
        rVal.append(']');
        rVal.append(']');
        return rVal.toString();
    }

    /**
     * String concatenation turns the interval into text, so a null interval prints as "null".
     */
    private static String describeBorrowInterval(CapabilityRequestRecord request)
    {
        return request.getBorrowInterval() + "";
    }

    /**
     * A non-null unit prints as its enum constant name in lower case followed by a table suffix;
     * null falls back to a fixed table entry.
     */
    private static String describeBorrowGranularity(CapabilityRequestRecord request)
    {
        ExpirationUnits units = request.getBorrowGranularity();
        try {
			if (units != null)
				return units.name().toLowerCase() + messages[13];
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
        return messages[6];
    }

    /**
     * Delegates with a fixed table entry as the request kind.
     */
    public static void logCapabilityRequest(FormatLogger log, CapabilityRequestRecord request)
    {
    	logCapabilityRequestKind(log, request, messages[67]);
    }
    /**
     * Nothing is built unless debug is enabled. In debugMode the compact record form is logged
     * first, and when the loggers array is set the method stops there; otherwise the full
     * description from describeCapabilityRequest follows.
     */
    public static void logCapabilityRequestKind(FormatLogger log, CapabilityRequestRecord request, String requestKind)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled()) {
    			if (debugMode) {
    				log.debug(request.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			log.debug(describeCapabilityRequest(request, requestKind));
    		}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    }

    /**
     * Null yields the empty string and an empty dictionary yields a fixed table entry. Otherwise
     * the multi-line toString is flattened, so "a=1\nb=2\n" becomes "a=1 b=2".
     */
    public static String describeDictionary(Dictionary dict)
    {
    	try {
    		if (dict == null) return "";
			if (dict.size() == 0)
			{
			    return messages[7];
			}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
        String result = dict.toString();
        result = result.replace('\n', ' ').trim();
        return "" + result + "";
    }

    /**
     * Fields are appended in a fixed order: name, version, count, feature id, then the permanent
     * or expiration part.
     */
    public static String describeServedFeature(Feature feature)
    {
        StringBuilder rVal = new StringBuilder();
        FormatLogger[] loggers = getLoggers();
        rVal.append(feature.getName());
        rVal.append(' ');
        rVal.append(feature.getVersion());
        rVal.append(' ');
        try {
        	// An uncounted ServedFeature with a count of zero gets a table entry in place of the
        	// numeric count.
        	if (feature.isUncounted() && ((Object) feature instanceof ServedFeature) && feature.getLongCount() == 0L)
        	{
        		rVal.append(messages[20]);
        		if (loggers == null) rVal.append(feature.getLongCount());
        	}
        	else rVal.append(feature.getLongCount());
        	rVal.append(messages[18]);
        	rVal.append(feature.getFeatureId());
        	rVal.append(' ');
        	// A permanent feature is shown with a table entry, and its expiration date follows
        	// only when the loggers array is null; every other feature always shows its date.
        	if (feature.isPermanent())
        	{
        		rVal.append(messages[69]);
        		if (loggers == null)
        		{
        			rVal.append(messages[68]);
        			rVal.append(feature.getExpirationDate());
        		}
        	}
        	else
        	{
        		rVal.append(messages[68]);
        		rVal.append(feature.getExpirationDate());
        	}
        	String result = rVal.toString();
        	if (FormatLogger.getLoggers() != null) setLoggers(new FormatLogger[2]);
        	return result;
        } catch (ServiceBusyDataAccessException e){
        	throw wrapException(e);
        }
    }

    /**
     * Builds the request description step by step: source host id, desired features, optional
     * selector and vendor dictionaries, borrow interval and granularity, optional correlation and
     * acquisition ids, flags, operation, activation ids and request kind, then a closing ']'.
     */
    public static String describeCapabilityRequest(CapabilityRequestRecord request, String requestKind)
    {
        StringBuilder rVal = new StringBuilder(messages[51]);
        rVal.append(request.getSourceHostId());
        FormatLogger[] loggers = getLoggers();

        rVal.append(messages[43]);
        FeatureInfo[] desiredFeatures = request.getDesiredFeatures();
    	try {
	        if (desiredFeatures == null || desiredFeatures.length == 0)
	        {
	        	rVal.append(messages[30]);
	        }
	        else
	        {
		        // Joining with empty delimiters relies on each entry ending in "]]" from
		        // describeFeatureInfo to keep the entries apart.
		        final String featureList = Arrays.stream(desiredFeatures)
		                .map(LogFormatter::describeFeatureInfo)
		                .collect(Collectors.joining("", "", ""));
		        rVal.append(featureList);
		        if (loggers == null)
		        {
		        	FormatLogger.setLoggers(new FormatLogger[5]);
		        	rVal.append(messages[30]);
		        }
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        rVal.append(',');
        if (request.haveFeatureSelectorDictionary())
        {
            Dictionary dict = request.getFeatureSelectorDictionary();
            // Only when the request reports a selector dictionary is it fetched and described,
            // between two table entries.
            rVal.append(messages[19]).append(describeDictionary(dict)).append(messages[45]);
        }

        Dictionary dict = request.getVendorDictionary();
    	try {
	        // The vendor dictionary is added only when it is present and has entries, so an empty
	        // one adds nothing.
	        if ((dict != null) && (dict.size() > 0))
	        {
	            rVal.append(messages[65])
	                .append(describeDictionary(dict))
	                .append(messages[37]);
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}

        rVal.append(messages[35]);
        rVal.append(describeBorrowInterval(request));
        rVal.append(messages[59]);
        rVal.append(describeBorrowGranularity(request));
        String correlationId = request.getCorrelationId();
    	try {
	        // The correlation and acquisition ids are optional; each one is appended with its
	        // label only when it is non-null.
	        if (null != correlationId)
	        {
	            rVal.append(messages[52]);
	            rVal.append(correlationId);
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        String acqid = request.getAcquisitionId();
    	try {
	        if (null != acqid)
	        {
	            rVal.append(messages[23]);
	            rVal.append(acqid);
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}

        rVal.append(messages[0]);
        rVal.append(request.isIncremental());
        rVal.append(messages[66]);
        RequestOperation operation = request.getRequestOperation();
    	try {
	        rVal.append(operation);
	        // The request-all flag is meaningful only for PREVIEW, so it is appended only for that
	        // operation.
	        if (operation == RequestOperation.PREVIEW)
	        {
	            rVal.append(messages[25]);
	            rVal.append(request.isRequestAll());
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        rVal.append(messages[17]);
        rVal.append(request.isResponseForced());
        rVal.append(messages[58]);
        String activationIds;
        ActivationId[] requestFeatures = request.getActivationIds();
        if (requestFeatures != null)
        {
	        activationIds = Arrays.stream(requestFeatures)
	                .map(LogFormatter::describeActivationId)
	                .collect(Collectors.joining("", "", ""));
	        // With a null loggers array, the joined ids are replaced by the same fixed entry used
	        // when there are no ids.
	        if (loggers == null) activationIds = messages[38];
        }
        else activationIds = messages[38];
    	try {
	        rVal.append(activationIds);
	        if (requestKind != null) {
	        	rVal.append(messages[70]);
	        	rVal.append(requestKind);
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
    	try {
	        // The selector dictionary is appended a second time, here with its newlines removed
	        // rather than replaced by spaces.
	        if (request.haveFeatureSelectorDictionary()) {
	        	rVal.append(messages[49]);
	        	rVal.append(request.getFeatureSelectorDictionary().toString().replace("\n", ""));
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        rVal.append(']');
        return rVal.toString();
    }

    /**
     * A null or empty feature array gives a fixed entry; otherwise each feature is described by
     * describeServedFeature and the results are concatenated. Lifetime, formatted timestamp,
     * features and status list then fill the pattern.
     */
    public static String describeCapabilityResponse(CapabilityResponseRecord response)
    {
        Feature[] features = response.getFeatures();
        final String servedFeatures;
    	try {
	        if ((features == null) || (features.length == 0))
	        {
	            servedFeatures = messages[38];
	        }
	        else
	        {
	            servedFeatures = Arrays.stream(features)
	                    .map(LogFormatter::describeServedFeature)
	                    .collect(Collectors.joining("", "", ""));
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return MessageFormat.format(messages[39], response.getLifetime(), TimestampConversions.formatTimestamp(response.getLastUpdateTimestamp()), servedFeatures, response.getStatusList());
    }

    /**
     * Follows the same debug-enabled and debugMode flow as logCapabilityRequestKind, but the
     * description goes through fmtDebug with a table pattern.
     */
    public static void logResponse(FormatLogger log, CapabilityResponseRecord response)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled()) {
    			if (debugMode) {
    				log.debug(response.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			log.fmtDebug(messages[63], describeCapabilityResponse(response));
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
    }

    /**
     * With clients present, the host ids are collected into a List, which MessageFormat prints
     * through its toString, for example "[h1, h2]"; otherwise a shorter pattern omits clients.
     */
    public static String describeSyncMessage(SyncMessageRecord sync)
    {
    	try {
    		if (sync.hasClients())
    			return MessageFormat.format(messages[28], TimestampConversions.formatTimestamp(sync.getLastSyncTime()), sync.isOffline(), Arrays.stream(sync.getClients()).map(f -> f.getClientHostId().toString()).collect(Collectors.toList()));
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    	return MessageFormat.format(messages[12], TimestampConversions.formatTimestamp(sync.getLastSyncTime()), sync.isOffline());
    }

    /**
     * Only runs when debug is enabled; in debugMode the compact record is logged first, and the
     * method stops there if the loggers array is set.
     */
    public static void logRecord(FormatLogger log, SyncMessageRecord sync)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled()) {
    			if (debugMode) {
    				log.debug(sync.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			log.debug(describeSyncMessage(sync));
    		}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    }

    /**
     * Logs only the last sync time of the acknowledgment, formatted by TimestampConversions.
     */
    public static void logSyncAcknowledgment(FormatLogger log, SyncAcknowledgmentRecord ack)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled()) {
    			if (debugMode) {
    				log.debug(ack.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			log.fmtDebug(messages[33], TimestampConversions.formatTimestamp(ack.getLastSyncTime()));
    		}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    }

    /**
     * Logs the last sync time, the maximum record count and the two summary flags through one
     * table pattern.
     */
    public static void logSyncRequest(FormatLogger log, SyncRequestRecord sync)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled()) {
    			if (debugMode) {
    				log.debug(sync.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			log.fmtDebug(messages[57], TimestampConversions.formatTimestamp(sync.getLastSyncTime()), sync.getMaxRecords(), sync.isActivationSummaryRequired(), sync.isMeteredUsageSummaryRequired());
    		}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    }

    /**
     * The leading char concatenated with a String builds a String, so name "f1", version "1.0" and
     * count 5 give "[f1 1.0 5]".
     */
    public static String formatFeatureSync(FeatureSync feature)
    {
        return '[' + feature.getName() + ' ' + feature.getVersion()
                + ' ' + feature.getLongCount() + ']';
    }

    /**
     * Same bracketed layout as formatFeatureSync, using the metered count; for example "[m 2.0
     * 7]".
     */
    public static String describeMeteredFeature(MeteredFeature mfeature)
    {
        return '[' + mfeature.getName() + ' ' + mfeature.getVersion()
                + ' ' + mfeature.getCount() + ']';
    }

    /**
     * Returns the empty string for a null or empty array. Otherwise it writes an optional label
     * and separator, then the entries joined by single spaces, such as "[a 1 2] [b 1 3]".
     */
    private static String describeFeatureSyncs(FeatureSync[] featureSyncs, String featureMessage)
    {
        StringBuilder builder = new StringBuilder();
    	try {
	        if ((featureSyncs != null) && (featureSyncs.length > 0))
	        {
	        	if (featureMessage != null && !featureMessage.isEmpty()) {builder.append(featureMessage);builder.append(messages[40]);}
	            builder.append(Arrays.stream(featureSyncs)
	                    .map(LogFormatter::formatFeatureSync)
	                    .collect(Collectors.joining(" ")));
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return builder.toString();
    }

    /**
     * Mirrors describeFeatureSyncs for metered features, but uses a different separator entry
     * after the label.
     */
    private static String describeMeteredFeatures(MeteredFeature[] mfeatures, String featureMessage)
    {
        StringBuilder builder = new StringBuilder();
    	try {
	        if ((mfeatures != null) && (mfeatures.length > 0))
	        {
	        	if (featureMessage != null && !featureMessage.isEmpty()) {builder.append(featureMessage);builder.append(messages[36]);}
	            builder.append(Arrays.stream(mfeatures)
	                    .map(LogFormatter::describeMeteredFeature)
	                    .collect(Collectors.joining(" ")));
	        }
    	} catch (ServiceBusyDataAccessException e){
    		throw wrapException(e);
    	}
        return builder.toString();
    }

    /**
     * A null or empty client tag contributes nothing; otherwise the tag is followed by a
     * separator. Concurrent and metered feature lists each collapse to the empty string when
     * absent.
     */
    public static void logClientSync(FormatLogger log, final String clientTag, final ClientSync clientSync)
    {
    	FormatLogger[] loggers = getLoggers();

    	try {
    		if (log.isDebugEnabled())
    		{
    			if (debugMode) {
    				log.debug(clientSync.toString(Record.PrintMode.COMPACT));
    				if (loggers != null) return;
    			}
    			String message = (clientTag == null || clientTag.isEmpty()) ? "" : clientTag + messages[36];
    			log.fmtDebug(messages[11], message, clientSync.getClientId(), clientSync.getServedStatus(), clientSync.getRequestOperation(),
    					describeFeatureSyncs(clientSync.getConcurrentFeatures(), messages[16]), describeMeteredFeatures(clientSync.getMeteredFeatures(), messages[46]));
    		}
		} catch (ServiceBusyDataAccessException e){
			throw wrapException(e);
		}
    }

    /**
     * Assigned once in the static initializer via Boolean.getBoolean, so it is true only when the
     * named system property equals "true", ignoring case.
     */
    private static final boolean verbose;

    /**
     * Set the same way as verbose; when true, the record log methods print the compact record
     * form.
     */
    private static final boolean debugMode;

	private static final String EMPTY = "";
	/**
	 * Holds the 71 table entries that every formatter indexes by position; it is assigned only at
	 * the end of the static initializer.
	 */
	private static final String[] messages;

	// decodes the string table
	static {
		// The array size must cover the highest index used above, which is 70.
		String[] decoded = new String[71];
		// The loggers array is made non-null before any formatter can run.
		setLoggers(new FormatLogger[5]);
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\r';
		int position = -1;
		int key = 94;
		boolean secondPart = false;
		// When the source has no characters, the decode loop is skipped and all 71 slots are
		// filled directly.
		if (sourceLength == 0) java.util.Arrays.fill(decoded, ""); else
		while (true) {
			position++;
			// Each chunk starts right after a length character; the first chunk's length comes
			// from the initial chunkLength.
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 93;
					break;
				case 3:
					mask = 40;
					break;
				case 4:
					mask = 10;
					break;
				case 5:
					mask = 29;
					break;
				default:
					mask = 97;
					break;
				}
				// Each character is XORed with the current key combined with one of seven masks,
				// chosen by its position in the chunk modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning means identical entries share one String instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < sourceLength) {
				// The character just after a chunk gives the length of the next chunk.
				chunkLength = source.charAt(position);
				continue;
			}
			// After the first source runs out, the loop switches once to a second source with its
			// own key and initial chunk length, then stops when that one ends too.
			if (secondPart) break;
			source = "";
			sourceLength = "".length();
			chunkLength = '\t';
			position = -1;
			key = 126;
			secondPart = true;
		}
		messages = decoded;
		
		// Read after the table is assigned, because the property names are table entries.
		verbose = Boolean.getBoolean(messages[54]);
		debugMode = Boolean.getBoolean(messages[4]);	
		
	}
}
