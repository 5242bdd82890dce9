package com.tellenix.glservice.sync;

import com.tellenix.lm.bs.service.ConfigService;

/**
 * The configuration source implementation for sync.
 */
public class SyncTimerTask$ConfigSource implements ConfigService.ConfigSource {

    private static final String[] STRINGS;

    // Unpacks the string table used by this class
    static {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0012';
        int position = -1;
        int seed = 93;
        boolean lastPart = false;
        while (true) {
            position++;
            if (position + chunkLength > packedLength) break;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), seed);
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else if (!lastPart) {
                packed = "";
                packedLength = "".length();
                chunkLength = '\u000f';
                position = -1;
                seed = 77;
                lastPart = true;
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Add the config items for sync.
     */
    @Override
    public void addConfigItems() {
        ConfigService.ConfigGroup conf;
        conf = ConfigService.addGroup(STRINGS[11]);

        conf.addBoolean(new String[]{STRINGS[10], STRINGS[14]});
        conf.addUnsigned(new String[]{STRINGS[2], STRINGS[7]});
        conf.addUnsigned(new String[]{STRINGS[16], STRINGS[12]});
        conf.addDuration(new String[]{STRINGS[15], STRINGS[13]});
        conf.addUnsigned(new String[]{STRINGS[9]});
        conf.addDuration(new String[]{STRINGS[18]});
        conf.addDuration(new String[]{STRINGS[6]});
        conf.addBoolean(new String[]{STRINGS[8]});
        conf.addUnsigned(new String[]{STRINGS[17]})
            .setValidator(SyncTimerTask.getValidator())
            .addListener(SyncTimerTask.getListener());
        conf.addBoolean(new String[]{STRINGS[0]});
        conf.addBoolean(new String[]{STRINGS[4]});
        conf.addBoolean(new String[]{STRINGS[5]});
        conf.addUnsigned(new String[]{STRINGS[3]});
        conf.addBoolean(new String[]{STRINGS[1]});
    }

    private static String decode(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 80;
                    break;
                case 4:
                    mask = 112;
                    break;
                case 5:
                    mask = 60;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }
}
