package com.tellenix.glservice;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * Why an outgoing request to the back office failed.
 */
public enum ConnectionErrorType {
    /** The back office refused the server's credentials (HTTP 401 or 403). */
    AUTH_FAILED,
    /** The back office answered with another HTTP error status. */
    HTTP_ERROR_RESPONSE,
    /** The request timed out. */
    TIMEOUT,
    /** No connection could be made. */
    CONNECTION_FAILED,
    /** The host could not be found or reached. */
    UNREACHABLE,
    /** Any other failure. */
    UNKNOWN_ERROR;

    /**
     * Classify the failure of a request.
     *
     * @param url the URL the request went to
     * @param e the failure
     * @return the kind of failure
     */
    public static ConnectionErrorType fromException(String url, RestClientException e) {
        if (e instanceof HttpStatusCodeException) {
            HttpStatus status = ((HttpStatusCodeException) e).getStatusCode();
            return status == HttpStatus.UNAUTHORIZED || status == HttpStatus.FORBIDDEN
                    ? AUTH_FAILED : HTTP_ERROR_RESPONSE;
        }
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return TIMEOUT;
            }
            if (cause instanceof UnknownHostException || cause instanceof NoRouteToHostException) {
                return UNREACHABLE;
            }
            if (cause instanceof ConnectException) {
                return CONNECTION_FAILED;
            }
        }
        return UNKNOWN_ERROR;
    }
}
