package com.tellenix.glservice.licensing;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

/**
 * {@linkplain ConfigService.Validator Config validator} of the licensing configuration that
 * refuses a string item's value that is empty. Its subclasses refuse other values by
 * {@link #accepts(String)}.
 */
class StringValidator extends ConfigService.Validator<GlsProvider> {

    final LicensingConfigurationSource$ConfigSource source;

    StringValidator(LicensingConfigurationSource$ConfigSource source) {
        this.source = source;
    }

    @Override
    public void validate(GlsProvider provider, ConfigSet set, ConfigService.ConfigItem item, List<Object> values)
            throws FlxException {
        for (Object v : values) {
            String value = String.valueOf(v);
            if (!accepts(value)) {
                throw new FlxException(Errors.TOLERANT_BAD_VALUE, value);
            }
        }
    }

    /**
     * @return true if the item may take the value
     */
    boolean accepts(String value) {
        return !value.trim().isEmpty();
    }
}
