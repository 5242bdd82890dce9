package com.tellenix.glservice;

import com.tellenix.glservice.conversions.DateConversions;
import com.tellenix.glservice.interfaces.FeatureValidator;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.Timestamp;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks the expiration dates of the features of a capability response: each must be a date,
 * read in the instance's default time zone, and must not lie before the time of the check.
 */
public class FeatureValidatorBean implements FeatureValidator {

    private ServiceConfiguration serviceConfiguration;

    @Autowired
    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    @Override
    public void validate(GlsServerInstance instance, CapabilityResponseRecord response, Timestamp currentTime)
            throws FlxException {
        Feature[] features = response.getFeatures();
        if (features == null) {
            return;
        }
        String timezone = serviceConfiguration.getDefaultTimezone(instance);
        Date now = currentTime.toDate();
        for (Feature feature : features) {
            if (feature.isPermanent()) {
                continue;
            }
            Date expiry;
            try {
                expiry = DateConversions.toExpiryDate(feature.getExpirationDate(), timezone);
            } catch (IllegalArgumentException e) {
                throw new FlxException(e, Errors.INVALID_EXPIRATION_DATE, feature.getName());
            }
            if (now != null && expiry.before(now)) {
                throw new FlxException(Errors.EXPIRATION_DATE_IN_PAST, feature.getName());
            }
        }
    }
}
