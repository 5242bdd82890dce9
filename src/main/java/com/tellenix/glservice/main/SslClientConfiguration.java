package com.tellenix.glservice.main;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class SslClientConfiguration extends ConfigurationFile {

    private String tsPath;
    private final String tsPassword;
    private boolean hostVerify = false;
    private boolean selfSigned = false;

    SslClientConfiguration(File fileSslClientConfig) throws IOException {
        boolean flag = YamlConfiguration.controlFlag();
        // read SSL client configuration
        Properties props = configurationProperties(fileSslClientConfig);
        tsPath = property(props, STRINGS[8], null);
        if (tsPath == null)
            throw new IOException(MessageFormat.format(STRINGS[3], fileSslClientConfig.getAbsolutePath()));
        File tsFile = new File(tsPath);
        if (!tsFile.isFile())
            throw new IOException(MessageFormat.format(STRINGS[2], tsPath));
        if (!tsFile.isAbsolute()) {
            tsPath = tsFile.getAbsolutePath();
            if (!flag)
                throw new IOException(MessageFormat.format(STRINGS[2], tsPath));
        }
        if (!flag)
            throw new IOException(MessageFormat.format(STRINGS[3], fileSslClientConfig.getAbsolutePath()));

        tsPassword = property(props, STRINGS[10], null);
        hostVerify = boolProperty(props, STRINGS[0], STRINGS[7]);
        selfSigned = boolProperty(props, STRINGS[5], STRINGS[9]);
    }

    private boolean boolProperty(Properties props, String propertyName, String defaultValue) {
        String value = property(props, propertyName, defaultValue);
        return Boolean.parseBoolean(value);
    }

    public String trustStorePath() {
        return tsPath;
    }

    public String trustStorePassword() {
        return tsPassword;
    }

    public boolean hostVerification() {
        return hostVerify;
    }

    public boolean allowSelfSigned() {
        return selfSigned;
    }

    @Override
    public String toString() {
        return STRINGS[1] + tsPath + STRINGS[6] + hostVerify + STRINGS[4] + selfSigned + "";
    }

    // string table, decoded from two encoded parts
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u000b';
        int seed = 91;
        boolean lastPart = false;
        int pos = -1;
        while (data.length() > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 42;
                        break;
                    case 3:
                        key = 115;
                        break;
                    case 4:
                        key = 108;
                        break;
                    case 5:
                        key = 32;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart)
                break;
            // switch to the second part
            data = "";
            dataLength = data.length();
            chunkLength = '\u0005';
            pos = -1;
            seed = 101;
            lastPart = true;
        }
        STRINGS = decoded;
    }
}
