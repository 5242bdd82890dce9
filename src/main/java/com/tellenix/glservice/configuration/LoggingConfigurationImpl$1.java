/*
 * Validates a config value as a Graylog endpoint and throws a FlxException when the value is
 * non-empty and GelfEndpoint.isValid rejects it. LoggingConfigurationImpl creates one instance of
 * it in its static initializer.
 */
package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.logging.GelfEndpoint;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

class LoggingConfigurationImpl$1 extends ConfigService.Validator<GlsProvider> {

    @Override
    public void validate(GlsProvider glsProvider, ConfigSet configSet, ConfigService.ConfigItem configItem, List<Object> list) throws FlxException {
        // An empty value list or an empty first string passes, so the setting can be cleared.
        if (!list.isEmpty() ) {
            final String level = (String) list.get(0);
            if( !level.isEmpty() && !GelfEndpoint.isValid(level) ) {
                throw new FlxException(errorMessage);
            }
        }
    }

	/**
	 * Built once by the static block below and interned.
	 */
	private static final String errorMessage;

	static {
		char[] p = "".toCharArray();
		for (int i = 0; i < p.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 66;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 17;
					break;
				case 4:
					mask = 60;
					break;
				case 5:
					mask = 10;
					break;
				default:
					mask = 92;
					break;
			}
			// Each character is XORed with 10 combined with a mask that repeats every seven
			// positions.
			p[i] = (char) (p[i] ^ (10 ^ mask));
		}
		errorMessage = new String(p).intern();
	}
}
