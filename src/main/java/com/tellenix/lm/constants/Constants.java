package com.tellenix.lm.constants;

/**
 * Holds the enums of the binary configuration that {@code ConfigSetting} writes into a client
 * identity: the kinds of setting and the kinds of device id a setting names.
 */
public class Constants {

    /**
     * Kinds of setting in a binary configuration. Each setting starts with its id as a varint tag.
     */
    public enum SettingType {
        RESTRICT_DEVICE_ID(0),
        CACHE_DEVICE_ID(1),
        CACHE_DURATION(2);

        private final int id;

        SettingType(int id) {
            this.id = id;
        }

        /**
         * Returns the tag written for this setting.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the setting with the given tag.
         *
         * @param id tag read from a configuration
         * @return matching setting, or {@code null} if no setting has this id
         */
        public static SettingType fromLongId(long id) {
            for (SettingType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Kinds of device id that a configuration can restrict or cache. Each is written as its id.
     */
    public enum DeviceIdType {
        MAC(0),
        MAC_ECMC(1),
        CONTAINER_ID(2),
        VMUUID(3),
        FLEXID9(4),
        FLEXID10(5),
        IPV4(6),
        IPV6(7),
        IP_ALL(8),
        USER(9),
        ALL(10);

        private final int id;

        DeviceIdType(int id) {
            this.id = id;
        }

        /**
         * Returns the number written for this device id type.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the device id type with the given number.
         *
         * @param id number read from a configuration
         * @return matching type, or {@code null} if no type has this id
         */
        public static DeviceIdType fromLongId(long id) {
            for (DeviceIdType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

}
