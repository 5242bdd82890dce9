package com.tellenix.lm.binary;

import com.tellenix.lm.SharedConstants.BackOfficeServerError;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.Arrays;
import java.util.List;

/**
 * ErrorRecord encapsulates ERROR records, with which the back office answers a request it could
 * not serve: the error texts and a status list.
 */
public class ErrorRecord extends MessageRecord {

    /**
     * Constructor
     *
     * @param map the contained property map
     */
    public ErrorRecord(PropertyMap map) {
        super(map);
    }

    /**
     * Get the first error text.
     *
     * @return the error text, "" when there is none
     */
    public String getError() {
        return propertyMap.getStringValue(PropName.ERROR);
    }

    /**
     * Get all error texts.
     *
     * @return the error texts, empty when there are none
     */
    public List<String> getMessages() {
        return Arrays.asList(propertyMap.getStringValues(PropName.ERROR));
    }

    /**
     * Get the code of the error: the code of the first item of the status list.
     *
     * @return the code, or -1 when the status list is empty
     */
    public int getCode() {
        StatusList statusList = getStatusList();
        return statusList.isEmpty() ? -1 : statusList.get(0).getCode();
    }

    /**
     * Get the back office error an error text names.
     *
     * @return the error, or null when no error text is the name of one
     */
    public BackOfficeServerError getBackOfficeServerError() {
        for (String message : propertyMap.getStringValues(PropName.ERROR)) {
            for (BackOfficeServerError error : BackOfficeServerError.values()) {
                if (error.name().equals(message)) {
                    return error;
                }
            }
        }
        return null;
    }
}
