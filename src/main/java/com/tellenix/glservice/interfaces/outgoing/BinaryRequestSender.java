package com.tellenix.glservice.interfaces.outgoing;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.HostId;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.List;

/**
 * Defines the behavior of the "Sender" beans 
 * responsible for sending binary requests.
 *
 */
public interface BinaryRequestSender {

	/**
	 * Sends the binary request in requestRecord to destinationUrl
	 * and returns the decoded response.
	 * 
	 * @param requestRecord the request to send
	 * @param destinationUrl where the request is sent
	 * @param serverHostIds host ids of the sending server, sent with the request
	 * @return the decoded response
	 * @throws FlxException if sending the request fails
	 */
	PropertyMap send(Record requestRecord, final String destinationUrl, List<HostId> serverHostIds) throws FlxException;

}
