package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.BindingProvider;
import com.tellenix.glservice.licensing.FeatureEntry;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import org.springframework.context.annotation.Profile;

@Profile("datacenter")
public class BindingDCImpl implements BindingProvider {

    private static FeatureEntry[] licenses;

    @Override
    public SharedConstants.BindingBreakType getBreakType() {
        return SharedConstants.BindingBreakType.NO;
    }

    @Override
    public Timestamp getTimestamp() {
        return null;
    }

    public void refresh() {

    }

    public static void setLicenses(FeatureEntry[] licenses) {
        BindingDCImpl.licenses = licenses;
    }

    public static FeatureEntry[] getLicenses() {
        return licenses;
    }

    static {
        if (getLicenses() == null)
            setLicenses(new FeatureEntry[2]);
    }
}
