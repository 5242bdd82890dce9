/*
 * Produces capability responses in two ways. One returns an unfinished builder seeded with a renew
 * interval and expiry timestamp. The other returns a finished record derived from a server
 * instance, a request and a signer.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Record.ParseException;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.signer.Signer;
import com.tellenix.lm.signer.SignerException;

public interface CapabilityResponseBuilderBean {

    CapabilityResponseBuilder create(int interval, Timestamp expiro) throws ParseException, SignerException;;

    CapabilityResponseRecord create(GlsServerInstance serverInstance, CapabilityRequestRecord request, Signer signer, Timestamp expiro);

}
