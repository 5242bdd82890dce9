/*
 * Builds and runs one HTTP request through a chain of calls on a single shared HttpURLConnection.
 * create takes the port numbers from the command-line options, builds the URL and opens the
 * connection. withMethod, addTotpHeader, setContentType and writeBody or writeBytes then configure
 * and send the request. readBody, readBytes or checkResponse finally reads the status and
 * response. Headers and the method must be set before a body write or a read, because the
 * connection is made once output or the response is requested. Any status other than 200 becomes
 * an IOException that carries the server's error-stream text.
 */
package com.tellenix.glservice.operations;

import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.TOTP;
import com.tellenix.glservice.PublisherConfiguration;
import com.tellenix.glservice.main.CmdlineOptions;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.annotation.Nonnull;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

class ServiceConnection$ConnectionBuilder {

    /**
     * Opened in the constructor and used by every later call, so one builder serves exactly one
     * request.
     */
    HttpURLConnection connection;

    /**
     * Filled once by the static block below; the methods use it by index for URL parts, header
     * names and values, and message prefixes.
     */
    private static final String[] strings;

    // Strings are stored XOR-encoded in two parts
    static {
        // There are 18 slots, and count fills them in order across both parts of the data.
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Only the first chunk length is given here; each later length is the character that
        // follows the previous chunk.
        char chunkLength = '\u001d';
        // Starting at -1 lets the increment at the top of the loop land on the first character,
        // and later skip the length character before each chunk.
        int position = -1;
        // This is combined with a per-position mask; the second part switches the key to 24.
        int key = 8;
        boolean lastPart = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles with period 7 over the position within the chunk.
                switch (index % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 93;
                        break;
                    case 4:
                        mask = 80;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                // Example: at index 8, index % 7 is 1, so the mask is 74, and with key 8 the
                // character is XORed with 8 ^ 74 = 66.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // intern returns the pooled instance, so equal strings share one object.
            decoded[count++] = new String(chars).intern();
            // While data remains, the character at the new position gives the next chunk's length,
            // and the loop continues.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // When the second part is exhausted the table is complete; otherwise the loop resets
            // for the second part with its own first length and key.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0018';
            position = -1;
            key = 24;
            lastPart = true;
        }
        strings = decoded;
    }

