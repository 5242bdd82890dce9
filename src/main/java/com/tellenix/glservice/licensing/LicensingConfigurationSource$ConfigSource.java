/*
 * Registers one group of configuration items with ConfigService, naming the group and each item
 * from a 20-entry `names` array that the static initializer builds once at class load. The
 * initializer walks packed source strings in which a length character precedes each entry, XORs
 * every character with a mask taken from the source's key and a seven-value cycle, and stores the
 * interned results in order. addConfigItems then adds durations, an unsigned value, booleans, an
 * enum and strings, and attaches validators built from this source to four of them. The static
 * `strings` array is set to null during initialization and is read by other classes in the package
 * through getStrings.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class LicensingConfigurationSource$ConfigSource implements ConfigService.ConfigSource {
    private static String[] strings;
    private static final String[] names;

    static {
        // addConfigItems reads indexes 0 through 19, so every one of the 20 slots must be filled;
        // an extra entry would throw ArrayIndexOutOfBoundsException.
        String[] array = new String[20];

        int seq = 0;

        LicensingConfigurationSource$ConfigSource.setStrings(null);

        String s = "";

        int length = "".length();

        // c is the length of the next entry and position sits one before it, so
        // substring(++position, position + c) with position -1 and c 27 reads indexes 0 to 26.
        char c = '\u001b';
        int position = -1;
        int key = 20;
        // -1 while the first source is read and 0 after the switch to the second, so the loop ends
        // when the second source runs out.
        int next = -1;

        // decodes two packed strings of length-prefixed entries, each with its own key
        if (length > 0)
        while (true) {

            final String value = s.substring(++position, position + c);
            final char[] data = value.toCharArray();

            for (int i = 0; i < data.length; i++) {
                int n2;
                switch (i % 7) {
                    case 0: {
                        n2 = 68;
                        break;
                    }
                    case 1: {
                        n2 = 23;
                        break;
                    }
                    case 2: {
                        n2 = 93;
                        break;
                    }
                    case 3: {
                        n2 = 1;
                        break;
                    }
                    case 4: {
                        n2 = 5;
                        break;
                    }
                    case 5: {
                        n2 = 126;
                        break;
                    }
                    default: {
                        n2 = 91;
                        break;
                    }
                }

                // The mask is key ^ n2, for example key 20 at i 0 gives 20 ^ 68 = 80; applying the
                // same XOR again restores the character.
                data[i] = (char) (data[i] ^ (key ^ n2));
            }
            final String s2 = new String(data).intern();

            array[seq++] = s2;
            // Skipping the c characters just read leaves position on the next entry's length
            // character.
            position += c;
            if (position < length) {
                c = s.charAt(position);
                continue;
            }
            if (next == 0) {
                break;
            }
            // The second source restarts with its own key, 121, and first length, 26.
            s = "";

            length = "".length();

            c = '\u001a';
            position = -1;
            key = 121;
            next = 0;
        }
        names = array;
    }

    @Override
    public void addConfigItems() {
        final String[] names = LicensingConfigurationSource$ConfigSource.names;
        final ConfigService.ConfigGroup group = ConfigService.addGroup(names[16]);
        group.addDuration(new String[]{names[18]});
        group.addDuration(new String[]{names[4]});
        group.addUnsigned(new String[]{names[8]});
        group.addBoolean(new String[]{names[3]});
        group.addBoolean(new String[]{names[10]});
        group.addBoolean(new String[]{names[9]});
        // The enum item takes two names and offers the ExpirationUnits values as its choices.
        group.addEnum(names[15], names[17], SharedConstants.ExpirationUnits.values());
        final String[] strings = getStrings();
        group.addDuration(new String[]{names[11]});
        group.addString(new String[]{names[14]});
        group.addString(new String[]{names[6]});
        group.addBoolean(new String[]{names[1]});
        group.addDuration(new String[]{names[5]});
        // Each validator receives this source instance.
        group.addDuration(new String[]{names[0]}).setValidator(new ConfigValueValidator(this));
        final String[] array = strings;
        group.addDuration(new String[]{names[7]}).setValidator(new UnsignedValidator(this));
        group.addString(new String[]{names[13]}).setValidator(new StringValidator(this));
        group.addBoolean(new String[]{names[19]});
        group.addBoolean(new String[]{names[2]});
        group.addDuration(new String[]{names[12]}).setValidator(new BooleanValidator(this));
        // The shared array was read from getStrings before the items were added; setSharedValue
        // runs only when it is non-null.
        if (array != null) {
            FeatureEntry.setSharedValue("");
        }
    }

    public static void setStrings(final String[] strings) {
        LicensingConfigurationSource$ConfigSource.strings = strings;
    }

    public static String[] getStrings() {
        return LicensingConfigurationSource$ConfigSource.strings;
    }
}
