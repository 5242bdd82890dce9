/*
 * Supplies a sync user name from a static cache. The cache is seeded from SyncConfig when the bean
 * initializes and is replaced whenever the configuration item named by configKey changes.
 * afterPropertiesSet registers the shared listener first and then seeds the cache, so getName
 * returns null until some instance has run it. Because both the cache and the listener are static,
 * every instance reads and writes the same value.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.interfaces.configuration.NameProvider;
import com.tellenix.glservice.interfaces.configuration.SyncConfig;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.Factory;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationWhitelistSource implements NameProvider, InitializingBean {
    @Autowired
    private SyncConfig configuration;

    /**
     * Static, so the value is shared by all instances; written by afterPropertiesSet and
     * itemListener, read by getName.
     */
    private static String cachedWhitelist;

    private static final String configKey;

    // Decodes the encoded config item key.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 99;
                    break;
                case 4:
                    key = 109;
                    break;
                case 5:
                    key = 2;
                    break;
                default:
                    key = 29;
                    break;
            }
            // Each character is XORed with 127 XOR a key that repeats every seven positions, so
            // running the same loop on its output restores the input.
            chars[i] = (char) (chars[i] ^ (127 ^ key));
        }
        configKey = new String(chars).intern();
    }

    private static final ConfigService.Listener<Factory.Provider> itemListener =
            new ConfigService.Listener<Factory.Provider>() {
                @Override
                public void onConfigItemChanged(Factory.Provider provider, ConfigSet configSet, ConfigService.ConfigItem configItem, List<Object> list) {
                    // A null or empty change list sets the cache to the empty string instead of
                    // null. Otherwise only the first element is used, and it is cast to String,
                    // which throws ClassCastException for any other type.
                    String value = (list == null || list.isEmpty()) ? "" : (String) list.get(0);
                    ConfigurationWhitelistSource.setCachedWhitelist(value);
                }
            };

    @Override
    public String getName() {
        return cachedWhitelist;
    }

    @Override
    public void afterPropertiesSet() throws FlxException {
        // Registering before seeding means a later change always overwrites the SyncConfig value;
        // if this line throws, the seed below is skipped and the cache keeps its previous value.
        ConfigService.findItem(configKey).addListener(itemListener);
        cachedWhitelist = configuration.getSyncUserName();
    }

    /**
     * The parameter shadows the static field, hence the class-qualified assignment; the stored
     * value is returned so that a caller can use it inline.
     */
    static String setCachedWhitelist(String cachedWhitelist) {
        ConfigurationWhitelistSource.cachedWhitelist = cachedWhitelist;
        return cachedWhitelist;
    }
}
