/*
 * Contract for signing SignedRecord instances and for exposing the algorithm, key id and
 * certificate name used to sign. getSigner returns a Signer for a chosen signature type.
 */
package com.tellenix.glservice.interfaces;

import com.tellenix.lm.binary.SignedRecord;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;
import com.tellenix.lm.signer.SignerFactory.SignatureType;

public interface RecordSigningService {

  RecordSignature signRecord(
      SignedRecord record);

  /**
   * Declared to throw SignerException, so callers must handle a failure to obtain a signer.
   */
  Signer getSigner(
      SignatureType signatureType) throws SignerException;

  String getSignatureAlgorithm();

  String getKeyId();

  String getCertificateName();
}
