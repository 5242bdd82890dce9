/*
 * Sets up one-time password checking under the lls Spring profile, using the publisher identity
 * held in the injected service configuration. After injection, init parses the identity bytes into
 * a PublisherIdentityRecord. When that succeeds, it builds a six-digit SHA-512 TOTP with a
 * ten-second period, keyed by the record's client symmetric key. When the configuration or its
 * identity is missing, or parsing fails, totp stays null and authentication from
 * OtpAuthenticatorBase stays disabled. A static block fills a two-entry message table used for the
 * error logs.
 */
package com.tellenix.glservice.endpoints.api.totp;

import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.TOTP;
import com.tellenix.glservice.BulkheadManager;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.security.OtpLookup;
import com.tellenix.glservice.interfaces.security.RoleMapper;
import com.tellenix.lm.binary.PublisherIdentityRecord;
import com.tellenix.lm.binary.Record;

import java.time.Duration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile("lls")
public class LocalOtpMapper extends OtpAuthenticatorBase implements OtpLookup {

    private static final Logger logger3 = LoggerFactory.getLogger(LocalOtpMapper.class);
    /**
     * loadIdentity treats a null value here as an error and logs it instead of parsing.
     */
    private ServiceConfiguration serviceConfiguration;

    /**
     * Supplies the role set that authenticate returns when a token verifies.
     */
    @Autowired
    protected void setRoleMapper(RoleMapper roleMapper) {
        this.roleMapper = roleMapper;
    }

    @Autowired
    protected void setLocallyDeployedServiceConfiguration(ServiceConfiguration serviceConf) {
        this.serviceConfiguration = serviceConf;
    }


    private static final String[] messages;

    // decodes the packed message table
    static {
        // Two slots: the first is logged when parsing fails, the second when no configuration is
        // present.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '+';
        int index = -1;
        // The loop runs only for a non-empty packed text. Its first segment uses the preset
        // length; each later segment is preceded by a length character.
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + segmentLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 126;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                // Each character is XORed with a fixed key combined with a mask that repeats every
                // seven positions.
                chars[pos] = (char) (chars[pos] ^ (16 ^ mask));
            }
            // Reading stops once the text is used up; more than two segments would overflow the
            // two-slot array.
            decoded[count++] = new String(chars).intern();
            if ((index += segmentLength) < packedLength) {
                segmentLength = packed.charAt(index);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    @PostConstruct
    protected void init() {
        {
            QueryParamFilter[] m = (BulkheadManager.getGuards());

            PublisherIdentityRecord pid = loadIdentity();
            // Without a parsed identity no TOTP is built, so isEnabled stays false.
            if (pid != null) {
                // The record's client symmetric key is the HMAC secret. The length and algorithm
                // match EnvironmentOtpMapper, but the period here is fixed at ten seconds rather
                // than read from configuration.
                this.totp = new TOTP.Builder(pid.getClientSymmetricKey())
                        .withPasswordLength(6)
                        .withAlgorithm(HMACAlgorithm.SHA512)
                        .withPeriod(Duration.ofSeconds(10))
                        .build();
            }
            if (QueryParamFilter.getBasePath() == null) {
                BulkheadManager.setGuards(new QueryParamFilter[1]);
            }
        }
    }


    /**
     * Returns the parsed identity, or null when there is no configuration, no identity bytes, or
     * bytes that fail to parse. Only the missing configuration and the parse failure are logged.
     */
    private PublisherIdentityRecord loadIdentity() {
        if (this.serviceConfiguration != null) {
            final byte[] buf = this.serviceConfiguration.getIdentity();
            if (buf == null) {
                // no publisher identity: no one-time passkeys
                return null;
            }
            PublisherIdentityRecord pid = new PublisherIdentityRecord();
            try {
                // parseAll fills the record from the raw bytes and throws Record.ParseException on
                // input it cannot parse.
                pid.parseAll(buf);
                return pid;
            } catch (Record.ParseException e) {
                logger3.error(messages[0]);
            }
        } else {
            logger3.error(messages[1]);
        }
        return null;
    }

}
