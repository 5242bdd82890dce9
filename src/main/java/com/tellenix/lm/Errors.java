/*
 * Defines string constants for error conditions in binary message reading and writing, device IDs,
 * tolerant decoding, public IDs and public keys, signers, UUIDs, intervals, short codes,
 * expiration dates, host ID lists and HTTP traffic. Most values are dotted keys such as
 * flxErr.binary.badChecksum, the kind of key that FlxException, FlxRuntimeException and FlxMessage
 * pass to Resources to build their text. The last group holds readable English sentences instead
 * of keys. Callers read the fields directly, for example new
 * FlxException(Errors.BINARY_BAD_CHECKSUM), and no method or state is involved.
 */
package com.tellenix.lm;

/**
 * Every field is a public static final String set from a literal, so each is a compile-time
 * constant that the Java compiler copies into any class that reads it. After changing a value,
 * recompile every class that uses it, or that class keeps the old text. Renaming a key value also
 * requires a matching entry wherever Resources looks keys up, or messages built from it will no
 * longer resolve to the intended text.
 */
public class Errors {

    // flxErr.missingChild
    public static final String MISSING_CHILD = "flxErr.missingChild";

    // flxErr.noSigner
    public static final String NO_SIGNER = "flxErr.noSigner";

    // flxErr.dummyVendorInfo
    public static final String DUMMY_VENDOR_INFO = "flxErr.dummyVendorInfo";

    // flxErr.binary.readingMessage
    public static final String BINARY_READING_MESSAGE = "flxErr.binary.readingMessage";

    // flxErr.binary.notEnoughInput
    public static final String BINARY_NOT_ENOUGH_INPUT = "flxErr.binary.notEnoughInput";

    // flxErr.binary.badVersion
    public static final String BINARY_BAD_VERSION = "flxErr.binary.badVersion";

    // flxErr.binary.badType
    public static final String BINARY_BAD_TYPE = "flxErr.binary.badType";

    // flxErr.binary.impossiblySmall
    public static final String BINARY_IMPOSSIBLY_SMALL = "flxErr.binary.impossiblySmall";

    // flxErr.binary.badChecksum
    public static final String BINARY_BAD_CHECKSUM = "flxErr.binary.badChecksum";

    // flxErr.binary.propertyOverflow
    public static final String BINARY_PROPERTY_OVERFLOW = "flxErr.binary.propertyOverflow";

    // flxErr.binary.writingMessage
    public static final String BINARY_WRITING_MESSAGE = "flxErr.binary.writingMessage";

    // fleErr.deviceId.parse
    public static final String DEVICE_ID_PARSE = "fleErr.deviceId.parse";

    // flxErr.deviceIdTypeEmpty
    public static final String DEVICE_ID_TYPE_EMPTY = "flxErr.deviceIdTypeEmpty";

    // flxErr.deviceIdTypeAmbiguous
    public static final String DEVICE_ID_TYPE_AMBIGUOUS = "flxErr.deviceIdTypeAmbiguous";

    // flxErr.deviceIdTypeUnknown
    public static final String DEVICE_ID_TYPE_UNKNOWN = "flxErr.deviceIdTypeUnknown";

    // flxErr.tolerantBadEncoding
    public static final String TOLERANT_BAD_ENCODING = "flxErr.tolerantBadEncoding";

    // flxErr.tolerantTooShort
    public static final String TOLERANT_TOO_SHORT = "flxErr.tolerantTooShort";

    // flxErr.tolerantBadVersion
    public static final String TOLERANT_BAD_VERSION = "flxErr.tolerantBadVersion";

    // flxErr.tolerantBadEncoding
    public static final String TOLERANT_BAD_SOURCE = "flxErr.tolerantBadEncoding";

    // flxErr.tolerantTruncated
    public static final String TOLERANT_TRUNCATED = "flxErr.tolerantTruncated";

    // flxErr.tolerantExtraData
    public static final String TOLERANT_EXTRA_DATA = "flxErr.tolerantExtraData";

    // flxErr.tolerantDuplicateElem
    public static final String TOLERANT_DUPLICATE_ELEMENT = "flxErr.tolerantDuplicateElem";

    // flxErr.tolerantBadRatio
    public static final String TOLERANT_BAD_RATIO = "flxErr.tolerantBadRatio";

    // flxErr.tolerantBadWeight
    public static final String TOLERANT_BAD_WEIGHT = "flxErr.tolerantBadWeight";

    // flxErr.tolerantBadType
    public static final String TOLERANT_BAD_TYPE = "flxErr.tolerantBadType";

