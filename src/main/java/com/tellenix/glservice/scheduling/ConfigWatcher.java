/*
 * Listener that ties one configuration item to one timer. AbstractConfiguredTimer.watchKey creates
 * it and adds it to the item's listeners. On every change it logs, at debug level, the timer's
 * config key after a fixed prefix, then calls the timer's reschedule(). That call cancels the
 * current task and schedules a new one with the freshly read getInterval().
 */
package com.tellenix.glservice.scheduling;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;

import java.util.List;

/**
 * Listener to watch configuration elements for changes
 */
class ConfigWatcher extends ConfigService.Listener<GlsProvider> {
    final AbstractConfiguredTimer timer;
    private static final String logPrefix;

    static {
        logPrefix = decode("", 16);
    }

    ConfigWatcher(AbstractConfiguredTimer timer) {
        this.timer = timer;
    }

    @Override
    public void onConfigItemChanged(GlsProvider provider, ConfigSet configSet, ConfigItem configItem, List<Object> oldValue) {
        // This logs the timer's own configKey, which differs from the watched key if a subclass
        // calls watchKey with another key.
        AbstractConfiguredTimer.getLogger().debug(logPrefix + AbstractConfiguredTimer.getConfigKey(timer));
        // The old and new values are ignored, because reschedule reads the interval again itself.
        timer.reschedule();
    }

    // Restores an XOR-encoded string constant.
    private static String decode(String packed, int key) {
        char[] chars = packed.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 40;
                    break;
                case 4:
                    mask = 22;
                    break;
                case 5:
                    mask = 58;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
