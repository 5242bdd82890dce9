/*
 * Round-trips a capability request record through its byte form and the Record parser, then checks
 * that damaged input is refused with a specific error key. The request helper builds the same
 * record on each call, unsigned when given null, so two calls can be compared field by field. The
 * signed case uses an RSA signer with fresh keys and a verifier from SignerFactory that holds only
 * the public key.
 */
package com.tellenix.lm.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.lm.Errors;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropMessageType;
import com.tellenix.lm.SharedConstants.PropSigSource;
import com.tellenix.lm.signer.RsaSigner;
import com.tellenix.lm.signer.SignerFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecordTest {

    /**
     * Two features, an ETHERNET id type, a correlation id, a borrow interval of 3600 and a vendor
     * dictionary with one string value and one int value.
     */
    private static CapabilityRequestRecord request(RsaSigner signer) {
        CapabilityRequestRecord request = new CapabilityRequestRecord(signer, "tx-42", 1700000000L);
        request.setDesiredFeatures(new FeatureInfo[] {
            new FeatureInfo("f1", "1.0", 3), new FeatureInfo("f2", "2.5", 1) });
        request.setTransactionIdType(HostIdType.ETHERNET);
        request.setCorrelationId("corr-7");
        request.setBorrowInterval(3600);
        Dictionary vendor = new Dictionary();
        vendor.setStringValue("site", "north");
        vendor.setIntValue("seats", 12);
        request.setVendorDictionary(vendor);
        return request;
    }

    @Test
    void capabilityRequestRoundTripsAndTruncationIsRefused() throws Exception {
        // A null signer gives an unsigned record.
        byte[] bytes = request(null).getBytes();

        Record parser = new Record();
        parser.parseAll(bytes);
        // One request encodes as exactly one record.
        assertEquals(1, parser.getRecordCount());
        assertTrue(parser.getProperties(0).isMessageType(PropMessageType.CAPABILITY_REQUEST));
        CapabilityRequestRecord read = new CapabilityRequestRecord(parser.getProperties(0));
        assertArrayEquals(request(null).getDesiredFeatures(), read.getDesiredFeatures());
        assertEquals("tx-42", read.getTransactionId());
        assertEquals(HostIdType.ETHERNET, read.getTransactionIdType());
        assertEquals("corr-7", read.getCorrelationId());
        assertEquals(3600, read.getBorrowInterval());
        assertEquals("north", read.getVendorDictionary().getStringValue("site"));
        // The int 12 stored in the dictionary reads back through getStringValue as the string
        // "12".
        assertEquals("12", read.getVendorDictionary().getStringValue("seats"));
        // Encoding the parsed record again gives identical bytes.
        assertArrayEquals(bytes, read.getBytes());

        // Dropping the last 3 bytes is reported as not enough input, not as a checksum error.
        Record.ParseException truncated = assertThrows(Record.ParseException.class,
            () -> new Record().parseAll(Arrays.copyOf(bytes, bytes.length - 3)));
        assertEquals(Errors.BINARY_NOT_ENOUGH_INPUT, truncated.getKey());
    }

    @Test
    void damagedFramesAreRefusedWithTheirOwnError() throws Exception {
        byte[] bytes = request(null).getBytes();
        byte[] badSum = bytes.clone();
        // Flipping one bit in the middle byte is reported as a bad checksum.
        badSum[bytes.length / 2] ^= 0x10;
        assertEquals(Errors.BINARY_BAD_CHECKSUM,
            assertThrows(Record.ParseException.class, () -> new Record().parseAll(badSum)).getKey());
        byte[] badVersion = bytes.clone();
        // Setting the first byte to 9 is reported as a bad version.
        badVersion[0] = 9;
        assertEquals(Errors.BINARY_BAD_VERSION,
            assertThrows(Record.ParseException.class, () -> new Record().parseAll(badVersion)).getKey());
    }

    @Test
    void rsaSignedRecordVerifiesUntilAByteChanges() throws Exception {
        RsaSigner signer = new RsaSigner();
        signer.generateKeys();
        byte[] bytes = request(signer).getBytes();

        // The verifier comes from SignerFactory for this signer and is given only the public key.
        RsaSigner verifier = (RsaSigner) SignerFactory.getInstance(signer);
        verifier.setPublicKey(signer.getPublicKey());
        Record parser = new Record();
        parser.parseAll(bytes);
        assertTrue(parser.areSignaturesValid(verifier, PropSigSource.CLIENT));
        CapabilityRequestRecord read = new CapabilityRequestRecord(parser.getProperties(0));
        read.setSigner(verifier);
        assertTrue(read.isEnvelopeSignatureValid());

        // Changing the correlation id after parsing makes the envelope signature fail, so that
        // field is covered by the signature.
        read.setCorrelationId("corr-8");
        assertFalse(read.isEnvelopeSignatureValid());
        // The record has no valid signatures for the SERVER source.
        assertFalse(parser.areSignaturesValid(verifier, PropSigSource.SERVER));
    }
}
