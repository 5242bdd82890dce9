/*
 * Bad-request exception that gathers a list of public status entries, each made of a
 * PropStatusCode id and a detail text. Constructors either adopt a caller's StatusList or start
 * from an empty one and add a first entry. The variants that take an ErrorCode pass it to
 * BadRequestException, and the others use its no-argument constructor. Callers can keep adding
 * entries with addStatus and then call throwIfNotEmpty, which throws this same instance only when
 * something was recorded.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.SharedConstants.ErrorCode;
import com.tellenix.lm.SharedConstants.PropStatusCategory;
import com.tellenix.lm.SharedConstants.PropStatusCode;
import com.tellenix.lm.binary.StatusList;

public class StatusListException
extends BadRequestException {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty so the code-only constructors can append at once. The constructors that take a
     * StatusList replace it, and a null list then makes addStatus and hasStatuses throw
     * NullPointerException.
     */
    private StatusList statusList = new StatusList();

    private static final String[] STRINGS;

    static {
        // Decodes the encoded string constants.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        char chunkLength = '\u001b';
        int offset = -1;
        while (true) {
            offset++;
            // Stops before substring whenever the next chunk would run past the end of the encoded
            // text, so a text shorter than a chunk leaves the unfilled entries null.
            if (offset + chunkLength > length) break;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (23 ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < length) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    /**
     * Returns the live list that addStatus appends to, not a copy.
     */
    @Override
    public StatusList getStatusList() {
        return statusList;
    }

    public StatusListException(StatusList statusList) {
        this.statusList = statusList;
    }
    
    public StatusListException(PropStatusCode code) {
        addStatus(code);
    }

    public StatusListException(final PropStatusCode code, final String detail) {
        addStatus(code, detail);
    }

    public StatusListException(PropStatusCode code, String name, String version) {
        addStatus(code, name, version);
    }

    public StatusListException(ErrorCode errorCode) {
        super(errorCode);
    }
    
    public StatusListException(ErrorCode errorCode, StatusList statusList) {
        super(errorCode);
        this.statusList = statusList;
    }
    
    public StatusListException(ErrorCode errorCode, PropStatusCode code) {
        super(errorCode);
        addStatus(code);
    }

    public StatusListException(ErrorCode errorCode, PropStatusCode code, final String detail) {
        super(errorCode);
        addStatus(code, detail);
    }

    public StatusListException(ErrorCode errorCode, PropStatusCode code, String name, String version) {
        super(errorCode);
        addStatus(code, name, version);
    }

    /**
     * Adds the entry under the PUBLIC category with an empty detail.
     */
    public void addStatus(PropStatusCode code) {
        statusList.add(PropStatusCategory.PUBLIC, code.getId(), "");
    }
  
    public void addStatus(PropStatusCode code, String detail) {
        statusList.add(PropStatusCategory.PUBLIC, code.getId(), detail);
    }

    public void addStatus(PropStatusCode code, String name, String version) {
        // The detail is the name, then the constant at index 1, then the version; because this is
        // string concatenation, a null name or version appears as the text null.
        statusList.add(PropStatusCategory.PUBLIC, code.getId(), name + STRINGS[1] + version);
        if (FormatLogger.getLoggers() != null) {
            CodedFlxException.setFlags(new int[1]);
        }
    }

    public boolean hasStatuses() {
        return statusList.size() != 0;
    }

    /**
     * Throws this same instance, carrying every entry added so far, so checks can be collected
     * before failing once; with no entries it returns normally.
     */
    public void throwIfNotEmpty()
    throws StatusListException {
        if (hasStatuses()) {
           throw this;
        }
    }

    @Override
    public String toString() {
        // Prints the constant at index 0 followed by the status list's own string form.
        return STRINGS[0] + getStatusList() + "";
    }
    
}
