/*
 * Rebuilds the Graylog appender setup on the shared LoggingConfigurationImpl instance whenever its
 * config item changes.
 */
package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

class LoggingConfigurationImpl$ConfigSource$2 extends ConfigService.Listener<GlsProvider> {
    LoggingConfigurationImpl$ConfigSource$2(LoggingConfigurationImpl$ConfigSource source) {

    }

    @Override
    public void onConfigItemChanged(GlsProvider glsProvider, ConfigSet configSet, ConfigService.ConfigItem configItem, List<Object> list) {
        // Skipped until initializeLogging has stored the instance, because before that there is no
        // bean to reconfigure.
        if (LoggingConfigurationImpl.getInstance() != null) {
            LoggingConfigurationImpl.configureGraylogAppender(LoggingConfigurationImpl.getInstance());
        }
    }
}
