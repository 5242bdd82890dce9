package com.tellenix.glservice.outgoing;

import com.tellenix.glservice.interfaces.outgoing.BinaryRequestSender;
import com.tellenix.lm.Errors;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.MessageRecord;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends a binary request over HTTP through the {@link BinaryRestTemplate} and reads the first
 * message of the answer.
 */
public class BinaryRequestSenderImpl implements BinaryRequestSender {

    @Autowired
    private BinaryRestTemplate restTemplate;

    @Override
    public PropertyMap send(Record requestRecord, final String destinationUrl, List<HostId> serverHostIds)
            throws FlxException {
        if (serverHostIds != null && requestRecord instanceof MessageRecord) {
            ((MessageRecord) requestRecord).setSourceHostIds(serverHostIds);
        }
        byte[] answer = restTemplate.postMessage(requestRecord.getBytes(), destinationUrl, new HashMap<>());
        if (answer == null) {
            throw new Record.ParseException(Errors.BINARY_NOT_ENOUGH_INPUT);
        }
        Record response = new Record();
        response.parseAll(answer);
        if (response.size() == 0) {
            throw new Record.ParseException(Errors.BINARY_NOT_ENOUGH_INPUT);
        }
        return response.getProperties(0);
    }
}
