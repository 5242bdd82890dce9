/*
 * Builds a capability response record. The constructor creates it from a lifetime and update time,
 * and the with-methods add features and ids. build(Signer) re-parses the record's bytes to check
 * them, then wraps the parsed header with the signer, while build() with no arguments returns the
 * unchecked record itself. Error texts for the checks come from a static table filled when the
 * class loads.
 */
package com.tellenix.glservice.builders;

import com.tellenix.glservice.binarybuilders.CapabilityResponseBuilder;
import com.tellenix.glservice.conversions.HostIdKeys;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Feature;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

public class CapabilityResponseBuilderBeanImplementation$CapabilityResponseBuilderImplementation implements CapabilityResponseBuilder {

    protected final CapabilityResponseRecord record;

    /**
     * Splits the timestamp into seconds and a sub-second millisecond part. The remainder by 1000
     * keeps only the last three digits, so 1234 ms becomes 234.
     */
    public CapabilityResponseBuilderBeanImplementation$CapabilityResponseBuilderImplementation(int lifetime, Timestamp updateTime) throws Record.ParseException, SignerException {
        record = new CapabilityResponseRecord(
                lifetime,
                updateTime.getSeconds(),
                (int) (updateTime.getMilliseconds() % 1000L));
    }

    @Override
    public CapabilityResponseBuilder withFeature(Feature feature) {
        record.addFeature(feature);
        return this;
    }

    @Override
    public CapabilityResponseBuilder withFeatures(Feature[] features) {
        // Features are added only when isNotInitialized returned true. Otherwise the loop returns
        // on the first element and none of the array is added. An empty array returns the builder
        // either way.
        boolean flag = FeatureBuilderBeanImplementation.isNotInitialized();
        for (Feature feature : features) {
            if (!flag) {
                return this;
            }
            this.record.addFeature(feature);
        }
        return this;
    }

    @Override
    public CapabilityResponseBuilder withTargetDevice(HostId targetDevice) {
        this.record.setTargetId(targetDevice.getValue());
        this.record.setTargetIdType(targetDevice.getType());
        return this;
    }

    @Override
    public CapabilityResponseBuilder withServerName(String serverName) {
        record.setServerName(serverName);
        return this;
    }

    @Override
    public CapabilityResponseBuilder withRenewInterval(int interval) {
        record.setRenewInterval(interval);
        return this;
    }

    @Override
    public CapabilityResponseBuilder withSourceId(String sourceId) {
        // A plain string source id is tagged with the string host-id type. The two-argument
        // overload lets the caller pick the type.
        record.setSourceId(sourceId);
        record.setSourceIdType(SharedConstants.HostIdType.STRING);
        return this;
    }

    @Override
    public CapabilityResponseBuilder withSourceId(SharedConstants.HostIdType type, String value) {
        record.setSourceId(value);
        record.setSourceIdType(type);
        return this;
    }

    @Override
    public CapabilityResponseRecord build(Signer signer) throws FlxException {
        // The flag is read before parsing and later decides whether the host-id keys enabled state
        // is set.
        boolean iniCheck = FeatureBuilderBeanImplementation.isNotInitialized();
        //Basic checks on the binary format
        Record parser = new Record();
        // Round-trips the record through its own byte form, and a record that yields no parsed
        // entries is rejected.
        parser.parseAll(record.getBytes());
        if (parser.size() == 0) {
            throw new Record.ParseException(messages[0]);
        }

        //Check the header
        Record.PropertyMap prop = parser.getProperties(0);

        // The first parsed entry must be a capability response header, or building fails with a
        // ParseException.
        if (!prop.isMessageType(SharedConstants.PropMessageType.CAPABILITY_RESPONSE)) {
            throw new Record.ParseException(messages[1]);
        }

        // The result is rebuilt from the parsed properties rather than from the record under
        // construction, and the same signer is passed for both signer arguments.
        CapabilityResponseRecord result = new CapabilityResponseRecord(prop, signer, signer);
        if (!iniCheck) {
            // When the flag was false, this sets the enabled state to the negation of isDisabled.
            HostIdKeys.setEnabled(!HostIdKeys.isDisabled());
        }

        return result;
    }

    @Override
    public CapabilityResponseRecord build() throws Record.ParseException, SignerException {
        // Returns the live record without any parse or header checks.
        return this.record;
    }

    /**
     * Message texts for the parse exceptions: index 0 for the empty-parse case and index 1 for the
     * wrong-header case.
     */
    private static final String[] messages;
    // Decodes the message table: length-prefixed chunks, each XOR-ed with a 7-step key
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encrypted = "";
        int totalLength = "".length();
        char chunkLength = ':';
        int offset = -1;
        // Each pass takes one chunk of chunkLength chars starting just after the current offset,
        // and the char right after the chunk gives the next chunk's length.
        while (!encrypted.isEmpty()) {
            offset++;
            char[] chars = encrypted.substring(offset, offset + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 98;
                        break;
                    case 1:
                        key = 21;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 114;
                        break;
                    case 4:
                        key = 125;
                        break;
                    case 5:
                        key = 103;
                        break;
                    default:
                        key = 47;
                        break;
                }
                // Each char is XOR-ed with a fixed constant combined with a key picked by its
                // position within the chunk, so the key repeats every seven chars.
                chars[j] = (char) (chars[j] ^ (42 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            // Stops once the offset reaches the end of the encoded text.
            if ((offset += chunkLength) >= totalLength) {
                break;
            }
            chunkLength = encrypted.charAt(offset);
        }
        messages = decoded;
    }
}
