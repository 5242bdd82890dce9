/*
 * Liquibase custom precondition that passes only when a cached boolean setting is true, and
 * otherwise fails with a fixed message. The static initializer builds the setting key and the
 * message once, at class load, before any check can run.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.SettingsRegistry;

import liquibase.database.Database;
import liquibase.exception.CustomPreconditionFailedException;
import liquibase.precondition.CustomPrecondition;

public class CleanClientDataPrecondition implements CustomPrecondition {

  private static final String[] literals;

  static {
    // Exactly two strings: index 0 is the setting key read by check, index 1 is the failure
    // message.
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0010';
    int position = -1;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int key = 42;
      for (int index = 0; index < chars.length; index++) {
        chars[index] = (char) (chars[index] ^ (key ^ ((index % 7 != 0) ? ((index % 7 != 1) ? ((index % 7 != 2) ? ((index % 7 != 3) ? ((index % 7 != 4) ? ((index % 7 != 5) ? 34 : 95) : 65) : 31) : 121) : 105) : 14)));
      }
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      break;
    }
    literals = decoded;
  }

  @Override
  public void check(Database database) throws CustomPreconditionFailedException {
    // The cached value is cast and unboxed, so it must be a non-null Boolean.
    boolean cleanData = (Boolean) SettingsRegistry.getCache().getUnchecked(literals[0]);
    if (!cleanData) {
      // Throwing is how a custom precondition reports failure, and the changelog's onFail setting
      // decides what happens next.
      throw new CustomPreconditionFailedException(literals[1]);
    }
  }
}
