/*
 * Declares how a reply message record is built for a server instance from an incoming property-map
 * message; any failure is reported as FlxException.
 */
package com.tellenix.glservice.interfaces.sync;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;

public interface SyncResponseGenerator {
    MessageRecord generate(GlsServerInstance instance, Record.PropertyMap message) throws FlxException;
}
