package com.tellenix.glservice.logging;

import net.logstash.logback.fieldnames.LogstashFieldNames;

public class CustomFieldNames extends LogstashFieldNames {
    public CustomFieldNames() {
        setLogger(strings[2]);
        setThread(strings[3]);
        setLevelValue(strings[1]);
        setStackTrace(strings[0]);
    }

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        if (encodedLength == 0) strings = decoded; else
        decoding:
        while (true) {
            int key = 119;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break decoding;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue decoding;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u000b';
                                position = -1;
                                break;
                        }
                        key = 102;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 'h';
                            break;
                        case 1:
                            mask = '^';
                            break;
                        case 2:
                            mask = 'K';
                            break;
                        case 3:
                            mask = 'M';
                            break;
                        case 4:
                            mask = '\025';
                            break;
                        case 5:
                            mask = ';';
                            break;
                        default:
                            mask = '~';
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
