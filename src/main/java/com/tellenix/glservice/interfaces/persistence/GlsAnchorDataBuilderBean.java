/*
 * Factory that creates anchor data starting at the sequence number passed in.
 */
package com.tellenix.glservice.interfaces.persistence;

public interface GlsAnchorDataBuilderBean {
	public GlsAnchorData createAnchorData(int newSeqNum);

}
