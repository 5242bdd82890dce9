package com.tellenix.glservice.interfaces.persistence;

/**
 * Minimal interface for accessing/modifying AnchorData id and seqnum
 * 
 *
 */
public interface GlsAnchorData {

	/**
	 * Only the sequence number can be changed through this interface. The id and version are
	 * read-only here.
	 */
	Long getId();
	
	Long getVersion();

	Integer getSeqNum();

	/**
	 * Accepts null because the type is Integer, not int.
	 */
	void setSeqNum(Integer seqNum);
	
}
