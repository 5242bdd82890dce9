/*
 * Loads a signed capability response into a server instance. The response is first validated
 * against the instance and the current time, then the rules cache produces the updated instance,
 * and only after both succeed is the response post-filtered. A checked FlxException from either
 * step is rethrown as a LicensingFault carrying the exception's text, and in that case the filter
 * never runs. The three collaborators are field-injected by Spring.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.exceptions.LicensingFault;
import com.tellenix.glservice.interfaces.FeatureValidator;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.licensing.OutcomeListener;
import com.tellenix.glservice.interfaces.licensing.ResponseFilter;
import com.tellenix.glservice.interfaces.licensing.ResponseLoader;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;

import org.springframework.beans.factory.annotation.Autowired;

public class ResponseLoaderImpl implements ResponseLoader {
    
    @Autowired
    private FeatureValidator featureValidator;

    @Autowired
    private ResponseFilter filter;

    @Autowired
    private RulesCache rulesCache;


    public GlsServerInstance loadResponse(GlsServerInstance serverInstance, final CapabilityResponseRecord cr, final Signer signer, final Timestamp currentTime,
                                          final OutcomeListener outcome) throws LicensingFault {
        GlsServerInstance retval;
        try {
            featureValidator.validate(serverInstance, cr, currentTime);
            // Callers receive the instance returned by the rules cache, not the argument, so they
            // must carry on with the returned one.
            retval = rulesCache.update(serverInstance, signer, currentTime, cr);
        } 
        catch (FlxException ex) {
            throw new LicensingFault(ExceptionUtil.toString(ex));
        }
        
        filter.postfilter(cr);
        
        return retval;
    }

    /**
     * Returns a new listener object on every call, so no two callers get the same instance.
     */
    public OutcomeListener defaultOutcome() {
        return new DefaultLoadOutcome();
    }

}
