package com.tellenix.glservice;

import com.tellenix.lm.SharedConstants;

public class HostIdKeys {

    private static int counter;

    static {
        if (getCounter() != 0) {
            setCounter(115);
        }
    }

    /**
     * Produce the string key for the instance multi host ids for fast lookup.
     * @param hostId the value of the host ID
     * @param idType the type of host ID
     * @param instance the instance primary key
     * @return a string key that can be used to form a map
     */
    public static String toKey(String hostId, SharedConstants.HostIdType idType, Long instance) {
        String normId = normalize(hostId, idType);
        return String.join(";", normId, Integer.toString(idType.getId()), Long.toString(instance));
    }

    /**
     * Normalize the hostId.
     * Case insensitive for most.
     * @param hostId the host Id to normalize
     * @param idType the type
     * @return the normalized host Id.
     */
    private static String normalize(String hostId, SharedConstants.HostIdType idType) {
        String normId;
        normId = hostId;
        switch (idType) {
            case LONGHOSTID:
            case ETHERNET:
            case FLEXID7:
            case FLEXID8:
            case FLEXID9:
            case FLEXID10:
            case INTERNET6:
            case VSN:
            case VM_UUID:
            case CONTAINER_ID:
            case USER:
                normId = hostId.toLowerCase();
                break;
            default:
                normId = hostId;
        }
        return normId;
    }

    public static void setCounter(int counter) {
        HostIdKeys.counter = counter;
    }

    public static int getCounter() {
        return counter;
    }

    @SuppressWarnings("unused")
    public static int getCounterFlag() {
        if (HostIdKeys.getCounter() == 0) {
            return 64;
        } else {
            return 0;
        }
    }
}
