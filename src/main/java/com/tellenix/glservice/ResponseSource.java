package com.tellenix.glservice;

import com.tellenix.glservice.exceptions.AccessException;

import java.io.ByteArrayOutputStream;

/**
 * An interface for performing a certain kind of response.
 */

public interface ResponseSource {

    /**
     * Builds a binary response from the given data.
     *
     * @return storage for the results of the binary response
     */
    public ResponseResult buildResponse(int lastSequence, int maxResponseSize, byte[] protocol);

    /**
     * Builds a binary response into the given output stream.
     *
     * @param outputStream to contain the processed data
     * @return storage for the results of the binary response
     */
    public ResponseResult buildResponse(int maxResponseSize, int operationLimitCount, ByteArrayOutputStream outputStream);


    /**
     * Indicates the response data is ready to be sent to the client.
     *
     * @return true if the response is ready to be generated and sent to the client.
     */
    public boolean isReady();


    /**
     * Return the sequence number of the response.
     *
     * @return the current sequence number
     */
    public SequenceNumber getSequenceNumber() throws AccessException;

}
