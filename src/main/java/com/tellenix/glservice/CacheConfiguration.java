/*
 * Under the "cache" profile, enables Spring caching backed by Caffeine. One CacheManager bean is
 * created with a fixed cache name, and every cache it holds uses the builder settings below. The
 * logger is exposed statically so other code in the package can reach it.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.logging.FormatLogger;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("cache")
@Configuration
@EnableCaching
public class CacheConfiguration {

  private static final String cacheName = decodeString("", 89);
  private static FormatLogger logger = FormatLogger.getLogger(CacheConfiguration.class);

  @Bean
  public CacheManager cacheManager() {
    // Passing a name fixes the manager to that cache, so asking it for any other name yields no
    // cache.
    final CaffeineCacheManager cacheManager = new CaffeineCacheManager(cacheName);
    cacheManager.setCaffeine(buildCaffeine());
    return cacheManager;
  }


  private Caffeine<Object, Object> buildCaffeine() {
    // Holds up to 2000 entries, evicted by size or after 30 minutes without access. Removals are
    // reported to a CacheRemovalLogger, and hit and miss statistics are recorded.
    return Caffeine.newBuilder().initialCapacity(100).maximumSize(2000).expireAfterAccess(30,
        TimeUnit.MINUTES).removalListener(new CacheRemovalLogger(null)).recordStats();
  }


  static FormatLogger getLogger() {
    return CacheConfiguration.logger;
  }


  // Decodes an obfuscated string constant.
  private static String decodeString(String encoded, int key) {
    final int[] mask = {81, 62, 57, 94, 108, 103, 85};
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // Each char is XORed with key ^ mask[i % 7], so the mask repeats every seven chars. Applying
      // the same key again restores the input.
      chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
    }
    return new String(chars).intern();
  }
}
