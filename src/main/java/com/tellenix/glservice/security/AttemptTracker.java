/*
 * Counts failed logins per server instance and user name in a Guava LoadingCache whose loader
 * supplies zero counters. recordAttempt increments the counter for a key, isBlocked compares it
 * with MAX_ATTEMPTS, and reset drops the entry. A key missing from the cache is loaded on demand,
 * so asking isBlocked about an unknown user answers false and also creates an entry.
 */
package com.tellenix.glservice.security;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * Service for tracking login attempts by the user + GlsServerInstance.
 */
public class AttemptTracker {

    /**
     * Number of failed login attempts at which the user is blocked.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Minutes after the last write before an attempt counter expires.
     */
    public static final int EXPIRE_MINUTES = 10;

    /**
     * Expiry counts from when the loader created the entry. Increments change the LongAdder in
     * place and are not cache writes, so they never extend the window: three failures within ten
     * minutes of the first block the user until that entry expires.
     */
    private final LoadingCache<AttemptKey, LongAdder> counters 
        = CacheBuilder.newBuilder()
            .expireAfterWrite(EXPIRE_MINUTES, TimeUnit.MINUTES)
            .build(new AdderLoader(this));

    private static final String[] messages;

    // Decodes the obfuscated message table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int pos = -1;
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 76;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 90;
                        break;
                    case 4:
                        key = 49;
                        break;
                    case 5:
                        key = 72;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (9 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    /**
     * A null instance gives a null id, so every instance-less attempt for a user shares one
     * counter; AttemptKey compares both fields with null-safe equality.
     */
    private static AttemptKey keyFor(GlsServerInstance serverInstance, String userName) {
        String id = serverInstance == null ? null : serverInstance.getServerInstanceId(); 
        return new AttemptKey(id, userName);
    }

    /** 
     * Clears the failed-attempt counter, unblocking the user.
     */
    public void reset(GlsServerInstance serverInstance, String userName) {
        AttemptKey key = keyFor(serverInstance, userName);
        // Removes the entry; the next get loads a fresh zero counter, which unblocks the user.
        counters.invalidate(key);
    }

    /**
     * Counts one failed login attempt.
     */
    public void recordAttempt(GlsServerInstance serverInstance, String userName) {
        try {
            AttemptKey key = keyFor(serverInstance, userName);
            // On a miss, get loads and caches a zero adder before the increment, so the first
            // failure leaves the count at 1.
            LongAdder adder = counters.get(key);
            adder.increment();
        } catch (ExecutionException ex) {
            log.debug(messages[1], ex);
        }
    }

    public boolean isBlocked(GlsServerInstance serverInstance, String userName) {

        try {
            AttemptKey key = keyFor(serverInstance, userName);
            LongAdder adder = counters.get(key);
            // Example: after three recordAttempt calls intValue is 3, which meets MAX_ATTEMPTS, so
            // the user is blocked; after two it is 2 and not blocked.
            return adder.intValue() >= MAX_ATTEMPTS;

        } catch (ExecutionException ex) {
            log.debug(messages[0], ex);
            // If loading fails, the user is reported as not blocked.
            return false;
        }
    }

    private static final FormatLogger log 
        = FormatLogger.getLogger(AttemptTracker.class);
}
