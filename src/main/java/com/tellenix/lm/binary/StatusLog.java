package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants;

/**
 * Status log.
 */
public class StatusLog extends Record.PropertyMap {

    /**
     * Creates log from record.
     * 
     * @param buffer buffer
     */
    public StatusLog(Record.PropertyMap buffer) {
        // Wraps an existing record map, so getters read that map's values.
        super(buffer);
    }

    /**
     * Creates status log.
     * 
     * @param connectStatusCode connect status code
     * @param error error
     * @param notificationId notification id
     * @param notificationName notification name
     */
    public StatusLog(int connectStatusCode, int error, String notificationId, String notificationName) {
        // This constructor leaves the notification version ID unset.
        setStringValue(SharedConstants.PropName.NOTIFICATION_ID, notificationId);
        setStringValue(SharedConstants.PropName.NOTIFICATION_NAME, notificationName);
        setIntValue(SharedConstants.PropName.CONNECT_STATUS_CODE, connectStatusCode);
        setIntValue(SharedConstants.PropName.ERROR, error);
    }

    /**
     * Returns notification ID.
     * 
     * @return notification ID
     */
    public String getNotificationId() {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_ID);
    }

    /**
     * Updates notification ID.
     * 
     * @param notificationId notification ID
     */
    public void setNotificationId(String notificationId) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_ID, notificationId);
    }

    /**
     * Returns notification name.
     * 
     * @return notification name
     */
    public String getNotificationName() {
        return getStringValue(SharedConstants.PropName.NOTIFICATION_NAME);
    }

    /**
     * Updates notification name.
     * 
     * @param notificationName notification name
     */
    public void setNotificationName(String notificationName) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_NAME, notificationName);
    }

    /**
     * Returns notification version ID.
     * 
     * @return notification version ID
     */
    public String getNotificationVersionId() {
        // Neither constructor sets this value. It is present only if the backing map holds it or
        // setNotificationVersionId was called.
        return getStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID);
    }

    /**
     * Updates notification version ID.
     * 
     * @param notificationVersionId notification version ID.
     */
    public void setNotificationVersionId(String notificationVersionId) {
        setStringValue(SharedConstants.PropName.NOTIFICATION_VERSIONID, notificationVersionId);
    }

    /**
     * Returns connect status code.
     * 
     * @return connect status code
     */
    public int getConnectStatusCode() {
        return getIntValue(SharedConstants.PropName.CONNECT_STATUS_CODE);
    }

    /**
     * Updates connect status code.
     * 
     * @param connectStatusCode connect status code
     */
    public void setConnectStatusCode(int connectStatusCode) {
        setIntValue(SharedConstants.PropName.CONNECT_STATUS_CODE, connectStatusCode);
    }

    /**
     * Returns error.
     * 
     * @return error
     */
    public int getError() {
        return getIntValue(SharedConstants.PropName.ERROR);
    }

    /**
     * Updates error
     * 
     * @param error error
     */
    public void setError(int error) {
        setIntValue(SharedConstants.PropName.ERROR, error);
    }
}
