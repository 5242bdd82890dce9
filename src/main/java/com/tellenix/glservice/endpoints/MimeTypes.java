package com.tellenix.glservice.endpoints;

/**
 * The kinds of message body an endpoint consumes or produces, as named in {@link EndpointSemantics}.
 */
public enum MimeTypes {
  /** JSON text. */
  MIME_JSON,
  /** Plain text. */
  MIME_TEXT,
  /** Raw binary data. */
  MIME_BINARY,
  /** The binary client message protocol. */
  MIME_BINARY_PROTOCOL
}
