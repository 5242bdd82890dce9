/*
 * Applies a changed rate setting to the running SyncTimerTask by parsing the first config value
 * and passing it to that task's rate limiter. Nothing happens when no timer task instance exists
 * or when parsing yields no value.
 */
package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;
import java.util.Optional;

/**
 *
 * Applies a changed rate value to the running sync timer task's rate limiter.
 *
 */
class SyncRateListener extends ConfigService.Listener<GlsProvider>
{

    /**
     * Debug format string for logging the new rate, filled by the static block below.
     */
    private static final String rateFormat;
    static {
        char[] chars = "".toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 7) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 15;
                    break;
                case 4:
                    mask = 9;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (54 ^ mask));
        }
        rateFormat = new String(chars).intern();
    }

    @Override
    public void onConfigItemChanged(GlsProvider provider,
                                    ConfigSet set,
                                    ConfigService.ConfigItem item,
                                    List<Object> values)
      throws FlxException {
        // With no timer task instance, the change is ignored here.
        if (SyncTimerTask.getInstance() != null) {
            // SyncTimerValidator calls the same parser, so values reaching this listener have
            // already been checked for parsability.
            Optional<Integer> reseedRate = SyncTimerTask.parseFirstValue(values);
            if (reseedRate.isPresent()) {
                Integer value = reseedRate.get();
                SyncTimerTask.getLogger().fmtDebug(rateFormat, value);
                // The integer is widened for setRate, so a value of 20 becomes 20.0.
                SyncTimerTask.getRateLimiter(SyncTimerTask.getInstance()).setRate(value.doubleValue());
            }
        }
    }

}