    /**
     * openConnection does not connect yet, so the later builder calls can still set the method and
     * headers. Both the connect and read timeouts are 60 seconds.
     */
    private ServiceConnection$ConnectionBuilder(int port, int tlsPort, String cmd) throws IOException {
        URL url = createUrl(port, tlsPort, cmd);
        try {
            this.connection = (HttpURLConnection) url.openConnection();
            this.connection.setConnectTimeout(60000);
            this.connection.setReadTimeout(60000);
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new ServiceConnection$ConnectionBuilder$DisabledHostnameVerifier());
            }
        } catch (IOException e) {
            throw e;
        }
    }

    @Nonnull
    private static URL createUrl(int port, int tlsPort, String cmd) throws MalformedURLException {
        // A non-zero plain port wins over the TLS port. Port 8080 with TLS port 8443 gives the
        // plain URL on 8080. Port 0 with 8443 gives the TLS URL. Both zero throws
        // IllegalArgumentException. cmd becomes the URL's file part.
        if (port != 0) {
            try {
                return new URL(strings[7], strings[4], port, cmd);
            } catch (MalformedURLException e) {
                throw e;
            }
        } else if (tlsPort != 0) {
            try {
                return new URL(strings[11], strings[13], tlsPort, cmd);
            } catch (MalformedURLException e) {
                throw e;
            }
        } else {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    public static ServiceConnection$ConnectionBuilder create(CmdlineOptions options, String cmd) throws IOException {
        // A value of zero means that port is skipped in createUrl.
        int port = options.getListeningPort().getNumber();
        int tlsPort = options.getTlsListeningPort().getNumber();
        return new ServiceConnection$ConnectionBuilder(port, tlsPort, cmd);
    }

    /**
     * Only a method equal to strings[1] is set up for input alone; every other method enables
     * output so that a body can be written.
     */
    public ServiceConnection$ConnectionBuilder withMethod(String method) throws IOException {
        try {
            this.connection.setRequestMethod(method);
            if (strings[1].equals(method)) {
                this.connection.setDoInput(true);
            } else {
                this.connection.setDoOutput(true);
            }

            return this;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Adds a one-time code derived from the client key in the publisher identity record. It fails
     * with IOException when no publisher configuration exists or the record does not parse.
     */
    public ServiceConnection$ConnectionBuilder addTotpHeader(CmdlineOptions options) throws IOException {
        PublisherConfiguration publisherConfiguration = options.getPublisherConfiguration();
        if (publisherConfiguration == null) {
            throw new IOException(strings[14]);
        } else {
            byte[] identityRecord = publisherConfiguration.getIdentity();

            PublisherIdentityRecord recordHeader = new PublisherIdentityRecord();

            try {
                recordHeader.parseAll(identityRecord);
            } catch (Record.ParseException e) {
                throw new IOException(strings[12]);
            }

            // The code has 6 digits, uses HMAC-SHA512 and has a 10-second period. The server must
            // use the same settings, and the header should be added just before sending, because
            // the code changes every 10 seconds.
            TOTP totp = new TOTP.Builder(recordHeader.getClientSymmetricKey())
                .withPasswordLength(6)
                .withAlgorithm(HMACAlgorithm.SHA512)
                .withPeriod(Duration.ofSeconds(10))
                .build();

            this.connection.addRequestProperty(strings[5], totp.now());
            return this;
        }
    }

    public ServiceConnection$ConnectionBuilder writeBody(String body) throws IOException {
        try {
            // This header must be set before getOutputStream, since request properties cannot
            // change once the connection is made.
            this.connection.setRequestProperty(strings[15], strings[2]);
            OutputStream writer = this.connection.getOutputStream();

            // This mirrors try-with-resources: if the write fails, a failure while closing is
            // attached as suppressed instead of hiding the first error.
            Throwable primaryException = null;
            try {
                // The text is encoded as UTF-8 and the whole array is written in one call.
                byte[] toWrite = body.getBytes(StandardCharsets.UTF_8);
                writer.write(toWrite, 0, toWrite.length);
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (writer != null) {
                    if (primaryException != null) {
                        try {
                            writer.close();
                        } catch (Throwable t) {
                            primaryException.addSuppressed(t);
                        }
                    } else {
                        writer.close();
                    }
                }
            }

            return this;
        } catch (IOException e) {
            throw e;
        }
    }

    public ServiceConnection$ConnectionBuilder writeBytes(byte[] body) throws IOException {
        try {
            // Same flow as writeBody, but the raw bytes are written unchanged under a different
            // header value.
            this.connection.setRequestProperty(strings[17], strings[16]);
            OutputStream writer = this.connection.getOutputStream();

            Throwable primaryException = null;
            try {
                writer.write(body, 0, body.length);
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (writer != null) {
                    if (primaryException != null) {
                        try {
                            writer.close();
                        } catch (Throwable t) {
                            primaryException.addSuppressed(t);
                        }
                    } else {
                        writer.close();
                    }
                }
            }

            return this;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Must be called before any body write or read, because headers cannot be set after the
     * connection is made.
     */
    public ServiceConnection$ConnectionBuilder setContentType(String contentType) {
        this.connection.setRequestProperty(strings[3], contentType);
        return this;
    }

    public String readBody() throws IOException {
        // getResponseCode sends the request if needed and blocks for the status. Any other code,
        // even another 2xx, throws with the error body appended.
        int responseCode = this.connection.getResponseCode();

        if (responseCode != 200) {
            throw new IOException(strings[6] + responseCode
                + strings[9]
                + IOUtils.toString(this.connection.getErrorStream(), StandardCharsets.UTF_8));
        }

        InputStream responseStream = this.connection.getInputStream();
        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));

            String text;
            Throwable primaryException = null;
            try {
                StringBuilder builder = new StringBuilder();
                // Each line is trimmed and the lines are joined with no separator, so " ab " and
                // "cd" give "abcd".
                while ((text = reader.readLine()) != null) {
                    builder.append(text.trim());
                }

                text = builder.toString();
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (reader != null) {
                    if (primaryException != null) {
                        try {
                            reader.close();
                        } catch (Throwable t) {
                            primaryException.addSuppressed(t);
                        }
                    } else {
                        reader.close();
                    }
                }
            }

            return text;
        } else {
            // A missing stream yields an empty string instead of null.
            return "";
        }
    }

    public byte[] readBytes() throws IOException {
        byte[] readBytes;

        // Reads the whole response into memory; a null stream gives an empty array.
        int responseCode = this.connection.getResponseCode();
        if (responseCode == 200) {
            InputStream inputStream = this.connection.getInputStream();
            Throwable primaryException = null;

            try {
                if (inputStream != null) {
                    readBytes = IOUtils.toByteArray(inputStream);
                } else {
                    readBytes = new byte[0];
                }
                return readBytes;
            } catch (Throwable t) {
                primaryException = t;

                throw t;
            } finally {
                if (inputStream != null) {
                    if (primaryException != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable t) {
                            primaryException.addSuppressed(t);
                        }
                    } else {
                        inputStream.close();
                    }
                }
            }
        } else {
            throw new IOException(strings[10] + responseCode
                + strings[8]
                + IOUtils.toString(this.connection.getErrorStream(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Only the status is checked; the response body is neither read nor closed.
     */
    public void checkResponse() throws IOException {
        int responseCode = this.connection.getResponseCode();

        if (responseCode != 200) {
            throw new IOException(strings[10] + responseCode
                + strings[8]
                + IOUtils.toString(this.connection.getErrorStream(), StandardCharsets.UTF_8));
        }
    }
}
