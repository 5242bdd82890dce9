/*
 * Wraps one Feature record in a fluent builder. The constructor creates the record with a random
 * feature id and the metered flag. Each setter or host-id method then changes that same record and
 * returns this, and build encodes it before handing it out. Date overloads format through
 * DateConversions, while string overloads store the text as given. The record is never copied, so
 * builder calls made after build still change the returned Feature.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.FeatureBuilder;
import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.signer.SignerException;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Implementation of {@link FeatureBuilder}.
 */
public class FeatureBuilderImpl implements FeatureBuilder {
	private final Feature feature;
	
	public FeatureBuilderImpl(Feature.Type type, String name, String version, String vendor,
			String license, long count, boolean isMetered) 
					throws Record.ParseException, SignerException
	{
		// Feature receives vendor before version, the reverse of this constructor's parameter
		// order.
		feature = new Feature(type, name, vendor, version, license, count);
		// A random UUID gives every feature an id from the start; setFeatureId replaces it.
		feature.setFeatureId(UUID.randomUUID().toString());
		feature.setMetered(isMetered);
	}
	
	@Override
	public FeatureBuilder addHostId(String id) {
		// A plain string id is always wrapped as a STRING host id; the typed overload is needed
		// for any other kind.
		HostId hid = HostId.newInstance(SharedConstants.HostIdType.STRING, id);
		feature.addHostId(hid);
		return this;
	}

	@Override
	public FeatureBuilder addHostId(SharedConstants.HostIdType type, String id) {
		HostId hid = HostId.newInstance(type, id);
		feature.addHostId(hid);
		return this;
	}

	@Override
	public FeatureBuilder addServerHostId(HostId sid) {
		// Null is rejected here with NullPointerException before it reaches the record.
		feature.addServerHostId(Objects.requireNonNull(sid));
		return this;
	}
	
	@Override
	public FeatureBuilder addServerHostId(String id) {
		HostId sid = HostId.newInstance(SharedConstants.HostIdType.STRING, id);
		feature.addServerHostId(sid);
		return this;
	}

	@Override
	public FeatureBuilder setFeatureId(String val) {
		feature.setFeatureId(val);
		return this;
	}

	@Override
	public FeatureBuilder setNotice(String val) {
		feature.setNotice(val);
		return this;
	}

	@Override
	public FeatureBuilder setVendorString(String val) {
		feature.setVendorString(val);
		return this;
	}

	@Override
	public FeatureBuilder setUndoInterval(int val) {
		feature.setUndoInterval(val);
		return this;
	}

	@Override
	public FeatureBuilder setReusable(boolean val) {
		feature.setReusable(val);
		return this;
	}

	@Override
	public FeatureBuilder setSerialNumber(String val) {
		feature.setSerialNumber(val);
		return this;
	}

	@Override
	public FeatureBuilder setIssuedDate(String val) {
		feature.setIssuedDate(val);
		return this;
	}

	@Override
	public FeatureBuilder setIssuer(String val) {
		feature.setIssuer(val);
		return this;
	}

	@Override
	public FeatureBuilder setIssuedDate(Date val) {
		feature.setIssuedDate(DateConversions.toExpirationDate(val));
		return this;
	}

	@Override
	public FeatureBuilder setOverdraft(long pool) {
	    // Long.MAX_VALUE marks the overdraft uncapped. If SyncMessageBuilderFactoryImpl's shared
	    // array is non-null, the call ends there; that holds once its static block has run, unless
	    // setState(null) was called. Otherwise the value is also stored as a numeric overdraft.
	    // Any other value goes straight to setOverdraft.
	    String[] mr = SyncMessageBuilderFactoryImpl.getState();
	    if (pool == LongLimits.MAX_VALUE) {
	        feature.setUncappedOverdraft();
	        if (mr != null) {
	            return this;
	        }
        }
	    
        feature.setOverdraft(pool);
		return this;
	}

	@Override
	public FeatureBuilder setStartDate(String val) {
		feature.setStartDate(val);
		return this;
	}

	@Override
	public FeatureBuilder setStartDate(Date val) {
		feature.setStartDate(DateConversions.toExpirationDate(val));
		return this;
	}

	@Override
	public FeatureBuilder setEntitlementExpiration(String val) {
		feature.setEntitlementExpiration(val);
		return this;
	}

	@Override
	public FeatureBuilder setEntitlementExpiration(Date val) {
		feature.setEntitlementExpiration(DateConversions.toExpirationDate(val));
		return this;
	}

	@Override
	public Feature build() throws FlxException {
		// getBytes is called only for its effect of encoding the record, and its result is
		// dropped, so an encoding failure surfaces as FlxException from build.
		feature.getBytes();		
		return feature;
	}

}
