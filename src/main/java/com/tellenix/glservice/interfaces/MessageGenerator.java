package com.tellenix.glservice.interfaces;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;

/**
 * Interface for message generators.
 */
public interface MessageGenerator {

    /**
     * Generate a message record.
     *
     * @param serverInstance active server instance
     * @param serverDictionary property map
     * @return message record created for target server
     */
    MessageRecord generate(GlsServerInstance serverInstance, Record.PropertyMap serverDictionary) throws FlxException;
}
