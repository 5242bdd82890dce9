/*
 * Validates a new value for one configuration item before the configuration service accepts it.
 * Only the first element of the proposed value list is checked: it must either match a fixed
 * keyword case-insensitively or be a duration that DurationParser accepts. Otherwise an
 * ErrorCodeException with a bad-request code is thrown. The error texts and the keyword come from
 * a string table built once in the static initializer.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.types.DurationParser;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

/**
 * Specialised validator
 */
class ConfigValueValidator extends ConfigService.Validator<GlsProvider> {

    final LicensingConfigurationSource$ConfigSource source;

    ConfigValueValidator(LicensingConfigurationSource$ConfigSource source) {
        this.source = source;
    }

    @Override
    public void validate(GlsProvider provider, ConfigSet configSet, ConfigService.ConfigItem configItem, List<Object> newValue) throws FlxException {
        // An empty list is rejected before get(0) is reached, so the read below never fails on an
        // index; any elements after the first are ignored.
        if (newValue.isEmpty()) {
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[2]);
        }
        // The cast requires the first element to be a String; any other type raises
        // ClassCastException instead of the error-code exception.
        String newStringValue = (String) newValue.get(0);
        // Either test is enough: a case-insensitive match with the fixed keyword in slot 1 is
        // accepted even though it is not a duration.
        boolean valid = messages[1].equalsIgnoreCase(newStringValue) ||
               DurationParser.isValid(newStringValue);
        if (!valid) {
            throw new ErrorCodeException(SharedConstants.ErrorCode.SERVER_BAD_REQUEST, messages[0]);
        }
    }
    private static final String[] messages;

    static {
        String[] strings = new String[3];
        int i0 = 0;
        String dec = "";
        int len = dec.length();
        int pos = -1;
        char keylen = 79;

        // Each pass starts one past the previous length marker and copies the next keylen
        // characters. It XORs each character with key and with a seven-value key chosen by
        // position modulo 7, then interns the result and stores it in order. The character after
        // each chunk sets the next chunk's length, and the loop stops once the position reaches
        // the table's end.
        if (len > 0)
        while (true) {
            pos++;
            char[] expanded = dec.substring(pos, pos + keylen).toCharArray();
            int key = 116;
            for (int counter = 0; counter < expanded.length; counter++) {
                int keye;
                switch (counter % 7) {
                    case 0: keye = 89; break;
                    case 1: keye = 88; break;
                    case 2: keye = 18; break;
                    case 3: keye = 75; break;
                    case 4: keye = 88; break;
                    case 5: keye = 65; break;
                    default: keye = 59;
                }
                expanded[counter] = (char)(expanded[counter] ^ key ^ keye);
            }
            strings[i0++] = new String(expanded).intern();
            pos += keylen;
            if (pos >= len) {
                break;
            }
            keylen = dec.charAt(pos);
        }
        // validate reads indexes 0 to 2, so this array must hold three strings before any
        // validation runs.
        messages = strings;
    }

}
