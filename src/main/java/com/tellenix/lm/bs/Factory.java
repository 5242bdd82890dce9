package com.tellenix.lm.bs;

import com.tellenix.lm.bs.persistence.ConfigDao;
import com.tellenix.lm.bs.persistence.ConfigMetaDao;
import com.tellenix.lm.bs.persistence.ConfigSetDao;
import com.tellenix.lm.bs.persistence.TimeSource;
import com.tellenix.lm.bs.service.Logger;

/**
 * Holds the provider: the program's implementation of the library's persistence, clock, logging
 * and properties. The program registers its provider once, when it creates it.
 */
public final class Factory {

    private static volatile Provider provider;

    private Factory() {
    }

    /**
     * Registers the program's provider, in place of any registered before.
     *
     * @param provider the provider
     */
    public static void setProvider(Provider provider) {
        Factory.provider = provider;
    }

    /**
     * What the program supplies to the library: its DAOs, the database clock, loggers and named
     * properties.
     */
    public interface Provider {

        ConfigDao getConfigDao();

        ConfigSetDao getConfigSetDao();

        ConfigMetaDao getConfigMetaDao();

        TimeSource getTimeSource();

        /**
         * @param category the category the logger writes under
         * @return a logger for the category
         */
        Logger getLogger(String category);

        /**
         * @param type the property's type
         * @param key the property's name
         * @return the property's value, or {@code null} if it is not set
         */
        <T> T getProperty(Class<T> type, String key);

        /**
         * @param key the property's name
         * @param value the value to set
         */
        void setProperty(String key, Object value);

        /**
         * @return the persistence context the provider works in, or {@code null} where there is none
         */
        Object getContext();
    }
}
