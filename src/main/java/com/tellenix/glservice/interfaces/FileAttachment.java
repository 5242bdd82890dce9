/*
 * Describes an attachment by name, content type, subject and description, and holds its content as
 * a jakarta DataHandler.
 */
package com.tellenix.glservice.interfaces;

import javax.activation.DataHandler;

public interface FileAttachment {
    String getName();
    String getContentType();
    String getSubject();
    String getDescription();
    DataHandler getData();
}
