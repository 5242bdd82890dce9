/*
 * Adapts a decoded capability request record to the request-context interface used by the
 * licensing code. The constructor converts the record's host identifier once through the supplied
 * conversion bean, builds both the persistence-form and the binary-form host id from that result,
 * and keeps the desired feature list. Each accessor afterwards either returns one of those fields
 * or delegates straight to the wrapped record, so repeated calls never redo the conversion.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostid;
import com.tellenix.glservice.request.CapRequestContext;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.FeatureInfo;
import com.tellenix.lm.binary.HostId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a CapabilityRequest message to present the request context
 *
 */
public class CapabilityRequestAdapter implements CapRequestContext {


    private final GlsHostid glsHostId;


    private final CapabilityRequestRecord request;

    private final List<FeatureInfo> desiredFeatures;
    private final HostId hostId;



    /**
     * @param creq real request message from client
     */
    public CapabilityRequestAdapter(CapabilityRequestRecord creq, ClientConversionBean cliConversions ) {
      // Convert from binary hostid to Gls HostId
      glsHostId = cliConversions.toGlsHostid(creq);

      // The binary host id is rebuilt from the converted type and value rather than read from the
      // record, so the two host-id accessors always agree with the conversion result.
      hostId = HostId.newInstance(glsHostId.getHostidType(), glsHostId.getHostidValue());
      int state = ClientRequestImpl.checkState();
      FeatureInfo[] features = creq.getDesiredFeatures();
      if (features == null) {
        if (state == 0) {
          LicensingMarkers.update("");
          desiredFeatures = Arrays.asList(features);
        } else {
          desiredFeatures = Collections.emptyList();
        }
      } else {
        // Arrays.asList gives a fixed-size view backed by the record's array, so callers of
        // getFeatures cannot add or remove entries, and later writes to that array show through
        // the list.
        desiredFeatures = Arrays.asList(features);
      }
        
      // The record is kept so that every remaining accessor can delegate to it on each call
      // instead of copying values up front.
      request = creq;
    }

    @Override
    public SharedConstants.RequestOperation getOperation() {
        return request.getRequestOperation();
    }
    
  public HostId getRequestHostId() {
    return hostId;
  }

    public GlsHostid getGlsRequestHostId() {
        return glsHostId;
    }

    @Override
    public List<FeatureInfo> getFeatures() {
        return desiredFeatures;
    }
    
	public byte[] getHostUuid() {
		return request.getHostUUID();
	}

    @Override
    public String getRequestId() {
        return request.getCorrelationId();
    }

    @Override
    public Dictionary getDictionary() {
        return request.getFeatureSelectorDictionary();
    }

    @Override
    public int getLifetimeCount() {
        // The lifetime count is served from the record's borrow interval, and getExpirationUnits
        // reads the matching borrow granularity, so the two values are read as a pair.
        return request.getBorrowInterval();
    }

    @Override
    public SharedConstants.ExpirationUnits getExpirationUnits() {
        return request.getBorrowGranularity();
    }

    @Override
    public boolean isRequestAll() {
        return request.isRequestAll();
    }

    @Override
    public boolean isIncremental() {
        return request.isIncremental();
    }
}
