package com.tellenix.glservice.bs;

import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.bs.Factory;
import com.tellenix.lm.bs.persistence.ConfigDao;
import com.tellenix.lm.bs.persistence.ConfigMetaDao;
import com.tellenix.lm.bs.persistence.ConfigSetDao;
import com.tellenix.lm.bs.persistence.TimeSource;
import com.tellenix.lm.bs.service.Logger;
import com.tellenix.lm.resources.Resources;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class GlsProviderImpl implements GlsProvider {
    private static final String decode(String s, int k) {
        char[] ctmp = s.toCharArray();
        for (int i = 0; i < ctmp.length; i++) {
            char c = ctmp[i];
            int j = k;
            switch (i % 7) {
                case 0:
                    j ^= 0x45;
                    break;
                case 1:
                    j ^= 0x2E;
                    break;
                case 2:
                    j ^= 0x6D;
                    break;
                case 3:
                    j ^= 0x17;
                    break;
                case 4:
                    j ^= 0x3A;
                    break;
                case 5:
                    j ^= 0x31;
                    break;
                default:
                    j ^= 0x48;
                    break;
            }
            c ^= j;
            ctmp[i] = c;
        }
        return new String(ctmp).intern();
    }

    // Splits a packed string into length-prefixed chunks and decodes each one
    private static String[] unpack(String packed, char firstLength, int k, int size) {
        String[] out = new String[size];
        int count = 0;
        int length = packed.length();
        char step = firstLength;
        int i = -1;
        if (length == 0) { return out; }
        while (true) {
            i++;
            out[count++] = decode(packed.substring(i, i + step), k);
            i += step;
            if (i >= length) {
                return out;
            }
            step = packed.charAt(i);
        }
    }

    private static final String[] resourceNames = unpack("", '\u000f', 97, 3);

    private static final FormatLogger logger = FormatLogger.getLogger(GlsProviderImpl.class);
    
    @Autowired
    private GlsConfigDao configDao;

    @Autowired
    private GlsConfigSetDao configSetDao;

    @Autowired
    private GlsConfigMetaDao configMetaDao;

    @Autowired
    private GlsTimeSource timeSource;

    @Autowired
    private Environment env;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public GlsProviderImpl() {
        Factory.setProvider(this);
    }

    @Override
    public ConfigDao getConfigDao() {
        return configDao;
    }

    @Override
    public ConfigSetDao getConfigSetDao() {
        return configSetDao;
    }

    @Override
    public ConfigMetaDao getConfigMetaDao() {
        return configMetaDao;
    }

    @Override
    public TimeSource getTimeSource() {
        return timeSource;
    }

    /**
     * Gets new logger implementation.
     * @param category - category name to attach to the logger.
     * @return the new logger.
     */
    @Override
    public Logger getLogger(String category) {
        return new Slf4jLoggerAdapter(category);
    }
    
    @Override
    public <T> T getProperty(Class<T> type, String key) {
        return type.cast(properties.get(key));
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getContext() {
        return null;
    }

    @PostConstruct
    protected void init() {
        Resources.addLast(resourceNames[2]);
        Resources.addLast(resourceNames[1]);
        Resources.addCustom(resourceNames[0]);
        Resources.addCustom(new EnvironmentSettings(env));
        if (BaseEntity.getSharedStrings() != null) {
            GlsTimeSource.setStrings(new String[2]);
        }
    }
    
    static FormatLogger getFormatLogger() {
        return logger;
    }
}
