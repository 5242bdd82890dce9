package com.tellenix.lm;

/**
 * Holds the enums and constants that the message library shares: message property names and
 * record types, host id types, status and error codes, time units and signer kinds.
 *
 * <p>
 * Enums whose values travel inside messages carry an id: {@code getId()} gives the number written
 * and {@code findId(int)} turns a number read back into the constant, or {@code null} when the
 * number is unknown, so callers choose their own fallback.
 */
public class SharedConstants {

    /**
     * An enum constant that has a resource key, under which display text for the constant can be
     * looked up (see {@code StringUtil.fromEnum}).
     */
    public interface EnumBase {

        /**
         * Returns the resource key of this constant.
         *
         * @return resource key, not {@code null}
         */
        String getKey();
    }

    /**
     * Names of the properties that a message record holds. A property is written under the id of
     * its name.
     */
    public enum PropName {
        ACQUISITION_ID(0),
        ACTIVATION_ID(1),
        ADD_ON_INFO(2),
        ALLOW_CURRENT_RESPONSE_REPLAY(3),
        BACKUP_SERVER(4),
        BINDING_BREAK_TYPE(5),
        BINDING_GRACE_PERIOD_END(6),
        BORROW_INTERVAL(7),
        CAPABILITY_DESIRED_FEATURES(8),
        CAPABILITY_DESIRED_FEATURES_ALL(9),
        CAPABILITY_DESIRED_RIGHTS(10),
        CAPABILITY_EXISTING_FEATURES(11),
        CAPABILITY_FEATURE_SELECTOR(12),
        CAPABILITY_REQUEST_ACTIVATION_ID(13),
        CAPABILITY_REQUEST_ACTIVATION_ID_LIST(14),
        CAPABILITY_REQUEST_FORCE_RESPONSE(15),
        CAPABILITY_REQUEST_INCREMENTAL(16),
        CAPABILITY_RESPONSE_LIFETIME(17),
        CLIENT_HOST_ID(18),
        CLIENT_ID(19),
        CLIENT_IDENTIFICATION(20),
        CLIENT_ID_TYPE(21),
        CLIENT_MACHINE_OS(22),
        CLIENT_PROFILE_TYPE(23),
        CLIENT_SYNC(24),
        CLONE_SUSPECT(25),
        CONCURRENT_FEATURE(26),
        CONFIRMATION_REQUEST_NEEDED(27),
        CONNECT_STATUS_CODE(28),
        CONNECT_STATUS_LOG(29),
        CORRELATION_ID(30),
        COUNT_UNCAPPED(31),
        DICTIONARY(32),
        ENTERPRISE_ID(33),
        ENTITLEMENT_EXPIRATION(34),
        ERROR(35),
        EXPIRATION(36),
        EXPIRATION_GRANULARITY(37),
        FEATURE(38),
        FEATURE_ACTIVATION_SUMMARY(39),
        FEATURE_ID(40),
        FEATURE_INFO(41),
        FNE_VERSION_MAINT(42),
        FNE_VERSION_MAJOR(43),
        FNE_VERSION_MINOR(44),
        HOST_BASED(45),
        HOST_ID(46),
        HOST_ID_STRUCT(47),
        HOST_ID_TYPE(48),
        HOST_NAME(49),
        HOST_TYPE(50),
        HOST_UUID(51),
        IDENTITY_NAME(52),
        INCLUDE_VENDOR_DICTIONARY(53),
        INCLUDE_VENDOR_DICTIONARY_KEY(54),
        INCREMENT(55),
        ISSUED_DATE(56),
        ISSUER(57),
        LAST_RESPONSE_TIME_LOW(58),
        LAST_RESPONSE_TIME_MILLISECONDS(59),
        LAST_SYNC_TIME(60),
        LAST_UPDATE_TIME(61),
        LICENSE(62),
        LICENSE_COUNT(63),
        LICENSE_NAME(64),
        LICENSE_VERSION(65),
        MACHINE_TYPE(66),
        MAINTENANCE_INTERVAL_END(67),
        MAX_SYNC_RECORDS(68),
        MESSAGE_TIME(69),
        METERED(70),
        METERED_FEATURE(71),
        METERED_USAGE_SUMMARY(72),
        NOTICE(73),
        NOTIFICATION_COLLECTION(74),
        NOTIFICATION_COMMANDLINE(75),
        NOTIFICATION_CONDITIONS(76),
        NOTIFICATION_CONDITION_COLLECTION(77),
        NOTIFICATION_CONDITION_GROUP(78),
        NOTIFICATION_CONDITION_ID(79),
        NOTIFICATION_CONDITION_ITEM(80),
        NOTIFICATION_CONDITION_ITEM_ID(81),
        NOTIFICATION_CONDITION_OPERATION(82),
        NOTIFICATION_CONDITION_PARAM1(83),
        NOTIFICATION_CONDITION_PARAM2(84),
        NOTIFICATION_CONDITION_PARAM3(85),
        NOTIFICATION_CONDITION_TYPE(86),
        NOTIFICATION_CONTENTTYPE(87),
        NOTIFICATION_DESCRIPTION(88),
        NOTIFICATION_DETAILS(89),
        NOTIFICATION_DETAILSURL(90),
        NOTIFICATION_DOWNLOADSIZE(91),
        NOTIFICATION_DOWNLOADTYPE(92),
        NOTIFICATION_DOWNLOADURL(93),
        NOTIFICATION_ELEVREQ(94),
        NOTIFICATION_EXPIREDATE(95),
        NOTIFICATION_ID(96),
        NOTIFICATION_ITEM(97),
        NOTIFICATION_LANGUAGECODE(98),
        NOTIFICATION_MSGSEV(99),
        NOTIFICATION_MSGTYPE(100),
        NOTIFICATION_NAME(101),
        NOTIFICATION_PACKAGEID(102),
        NOTIFICATION_PRNAME(103),
        NOTIFICATION_SECURITYSIGNATURE(104),
        NOTIFICATION_SECURITYTYPE(105),
        NOTIFICATION_STARTDATE(106),
        NOTIFICATION_TARGETDIR(107),
        NOTIFICATION_TITLE(108),
        NOTIFICATION_TO_PACKAGEID(109),
        NOTIFICATION_VERSIONID(110),
        NO_LICENSE_REQUIRED(111),
        NO_VIRTUAL_CLIENTS(112),
        ONE_TIME_ACTIVATION(113),
        OVERAGE_FEATURE(114),
        OVERDRAFT(115),
        OVERDRAFT_UNCAPPED(116),
        PARTIAL_DESIRED_FEATURE(117),
        PLATFORM_TYPE(118),
        PREVIEW_RESPONSE(119),
        PRODUCT_PACKAGE_IDENTIFICATION(120),
        PRODUCT_PACKAGE_LANGUAGE(121),
        PRODUCT_PACKAGE_PARAMETERS(122),
        RENEW_INTERVAL(123),
        REQUESTOR_ID(124),
        REQUEST_HOST_ID(125),
        REQUEST_HOST_ID_INVALID(126),
        REQUEST_HOST_ID_TYPE(127),
        REQUEST_OPERATION(128),
        RESET_BINDING(129),
        REUSABLE(130),
        RIGHTS_COPIES(131),
        RIGHTS_INFO(132),
        RIGHTS_PARTIAL(133),
        SERIAL_NUMBER(134),
        SERVED_BUFFER(135),
        SERVED_LICENSE(136),
        SERVED_STATUS(137),
        SERVER_BACKUP_URI(138),
        SERVER_HOST_ID_STRUCT(139),
        SERVER_ID(140),
        SERVER_ID_TYPE(141),
        SERVER_INSTANCE(142),
        SERVER_LICENSE_RENEW_INTERVAL(143),
        SERVER_MAIN_URI(144),
        SERVER_NAME(145),
        SERVER_OVERAGE_CONTROL_ENABLED(146),
        SHORT_CODE_PUBLISHER_DATA(147),
        SIGNATURE(148),
        SIGNATURE_VALUE(149),
        SOURCE_ID(150),
        SOURCE_IDS(151),
        SOURCE_ID_TYPE(152),
        START_DATE(153),
        STATUS_CATEGORY(154),
        STATUS_CODE(155),
        STATUS_DETAIL(156),
        STATUS_ITEM(157),
        SYNC_DELETED_COUNT(158),
        SYNC_DELETED_END(159),
        SYNC_DELETED_START(160),
        SYNC_OFFLINE(161),
        SYNC_VERSION(162),
        TARGET_ID(163),
        TARGET_ID_TYPE(164),
        TEMPLATE_ID(165),
        TIMESTAMP_LOW(166),
        TIMESTAMP_UNITS(167),
        TRUSTED_CLIENT(168),
        UNCOUNTED(169),
        UNDO_INTERVAL(170),
        USED_COUNT(171),
        USER_BASED(172),
        VENDOR(173),
        VENDOR_STRING(174),
        VIRTUAL_MACHINE_INFO(175),
        XT_CONFIGURATION(176),
        PUBLISHER_NAME(177),
        IDENTITY_TYPE(178),
        SIGNATURE_TYPE(179),
        SIGNATURE_STRENGTH(180),
        CUSTOM_SIGNATURE_CLASS(181),
        PUBLIC_KEY(182),
        OBFUSCATED_PUBLIC_KEY(183),
        PRIVATE_KEY(184),
        SERVER_PUBLIC_KEY(185),
        SERVER_PRIVATE_KEY(186),
        CLIENT_SYMMETRIC_KEY(187),
        CRYPTOGRAPHIC_IDENTITY(188),
        SIGNATURE_SOURCE(189),
        MAX_COUNT(190),
        LAST_CONSUMED_TIME(191),
        LINE_ITEM(192),
        PRODUCT_NAME(193),
        PRODUCT_VERSION(194),
        ENTITLEMENT_ID(195),
        VERSION_FORMAT(196),
        ANCHOR_CONFIGURATION(197);

