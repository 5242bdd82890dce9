/*
 * Clears the configuration cache that ConfigService keeps for the injected GlsProvider, both on a
 * timer and on demand, under the datacenter profile only. Both entry points go through one
 * synchronized method, so a scheduled run and a manual clear on this instance never run at once.
 * Any FlxException or RuntimeException is logged with its text and not rethrown, so the scheduler
 * keeps firing.
 */
package com.tellenix.glservice.bs;

import com.tellenix.glservice.interfaces.persistence.GlsConfigCache;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.service.ConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;

@Profile("datacenter")
public class GlsConfigCacheImpl implements GlsConfigCache {
    /**
     * Each character is XORed with k mixed with a constant picked by its position modulo 7, so the
     * same call with the same k undoes itself.
     */
    private static final String decode(String s, int k) {
        char[] ctmp = s.toCharArray();
        for (int i = 0; i < ctmp.length; i++) {
            char c = ctmp[i];
            int j = k;
            switch (i % 7) {
                case 0:
                    j ^= 0x5B;
                    break;
                case 1:
                    j ^= 0x60;
                    break;
                case 2:
                    j ^= 0x06;
                    break;
                case 3:
                    j ^= 0x4F;
                    break;
                case 4:
                    j ^= 0x2E;
                    break;
                case 5:
                    j ^= 0x21;
                    break;
                default:
                    j ^= 0x35;
                    break;
            }
            c ^= j;
            ctmp[i] = c;
        }
        return new String(ctmp).intern();
    }

    private static final String errorMessage = decode("", 125);

    private static final FormatLogger logger = FormatLogger.getLogger(GlsConfigCacheImpl.class);

    @Autowired
    private GlsProvider glsProvider;

    /**
     * Runs every 120000 ms, measured start to start, and the first run comes two minutes after
     * startup.
     */
    @Scheduled(fixedRate = 120000, initialDelay = 120000)
    public void scheduleStaleCacheCheck() {
        refreshCache(true);
    }

    @Override
    public void clearCache() {
        refreshCache(false);
    }

    private synchronized void refreshCache(boolean stale) {
        String[] strings = GlsTimeSource.getStrings();
        try {
            // The scheduled path first clears only stale entries. It stops there when
            // GlsTimeSource holds no string array, and otherwise goes on to the full clear, which
            // the manual path always reaches.
            if (stale) {
                ConfigService.clearCacheIfStale(glsProvider);
                if (strings == null) {
                    return;
                }
            }
            ConfigService.clearCache(glsProvider);
        } catch (FlxException | RuntimeException e) {
            logger.fmtError(errorMessage, ExceptionUtil.toString(e));
        }
    }
}
