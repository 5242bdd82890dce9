/*
 * Loads the SSL server settings from a properties file: the keystore path, the keystore password
 * and the HTTPS port. Missing or bad values end construction with an IOException. Property keys
 * and messages come from the STRINGS table built by the static block, and Java class
 * initialization finishes that block before any constructor runs. The constructor reads a flag
 * shared through YamlConfiguration on entry and may write it back on exit, so the order in which
 * this and SslClientConfiguration are constructed affects the flag each one sees.
 */
package com.tellenix.glservice.main;

import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.types.Port;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class SslServerConfiguration extends ConfigurationFile {

    private Port sslPort = new Port(1443);
    private String ksPath = null;
    private String ksPassword = null;

    public SslServerConfiguration(File fileSslServerConfig) throws IOException {
        boolean flag = YamlConfiguration.controlFlag();
        // read SSL server configuration
        Properties props = configurationProperties(fileSslServerConfig);
        // The keystore path has no default, and a missing path throws an IOException that names
        // the configuration file.
        ksPath = property(props, STRINGS[7], null);
        if (ksPath == null)
            throw new IOException(MessageFormat.format(STRINGS[8], fileSslServerConfig.getAbsolutePath()));
        File ksFile = new File(ksPath);
        // isFile rejects both paths that do not exist and directories.
        if (!ksFile.isFile())
            throw new IOException(MessageFormat.format(STRINGS[5], ksPath));
        // A relative path is resolved against the working directory and stored in absolute form,
        // so keyStorePath returns an absolute path after a successful construction.
        if (!ksFile.isAbsolute()) {
            ksPath = ksFile.getAbsolutePath();
            if (!flag)
                throw new IOException(MessageFormat.format(STRINGS[5], ksPath));
        }
        // Whatever the path looked like, construction only continues when the shared flag read on
        // entry was true.
        if (!flag)
            throw new IOException(MessageFormat.format(STRINGS[8], fileSslServerConfig.getAbsolutePath()));

        ksPassword = property(props, STRINGS[4], null);
        // The port falls back to a default from the string table when the property is absent.
        String sslPortStr = property(props, STRINGS[1], STRINGS[9]);
        try {
            // A bad port value makes Port throw IllegalArgumentException, which is wrapped so that
            // callers only handle IOException.
            sslPort = new Port(sslPortStr);
        } catch (IllegalArgumentException e) {
			// Re-throw as an IOException
			throw new IOException(e);
		}

        // warn if this property is present
        if (props.getProperty(STRINGS[3]) != null)
            System.err.println(MessageFormat.format(STRINGS[2], fileSslServerConfig.getAbsolutePath()));

        // Only when H2DatabaseProperties reports it is enabled, the inverse of the flag read on
        // entry is written back to the shared flag.
        if (H2DatabaseProperties.isEnabled()) {
            YamlConfiguration.setControlFlag(!flag);
        }
    }

    public Port getSslPort() {
        return sslPort;
    }

    public String keyStorePath() {
        return ksPath;
    }

    public String keyStorePassword() {
        return ksPassword;
    }

    @Override
    public String toString() {
        // The password is masked: the output shows null when it is unset and asterisks otherwise,
        // never the value itself.
        return STRINGS[6] + sslPort + STRINGS[11] + ksPath + STRINGS[10] + (ksPassword == null ? null : "********") + STRINGS[0];
    }

    // string table, decoded from two encoded parts
    private static final String[] STRINGS;

    static {
        // Twelve slots match the highest index used above, which is 11.
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0015';
        int seed = 66;
        boolean lastPart = false;
        int pos = -1;
        while (data.length() > 0) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 35;
                        break;
                    case 4:
                        key = 50;
                        break;
                    case 5:
                        key = 60;
                        break;
                    default:
                        key = 75;
                        break;
                }
                // Each character is XORed with the seed combined with one of seven keys, chosen by
                // the character's position in the chunk modulo 7.
                chars[j] = (char) (chars[j] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                // The character that follows a chunk gives the length of the next chunk.
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart)
                break;
            // switch to the second part
            data = "";
            dataLength = data.length();
            // The second part starts with its own first chunk length and its own seed.
            chunkLength = '\r';
            pos = -1;
            seed = 12;
            lastPart = true;
        }
        STRINGS = decoded;
    }
}
