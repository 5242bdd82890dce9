package com.tellenix.glservice.licensing;

import com.tellenix.glservice.conversions.DateParser;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.exceptions.LicensingServiceException;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsUsage;
import com.tellenix.glservice.interfaces.persistence.MinimalUsageInfo;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.ServedFeature;
import com.tellenix.lm.binary.Timestamp;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link LicenseRequestProcessingService}.
 */
@Service
public class LicenseRequestProcessingServiceImpl implements LicenseRequestProcessingService {

	private GlsRequest requestBean;
	private static final FormatLogger logger;
	private static final String[] messages;

	static {
		/* decode the message patterns */
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		char partLength = '\u001d';
		int pos = 0;
		while (true) {
			char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 55;
						break;
					case 2:
						mask = 100;
						break;
					case 3:
						mask = 114;
						break;
					case 4:
						mask = 77;
						break;
					case 5:
						mask = 29;
						break;
					default:
						mask = 17;
						break;
				}
				chars[k] = (char) (chars[k] ^ (30 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos >= encoded.length()) {
				break;
			}
			partLength = encoded.charAt(pos);
			pos++;
		}
		messages = decoded;
		logger = FormatLogger.getLogger(LicenseRequestProcessingServiceImpl.class);
	}

	@Autowired
	public void setRequestBean(GlsRequest requestBean) {
		this.requestBean = requestBean;
	}
	

	/*
	 * Converts the old usages with a positive use count into grants; empty if there are none.
	 */
	@Override
	public Optional<List<LicenseGrant>> convertUsages(final List<MinimalUsageInfo> oldUsages) {
		
		List<LicenseGrant> retVal = new ArrayList<>(oldUsages.size()); 
		Iterator<MinimalUsageInfo> iter = oldUsages.iterator();
		
		while (iter.hasNext()) {
			MinimalUsageInfo oldUsage = iter.next();

			// add positive usages to grants list
			if (oldUsage.getUseCount() > 0) {
				LicenseGrant grant = new LicenseGrant(oldUsage.getFeature_featureName(),
						oldUsage.getFeature_featureVersion(), 0, false);
				grant.setFsliceId(oldUsage.getFslice_Id());
				grant.setUseCount(oldUsage.getUseCount());
				grant.setFromPreviousUsage(true);
				if (oldUsage.getReservedCount() > 0)
				{
					grant.setReservedCount( Long.min( oldUsage.getReservedCount(), oldUsage.getUseCount() ));
				}
				retVal.add(grant);				
			}
		}
		
		return retVal.isEmpty()? Optional.empty() : Optional.of(retVal);
	}
	
	/**
	 * Wraps each usage in a <code>MinimalUsageWrapper</code>.
	 */
	List<MinimalUsageWrapper> wrapUsages(final List<MinimalUsageInfo> usages){
		 return usages.stream().map(MinimalUsageWrapper::new).collect(Collectors.toList());
		
	}


	/*
	 * Builds the served features from the aggregated usages; usages with a
	 * negative or zero count are only logged.
	 */
	@Override
	public List<ServedFeature> getServedFeatures(LicensingOutcome outcome,
			List<? extends GlsUsage> usages, Map<String,Long> maxTimeoutCounts) throws LicensingServiceException {
		List<ServedFeature> retVal = new ArrayList<>();
		List<UsageSummary> features = aggregateUsages((List<GlsUsageEntity>)usages);

		
		for (Iterator<UsageSummary> iter=features.iterator(); iter.hasNext(); ) {
			UsageSummary feature = iter.next();
			
			try {
				if (feature.getUseCount() < 0)
				{
					Supplier<String> s = () ->{
						MessageFormat mf = new MessageFormat(messages[2]);  
						Object[] args = new Object[] { feature.getFeatureName(), feature.getFeatureVersion(), Math.abs (feature.getUseCount()) };
						return mf.format(args);
					};
					logger.fmtInfo(s);
				}
				else if (feature.getUseCount() == 0 )
				{
						Supplier<String> s = () ->{
							MessageFormat mf = new MessageFormat(messages[0]);  
							Object[] args = new Object[] { feature.getFeatureName(), feature.getFeatureVersion() };
							return mf.format(args);
						};
					logger.fmtInfo( s );
				}
				else
					retVal.add(toServedFeature(feature, maxTimeoutCounts));
				
			} catch (FlxException e) {
				throw new LicensingServiceException(e, 
						this.messages[1]);
			}
			
		}
		return retVal;
	}
	
	/**
	 * Aggregates the usages with a non-zero use count that share the same key
	 * into a single <code>UsageSummary</code> for each distinct key.
	 */
	private List<UsageSummary>  aggregateUsages(List<GlsUsageEntity> usages){
		
		return 
			usages.stream().filter(entity -> entity.getUseCount() != 0)
				.map(UsageSummary::new)
			.collect(Collectors.collectingAndThen(
					Collectors.toMap(UsageSummary::getKey, Function.identity(),
									UsageSummary::merge),
				 (Map<Integer,UsageSummary> p) -> new ArrayList<>(p.values())));

	}
	
    private ServedFeature toServedFeature(
    		UsageSummary historicUsage, 
    		Map<String,Long> prepaidTimeoutCounts) throws FlxException {
    	/*
    	 * collect the values for the check out response
    	 */
        Feature feature = new Feature(historicUsage.getFeatureData());
        ServedFeature retVal = new ServedFeature(feature);
        
        /* copy over the RenewInterval setting of the feature */
        retVal.setRenewInterval(feature.getRenewInterval());

        /* the count is the use count, kept within the int range */
        retVal.setCount( capMaxCount(historicUsage.getUseCount()));
        
        /* Set the expiration, if there is one. */
        Timestamp timeStamp = historicUsage.getExpiration();
        
        if (null != timeStamp)
        	try
        	{
        	/* get the Date the Timestamp represents. */
	            Date cal = DateParser.toDate( timeStamp);
	            if ( timeStamp.isPermanent())
	            	retVal.setExpirationDate(DateParser.toExpirationDate(cal));
	            else
	            	retVal.setExpiration( timeStamp);
        	}
        	catch (FlxException e) {throw passThrough(e);};
        
        /* MaxCount is only set in max timeout mode */
         
 	   	   long maxCount = 0;
 	   	try {
 		   	if (! this.requestBean.isMaxTimeoutMode())
 		   		return retVal;
 		   	else  if (historicUsage.isUncounted() || historicUsage.isUnlimited())
 		   		maxCount = Integer.MAX_VALUE;
 		   	else {
 		   		/* otherwise the quantity is the stored timeout count */
 		   		maxCount = prepaidTimeoutCounts.get(historicUsage.getCountKey());
        		/* If Timeout count, account for what was previously checked out, if any 
        		 */
        		if ( historicUsage.isTimeoutCount())
        			maxCount -=(historicUsage.getPreviousCount() - historicUsage.getUseCount());
 		   	}
 	   	   } catch (FlxException e) {throw passThrough(e);}
 		   	   // don't exceed integer max
        retVal.setMaxCount(capMaxCount(maxCount));
    
    	return retVal;
    }

	/**
	 * Limits value specified in <code>proposed</code> to maximum int spec value.
	 * @param proposed  value to be limited, if necessary
	 * @return a long value no higher than value that may be set on <code>ServedFeature.MaxCount</code> setter
	 */
	private static long capMaxCount(long proposed) {
		return  (proposed > Integer.MAX_VALUE)? Integer.MAX_VALUE : proposed;
	}

	private static FlxException passThrough(FlxException e) {
		return e;
	}

}