    // flxErr.tolerantBadValue
    public static final String TOLERANT_BAD_VALUE = "flxErr.tolerantBadValue";

    // flxErr.pubid.obfuscateServerWrap
    public static final String PUBID_OBFUSCATE_SERVER_WRAP = "flxErr.pubid.obfuscateServerWrap";

    // flxErr.pubid.missingName
    public static final String PUBID_MISSING_NAME = "flxErr.pubid.missingName";

    // flxErr.pubid.gettingSigner
    public static final String PUBID_GETTING_SIGNER = "flxErr.pubid.gettingSigner";

    // flxErr.pubid.obfuscateKeys
    public static final String PUBID_OBFUSCATE_KEYS = "flxErr.pubid.obfuscateKeys";

    // flxErr.pubid.obfuscateServerKeys
    public static final String PUBID_OBFUSCATE_SERVER_KEYS = "flxErr.pubid.obfuscateServerKeys";

    // flxErr.pubid.createCryptoId
    public static final String PUBID_CREATE_CRYPTO_ID = "flxErr.pubid.createCryptoId";

    // flxErr.pubKey.validateParams
    public static final String PUBKEY_VALIDATE_PARAMS = "flxErr.pubKey.validateParams";

    // flxErr.pubKey.invalid
    public static final String PUBKEY_INVALID = "flxErr.pubKey.invalid";

    // flxErr.pubKey.expired
    public static final String PUBKEY_EXPIRED = "flxErr.pubKey.expired";

    // flxErr.pubKey.noPlatforms
    public static final String PUBKEY_NO_PLATFORMS = "flxErr.pubKey.noPlatforms";

    // flxErr.pubKey.noPlatformLicense
    public static final String PUBKEY_NO_PLATFORM_LICENSE = "flxErr.pubKey.noPlatformLicense";

    // flxErr.pubKey.parsing
    public static final String PUBKEY_PARSING = "flxErr.pubKey.parsing";

    // flxErr.signer.create
    public static final String SIGNER_CREATE = "flxErr.signer.create";

    // flxErr.signer.createRandomGenerator
    public static final String SIGNER_CREATE_RANDOM_GENERATOR = "flxErr.signer.createRandomGenerator";

    // flxErr.signer.createKeyGenerator
    public static final String SIGNER_CREATE_KEY_GENERATOR = "flxErr.signer.createKeyGenerator";

    // flxErr.signer.badPrivateKey
    public static final String SIGNER_BAD_PRIVATE_KEY = "flxErr.signer.badPrivateKey";

    // flxErr.signer.badPublicKey
    public static final String SIGNER_BAD_PUBLIC_KEY = "flxErr.signer.badPublicKey";

    // flxErr.signer.badSymmetricKey
    public static final String SIGNER_BAD_SYMMETRIC_KEY = "flxErr.signer.badSymmetricKey";

    // flxErr.signer.badStrength
    public static final String SIGNER_BAD_STRENGTH = "flxErr.signer.badStrength";

    // flxErr.signer.getSignature
    public static final String SIGNER_GET_SIGNATURE = "flxErr.signer.getSignature";

    // flxErr.signer.createFromPubId
    public static final String SIGNER_CREATE_FROM_PUBID = "flxErr.signer.createFromPubId";

    // flxErr.signer.openPubId
    public static final String SIGNER_OPEN_PUBID = "flxErr.signer.openPubId";

    // flxErr.signer.readPubId
    public static final String SIGNER_READ_PUBID = "flxErr.signer.readPubId";

    // flxErr.signer.parsePubId
    public static final String SIGNER_PARSE_PUBID = "flxErr.signer.parsePubId";

    // flxErr.signer.internal
    public static final String SIGNER_INTERNAL = "flxErr.signer.internal";

    // flxErr.uuidBadLength
    public static final String UUID_BAD_LENGTH = "flxErr.uuidBadLength";

    // flxErr.uuidNotHex
    public static final String UUID_NOT_HEX = "flxErr.uuidNotHex";

    // flxErr.badInterval
    public static final String BAD_INTERVAL_VALUE = "flxErr.badInterval";

    // flxErr.cannotInstantiate
    public static final String CANNOT_INSTANTIATE = "flxErr.cannotInstantiate";

    // flxErr.unexpectedException
    public static final String UNEXPECTED_EXCEPTION = "flxErr.unexpectedException";

    // flxErr.shortCodeBadInput
    public static final String SHORT_CODE_BAD_INPUT = "flxErr.shortCodeBadInput";

