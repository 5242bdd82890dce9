/*
 * Binding service for the datacenter profile: it always reports no binding break and a null break
 * time, and syncing does nothing. It also holds a static array of feature entries that any caller
 * can read or replace.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.BindingService;
import com.tellenix.glservice.licensing.FeatureEntry;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import org.springframework.context.annotation.Profile;

@Profile("datacenter")
public class BindingDCImpl implements BindingService {

    private static FeatureEntry[] licenses;

    @Override
    public SharedConstants.BindingBreakType getBindingBreakType() {
        return SharedConstants.BindingBreakType.NO;
    }

    @Override
    public Timestamp getBreakTime() {
        return null;
    }

    @Override
    public void syncBindings() {

    }

    public static void setLicenses(FeatureEntry[] licenses) {
        BindingDCImpl.licenses = licenses;
    }

    public static FeatureEntry[] getLicenses() {
        return licenses;
    }

    static {
        // Runs once at class load, and the array it installs has two null slots rather than filled
        // entries.
        if (getLicenses() == null)
            setLicenses(new FeatureEntry[2]);
    }
}
