package com.tellenix.glservice.interfaces.outgoing;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.binary.Record;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.Map;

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
	 * @param additionalHeaders extra headers sent with the request
	 * @return the decoded response
	 * @throws FlxException if sending the request fails
	 */
	PropertyMap sendRequest(Record requestRecord, final String destinationUrl, Map<String,String> additionalHeaders) throws FlxException;

}