    // flxErr.shortCodeBadValueLength
    public static final String SHORT_CODE_BAD_VALUE_LENGTH = "flxErr.shortCodeBadValueLength";

    // flxErr.shortCodeBadDate
    public static final String SHORT_CODE_BAD_DATE = "flxErr.shortCodeBadDate";

    // flxErr.shortCodeDateOutOfRance
    public static final String SHORT_CODE_EXPIRATION_DATE_OUT_OF_RANGE = "flxErr.shortCodeDateOutOfRance";

    // flxErr.shortCodeBadChecksum
    public static final String SHORT_CODE_BAD_CHECKSUM = "flxErr.shortCodeBadChecksum";

    // flxErr.shortCodeBadChecksumUnit
    public static final String SHORT_CODE_BAD_CHECKSUM_UNIT = "flxErr.shortCodeBadChecksumUnit";

    // flxErr.shortCodeBadVersion
    public static final String SHORT_CODE_BAD_VERSION = "flxErr.shortCodeBadVersion";

    // flxErr.shortCodeMissingHostId
    public static final String SHORT_CODE_MISSING_HOSTID = "flxErr.shortCodeMissingHostId";

    // flxErr.shortCodeMissingSignature
    public static final String SHORT_CODE_MISSING_SIGNATURE = "flxErr.shortCodeMissingSignature";

    // flxErr.shortCodeBadChecksumChar
    public static final String SHORT_CODE_BAD_CHECKSUM_CHAR = "flxErr.shortCodeBadChecksumChar";

    // flxErr.shortCodeInvalidCopies
    public static final String SHORT_CODE_INVALID_COPIES = "flxErr.shortCodeInvalidCopies";

    // flxErr.shortCodeTruncated
    public static final String SHORT_CODE_TRUNCATED = "flxErr.shortCodeTruncated";

    // flxErr.shortCodeCharsetBadSize
    public static final String SHORT_CODE_CHARSET_BAD_SIZE = "flxErr.shortCodeCharsetBadSize";

    // flxErr.shortCodeCharsetNoSpace
    public static final String SHORT_CODE_CHARSET_NO_SPACE = "flxErr.shortCodeCharsetNoSpace";

    // flxErr.shortCodeCharsetNoDups
    public static final String SHORT_CODE_CHARSET_NO_DUPS = "flxErr.shortCodeCharsetNoDups";

    // flxErr.invalidExpirationDate
    public static final String INVALID_EXPIRATION_DATE = "flxErr.invalidExpirationDate";

    // flxErr.expirationDateInPast
    public static final String EXPIRATION_DATE_IN_PAST = "flxErr.expirationDateInPast";

    // flxErr.hostIdListConversion
    public static final String HOST_ID_LIST_CONVERSION = "flxErr.hostIdListConversion";

    // flxHttpErr.httpError
    public static final String HTTP_ERROR = "flxHttpErr.httpError";

    /**
     * From here down the values are finished English phrases rather than dotted keys. Code that
     * shows one of them gets this sentence as it stands, and it is not translated by a key lookup.
     * These first six are named after HTTP response conditions: not found, bad request, proxy
     * authentication, client timeout, request too long and unavailable.
     */
    public static final String HTTP_NOT_FOUND = "Http Not Found.";

    public static final String HTTP_BAD_REQUEST = "Http Bad Request.";

    public static final String HTTP_PROXY_AUTH = "Http Proxy Auth.";

    public static final String HTTP_CLIENT_TIMEOUT = "Http Client Timeout.";

    public static final String HTTP_REQ_TOO_LONG = "Http Request Too Long.";

    public static final String HTTP_UNAVAILABLE = "Http Unavailable.";

    /**
     * Texts named after failures while connecting, resolving a host name, parsing a URL, waiting
     * on a socket, and general input or output.
     */
    public static final String CONNECTION_EXCEPTION = "Connection Exception.";

    public static final String UNKNOWN_HOST_EXCEPTION = "Unknown Host Exception.";

    public static final String MALFORMED_URL_EXCEPTION = "Malformed URL Exception.";

    public static final String SOCKET_TIMEOUT_EXCEPTION = "Socket Timeout Exception.";

    public static final String IO_EXCEPTION = "IO Exception.";

    /**
     * The two proxy texts describe the proxy setup on the client side: no proxy server given, or a
     * port that is not valid. They do not describe a reply from a server.
     */
    public static final String HTTP_NO_PROXY_SERVER_SPECIFIED = "No proxy server specified.";

    public static final String HTTP_INVALID_PROXY_PORT = "Invalid proxy port.";
}
