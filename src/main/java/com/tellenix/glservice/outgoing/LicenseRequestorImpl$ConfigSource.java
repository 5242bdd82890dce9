package com.tellenix.glservice.outgoing;

import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigGroup;
import com.tellenix.lm.bs.service.ConfigService.ConfigSource;

public class LicenseRequestorImpl$ConfigSource implements ConfigService.ConfigSource
{
	public void addConfigItems()
	{
		ConfigService.addGroup(configKeys[6]).addString(new String[]{configKeys[7], configKeys[0]});
		ConfigService.ConfigGroup cg = ConfigService.addGroup(configKeys[2]);
		cg.addBoolean(new String[]{configKeys[1]});
		cg.addDuration(new String[]{configKeys[3]});
		cg.addUnsigned(new String[]{configKeys[5]});
		cg.addDuration(new String[]{configKeys[4]});
	}
    
    private static String stringTable[];
    
    public static void setStringTable(String a[]) {
        LicenseRequestorImpl$ConfigSource.stringTable = a;
    }
    
    public static String[] getStringTable() {
        return LicenseRequestorImpl$ConfigSource.stringTable;
    }
    
    private static final String[] configKeys;

    // Decodes the string table.
    static {
        String[] table = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0012';
        setStringTable(null);
        int offset = -1;
        outer:
        while (true) {
            int seed = 2;
            offset++;
            if (offset + chunkLength > encodedLength) { configKeys = table; break; }
            String chunk = encoded.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                while (true) {
                    if (charCount <= pos) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = decoded;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                configKeys = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0003';
                                offset = -1;
                                break;
                        }
                        seed = 36;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 112;
                            break;
                        case 1:
                            mask = 75;
                            break;
                        case 2:
                            mask = 121;
                            break;
                        case 3:
                            mask = 85;
                            break;
                        case 4:
                            mask = 54;
                            break;
                        case 5:
                            mask = 89;
                            break;
                        default:
                            mask = 121;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
                    pos++;
                }
            }
        }
    }

}
