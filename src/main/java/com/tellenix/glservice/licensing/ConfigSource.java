/*
 * Builds a table of configuration item names when the class loads, then uses it to register one
 * group of typed settings with the config service. The static block unpacks names from two
 * segments into configNames. addConfigItems picks each name by its position, so each index must
 * match the order in which the names were unpacked.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.lm.SharedConstants.ExpirationUnits;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;

public class ConfigSource implements com.tellenix.lm.bs.service.ConfigService.ConfigSource {
  /**
   * Filled once by the static block and read only by index in addConfigItems.
   */
  private static final String[] configNames;

  static {
    /* decode the configuration item names, stored in two parts with their own keys */
    String[] decoded = new String[19];
    int count = 0;
    String[] encodedParts = { "", "" };
    // Length of the first name in each segment; each later length is the char that follows the
    // previous name.
    char[] firstLengths = { '\u0014', '\u001b' };
    // Per-segment key, XORed with a mask that repeats every seven characters.
    int[] keys = { 17, 8 };
    for (int part = 0; part < encodedParts.length; part++) {
      String encoded = encodedParts[part];
      char partLength = firstLengths[part];
      int pos = 0;
      while (true) {
        char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
        for (int k = 0; k < chars.length; k++) {
          int mask;
          switch (k % 7) {
            case 0:
              mask = 15;
              break;
            case 1:
              mask = 95;
              break;
            case 2:
              mask = 119;
              break;
            case 3:
              mask = 28;
              break;
            case 4:
              mask = 15;
              break;
            case 5:
              mask = 88;
              break;
            default:
              mask = 49;
              break;
          }
          // XOR with the same combined value a second time gives back the stored character.
          chars[k] = (char) (chars[k] ^ (keys[part] ^ mask));
        }
        decoded[count++] = new String(chars).intern();
        pos += partLength;
        if (pos >= encoded.length()) {
          break;
        }
        // The length char is skipped by the increment, so each segment is laid out as name chars,
        // length char, name chars, and so on.
        partLength = encoded.charAt(pos);
        pos++;
      }
    }
    configNames = decoded;
  }

  /**
   * Add configuration properties to the service.
   */
  @Override
  public void addConfigItems() {
   ConfigGroup group =  ConfigService.addGroup ( configNames[8] );

    group.addDuration ( configNames[1] );
    group.addDuration ( configNames[2] );
    group.addUnsigned( configNames[13] );
 
    group.addBoolean(configNames[4] );
    group.addBoolean(configNames[14] );
    group.addBoolean(configNames[7] );
    group.addEnum( configNames[16], configNames[9], ExpirationUnits.values());
    group.addDuration ( configNames[12] );

    group.addString( configNames[0] );
    group.addString(configNames[15] );
    group.addBoolean(configNames[3]);

    group.addDuration(configNames[5] );
    // These three settings are the only ones given validators, and each validator receives this
    // source.
    group.addDuration ( configNames[17] ) .setValidator( new DurationValidator(this) );
    group.addDuration ( configNames[6] ).setValidator(new TimeoutValidator(this));
    group.addString(configNames[18]).setValidator(new StringValidator(this));
    group.addBoolean( configNames[10] );
    group.addBoolean( configNames[11] );
  }

}
