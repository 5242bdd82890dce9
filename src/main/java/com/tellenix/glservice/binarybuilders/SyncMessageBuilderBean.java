/*
 * Creates a sync message builder from a signer and a uuid string.
 */
package com.tellenix.glservice.binarybuilders;

import com.tellenix.lm.signer.Signer;

public interface SyncMessageBuilderBean {

    SyncMessageBuilder createBuilder(Signer signer, String uuid);

}
