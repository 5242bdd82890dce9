/*
 * Supplies database time to the configuration library through an injected timestamp service, and
 * holds a static string array that GlsConfigCacheImpl checks before a full clear.
 */
package com.tellenix.glservice.bs;

import com.tellenix.glservice.interfaces.dbservice.TimestampDbService;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.bs.persistence.TimeSource;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsTimeSource implements TimeSource {

    @Autowired
    private TimestampDbService timestampService;
    
    private static String[] strings;

    static {
        if (getStrings() != null) {
            setStrings(new String[2]);
        }
    }

    @Override
    public Timestamp getDatabaseTime() throws FlxException {
        return timestampService.getTimestamp();
    }

    @Override
    public Object getContext() {
        return null;
    }

    public static void setStrings(String[] strings) {
        GlsTimeSource.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }
}
