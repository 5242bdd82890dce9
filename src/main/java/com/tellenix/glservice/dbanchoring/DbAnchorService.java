package com.tellenix.glservice.dbanchoring;

import com.tellenix.glservice.exceptions.ServiceException;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;

/**
 * Stores and reads the server's anchor data record in the database.
 */
public interface DbAnchorService {

    /**
     * @return the stored anchor data record, or a new default record if none is stored
     * @throws ServiceException if more than one anchor data record is stored
     */
    GlsAnchorData readDBAnchorData() throws ServiceException;

    /**
     * Stores the given anchor data record.
     */
    void storeAnchorData(GlsAnchorData anchorData);

    /**
     * @return a new anchor data record with default values, not yet stored
     */
    GlsAnchorData createDefaultAnchorData();
}