        private final int id;

        PropName(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropName findId(int id) {
            for (PropName each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Kinds of message record. The type is written at the head of a record under its id.
     */
    public enum PropMessageType {
        CAPABILITY_REQUEST(0),
        CAPABILITY_RESPONSE(1),
        SERVED_CAPABILITY_RESPONSE(2),
        BUFFER_CAPABILITY_RESPONSE(3),
        SYNC_REQUEST(4),
        SYNC_MESSAGE(5),
        SYNC_ACKNOWLEDGMENT(6),
        LICENSE_FILE_DATA(7),
        LICENSE_TEMPLATE(8),
        CLIENT_REGISTRATION(9),
        NOTIFICATIONS_REQUEST(10),
        NOTIFICATIONS_RESPONSE(11),
        STATUSLOG(12),
        INFORMATION(13),
        ERROR(14);

        private final int id;

        PropMessageType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropMessageType findId(int id) {
            for (PropMessageType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Parties that can sign a message record: which one signed it decides the key that checks the
     * signature.
     */
    public enum PropSigSource {
        CLIENT(0),
        SERVER(1),
        SERVER_SPECIFIC(2),
        BACK_OFFICE(3);

        private final int id;

        PropSigSource(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropSigSource findId(int id) {
            for (PropSigSource each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Kinds of host id.
     *
     * <p>
     * Each id equals the constant's ordinal: host id types are stored by ordinal in the database
     * (JPA {@code @Enumerated}) and such columns are read back through {@link #findId(int)}, so the
     * two numberings must stay the same. New constants go at the end.
     */
    public enum HostIdType {
        UNKNOWN(0),
        LONGHOSTID(1),
        ETHERNET(2),
        ANY(3),
        USER(4),
        DISPLAY(5),
        HOSTNAME(6),
        STRING(7),
        VSN(8),
        INTERNET(9),
        INTERNET6(10),
        FLEXID6(11),
        FLEXID7(12),
        FLEXID8(13),
        FLEXID9(14),
        FLEXID10(15),
        HOSTDOMAIN(16),
        COMPOSITE(17),
        VM_UUID(18),
        TOLERANT(19),
        AMAZON_AMI(20),
        AMAZON_EIP(21),
        AMAZON_IID(22),
        EXTENDED(23),
        PUBLISHER_DEFINED(24),
        CONTAINER_ID(25);

        private final int id;

        HostIdType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static HostIdType findId(int id) {
            for (HostIdType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }

        /**
         * Returns the type whose name matches the text, ignoring case and underscores, so that both
         * {@code "VM_UUID"} and the camel case form {@code "VmUuid"} written by
         * {@code HostId.toString} give {@link #VM_UUID}.
         *
         * @param text type name
         * @return matching type
         * @throws IllegalArgumentException if no type matches
         */
        public static HostIdType parse(String text) {
            if (text != null) {
                String wanted = text.trim().replace("_", "");
                for (HostIdType each : values()) {
                    if (each.name().replace("_", "").equalsIgnoreCase(wanted)) {
                        return each;
                    }
                }
            }
            throw new IllegalArgumentException("No HostIdType matches " + text);
        }
    }

    /**
     * Categories of the items in a status list. {@link #PUBLIC} items hold a {@link PropStatusCode}
     * id; {@link #EXTERNAL} items hold a number of their own.
     */
    public enum PropStatusCategory {
        UNKNOWN(0),
        PUBLIC(1),
        EXTERNAL(2);

        private final int id;

        PropStatusCategory(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropStatusCategory findId(int id) {
            for (PropStatusCategory each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Status codes reported in the status list of a response, mostly why a requested or returned
     * feature was refused.
     */
    public enum PropStatusCode implements EnumBase {
        UNKNOWN(0),
        BAD_REQUEST(1),
        HOST_ID_INVALID(2),
        INVALID_FEATURE_ID(3),
        FEATURE_NOT_AVAILABLE(4),
        FEATURE_NOT_STARTED(5),
        FEATURE_EXPIRED(6),
        FEATURE_VERSION_NOT_FOUND(7),
        FEATURE_COUNT_INSUFFICIENT(8),
        FEATURE_DATA_INVALID(9),
        FEATURE_SERVER_HOST_ID_MISMATCH(10),
        FEATURE_REJECTED_BY_CHECKOUT_FILTER(11),
        RETURN_DATA_INVALID(12),
        RETURN_FEATURE_NOT_AVAILABLE(13),
        RETURN_FEATURE_NOT_STARTED(14),
        RETURN_FEATURE_EXPIRED(15),
        RETURN_FEATURE_VERSION_NOT_FOUND(16),
        RETURN_FEATURE_COUNT_INSUFFICIENT(17),
        RETURN_FEATURE_NOT_REUSABLE(18),
        UNDO_INTERVAL_EXPIRED(19),
        DECREMENTED_COUNT_GREATER_THAN_CURRENT(20),
        FEATURE_TO_DECREMENT_NOT_FOUND(21),
        REQUEST_REJECTED_BY_RULE(22),
        REQUEST_REJECTED_BY_RULE_MAX(23),
        RESERVATIONS_UNSUPPORTED(24),
        NOT_REGISTERED_ON_SERVER(25),
        SERVER_BINDING_BREAK_DETECTED(26),
        SERVER_BINDING_GRACE_PERIOD_EXPIRED(27),
        SYNC_TIME_MISMATCH(28),
        BACK_OFFICE_INTERNAL_ERROR(29),
        BACK_OFFICE_PRODUCT_NOT_INITIALIZED(30);

        private final int id;

        PropStatusCode(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropStatusCode findId(int id) {
            for (PropStatusCode each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }

        /**
         * Returns the resource key of this constant, for example
         * {@code "PropStatusCode.BAD_REQUEST"}.
         *
         * @return resource key
         */
        @Override
        public String getKey() {
            return "PropStatusCode." + name();
        }
    }

    /**
     * Error codes carried by the server's coded exceptions. The key of a code is the resource key
     * of its default message.
     */
    public enum ErrorCode implements EnumBase {
        SERVER_BAD_REQUEST,
        SERVER_INTERNAL_ERROR,
        SERVER_REQUEST_TYPE_INVALID,
        SERVER_NOT_REGISTERED,
        SERVER_MAINTENANCE_INTERVAL_PASSED,
        DATA_CORRUPTED,
        DATA_INSUFFICIENT,
        HOST_ID_UNSUPPORTED,
        REQUEST_HOST_ID_MISMATCH,
        TS_ANCHOR_BREAK;

        /**
         * Returns the resource key of this code's default message, for example
         * {@code "ErrorCode.SERVER_BAD_REQUEST"}.
         *
         * @return resource key
         */
        @Override
        public String getKey() {
            return "ErrorCode." + name();
        }
    }

    /**
     * Errors that the back office reports in an error record.
     */
    public enum BackOfficeServerError {
        SIGNATURE_INVALID
    }

    /**
     * Units of a timestamp amount. {@link #SEQUENCE} marks a counter rather than a time.
     */
    public enum PropTimeUnits {
        SECONDS(0),
        MILLISECONDS(1),
        MICROSECONDS(2),
        SEQUENCE(3);

        private final int id;

        PropTimeUnits(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropTimeUnits findId(int id) {
            for (PropTimeUnits each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Units to which an expiration or borrow time is rounded up. Shares the
     * {@code EXPIRATION_GRANULARITY} property, and so its ids, with {@link ExpirationValidation}.
     */
    public enum ExpirationUnits {
        DAY(0),
        HOUR(1),
        MINUTE(2),
        SECOND(3),
        UNKNOWN(4);

        private final int id;

        ExpirationUnits(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static ExpirationUnits findId(int id) {
            for (ExpirationUnits each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Expiration granularity a client asks for; written under the same property and ids as
     * {@link ExpirationUnits}, so {@link #DAY} has the id of {@link ExpirationUnits#DAY}.
     */
    public enum ExpirationValidation {
        DAY(0);

        private final int id;

        ExpirationValidation(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static ExpirationValidation findId(int id) {
            for (ExpirationValidation each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Operations a capability request asks for.
     */
    public enum RequestOperation {
        REQUEST(0),
        REPORT(1),
        PREVIEW(2),
        UNDO(3),
        RESTORE(4);

        private final int id;

        RequestOperation(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static RequestOperation findId(int id) {
            for (RequestOperation each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Served status of a client record.
     */
    public enum PropServedStatus {
        NORMAL(0),
        EXPIRED(1),
        DROPPED(2);

        private final int id;

        PropServedStatus(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static PropServedStatus findId(int id) {
            for (PropServedStatus each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Kinds of machine a client or server runs on.
     */
    public enum MachineType {
        UNKNOWN(0),
        VIRTUAL(1);

        private final int id;

        MachineType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static MachineType findId(int id) {
            for (MachineType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Whether a server binding break is reported, and how hard it is.
     */
    public enum BindingBreakType {
        NO(0),
        HARD(1),
        SOFT(2);

        private final int id;

        BindingBreakType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static BindingBreakType findId(int id) {
            for (BindingBreakType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Profiles of a client; both count as trusted. Ids start at 1 so that the number 0 is no
     * profile: callers compare {@code findId} of a possibly absent value with {@link #SAAS}.
     */
    public enum ClientProfileType {
        SAAS(1),
        GLS(2);

        private final int id;

        ClientProfileType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static ClientProfileType findId(int id) {
            for (ClientProfileType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Versions of the synchronization protocol a sync message follows.
     */
    public enum SyncVersion {
        UNKNOWN(0),
        CMS_RESTORE(1);

        private final int id;

        SyncVersion(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static SyncVersion findId(int id) {
            for (SyncVersion each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * Roles of a server instance in a fail-over pair.
     */
    public enum FailOverRole {
        UNKNOWN_ROLE,
        MAIN,
        BACKUP
    }

    /**
     * Formats of a feature version.
     */
    public enum LicenseVersionFormat {
        FIXED,
        DATE_BASED
    }

    /**
     * Kinds of signer. {@link #CUSTOM_1} has the highest id: signer types numbered from it up are
     * custom signers, like {@link #CUSTOM}.
     */
    public enum CryptoType {
        LICENSE_KEY(0),
        RSA(1),
        EC_DSA(2),
        HMAC(3),
        CUSTOM(4),
        CUSTOM_1(5);

        private final int id;

        CryptoType(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static CryptoType findId(int id) {
            for (CryptoType each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

    /**
     * RSA signer strengths: key size in bits and digest.
     */
    public enum CryptoStrengthRsa {
        RSA_512_SHA1(0),
        RSA_1024_SHA1(1),
        RSA_2048_SHA1(2),
        RSA_3072_SHA1(3),
        RSA_4096_SHA1(4),
        RSA_512_SHA2_256(5),
        RSA_1024_SHA2_256(6),
        RSA_2048_SHA2_256(7),
        RSA_3072_SHA2_256(8),
        RSA_4096_SHA2_256(9),
        RSA_1024_SHA2_512(10),
        RSA_2048_SHA2_512(11),
        RSA_3072_SHA2_512(12),
        RSA_4096_SHA2_512(13);

        private final int id;

        CryptoStrengthRsa(int id) {
            this.id = id;
        }

        /**
         * Returns the number that stands for this constant where it is written or stored.
         *
         * @return id
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the constant with the given id.
         *
         * @param id id to look up
         * @return matching constant, or {@code null} if no constant has this id
         */
        public static CryptoStrengthRsa findId(int id) {
            for (CryptoStrengthRsa each : values()) {
                if (each.id == id) {
                    return each;
                }
            }
            return null;
        }
    }

}
