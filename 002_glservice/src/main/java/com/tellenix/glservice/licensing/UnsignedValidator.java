package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

/**
 * {@linkplain ConfigService.Validator Config validator} of the licensing configuration that
 * refuses an item's value that is negative.
 */
class UnsignedValidator extends ConfigService.Validator<GlsProvider> {

    final LicensingConfigurationSource$ConfigSource source;

    UnsignedValidator(LicensingConfigurationSource$ConfigSource source) {
        this.source = source;
    }

    @Override
    public void validate(GlsProvider provider, ConfigSet set, ConfigService.ConfigItem item, List<Object> values)
            throws FlxException {
        for (Object v : values) {
            String value = String.valueOf(v);
            if (value.startsWith("-")) {
                throw new FlxException(Errors.TOLERANT_BAD_VALUE, value);
            }
        }
    }
}
