/*
 * Describes a downloadable file through its name, MIME type, checksum and description strings,
 * with the contents as a javax.activation DataHandler.
 */
package com.tellenix.glservice.interfaces;

import javax.activation.DataHandler;

public interface DownloadableFile {

	public String getFileName();
	public String getMimeType();
	public String getChecksum();
	public String getDescription();
	public DataHandler getContents();
}
