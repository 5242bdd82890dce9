package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates a feature within a license.
 * <p>
 * This feature encapsulates feature information that may be
 * contained within a {@code FEATURE} or {@code INCREMENT} message.
 */
public class Feature extends PropertyMap {

   /**
    * getType derives the constant from the FEATURE and INCREMENT flags. UnknownType is reported
    * when neither flag is set, and setType writes nothing for it.
    */
   public enum Type {UnknownType, FeatureType, IncrementType};
   
    /**
     * Constructor that encapsulates the necessary elements
     * for a feature within a license.
     *
     * @param type          Type of feature ({@code FEATURE} or
     *                      {@code INCREMENT})
     * @param name          Product identifying name
     * @param vendorName    Vendor name
     * @param version       Product version specifications
     * @param expirationDate Expiration date
     * @param entitlementExpiration Entitlement expiration date
     * @param count         Allowed license count
     */
    public Feature(Type type, String name, String vendorName,
                   String version, String expirationDate, String entitlementExpiration, long count) {
        // Chains to the five-argument constructor first, so the type, name, vendor, version and
        // expiration are stored before the count and entitlement expiration.
        this(type, name, vendorName, version, expirationDate);

        // A count below 1 is stored as the UNCOUNTED flag and leaves no LICENSE_COUNT value.
        setCount(count);
        // A null entitlement expiration leaves the property absent rather than storing null.
        setEntitlementExpiration(entitlementExpiration);
    }
    
    /**
     * Class constructor.
     * <p>
     * Minimal feature data with a license count.
     *
     * @param type           Type of feature ({@code FEATURE} or
     *                       {@code INCREMENT})
     * @param name           Product identifying name
     * @param vendorName     Vendor name
     * @param version        Product version specifications
     * @param expirationDate Expiration date
     * @param count          Allowed license count
     */
    public Feature(Type type, String name, String vendorName,
                   String version, String expirationDate, long count) {
        this(type, name, vendorName, version, expirationDate);
        setCount(count);
    }

    
    /**
     * Class constructor for minimal feature data.
     *
     * @param type            Type of feature ({@code FEATURE} or
     *                        {@code INCREMENT})
     * @param name            Product identifying name
     * @param vendorName      Vendor name
     * @param version         Product version specifications
     * @param expirationDate  Expiration date
     */
    public Feature(Type type, String name, String vendorName,
                   String version, String expirationDate) {
        // A null type throws NullPointerException from the switch in setType. UnknownType sets no
        // flag.
        setType(type);
        setName(name);
        setVendorName(vendorName);
        setVersion(version);
        setExpirationDate(expirationDate);
    }

    
    /**
     * Class constructor for minimal feature data with limited count.
     *
     * @param type           Type of feature ({@code FEATURE} or
     *                       {@code INCREMENT})
     * @param name           Product identifying name
     * @param vendorName     Vendor name
     * @param version        Product version specifications
     * @param expirationDate Expiration date
     * @param count          Allowed license count
     */
    public Feature(Type type, String name, String vendorName,
                   String version, String expirationDate, int count) {
        // The cast selects the long overload. Without it, this call would resolve to this same
        // constructor.
        this(type, name, vendorName, version, expirationDate, (long)count);
    }

    
    /**
     * Makes an instance of this class from a record in a binary-encoded
     * byte array.
     *
     * @param bytes Byte array containing an encoded feature message
     *
     * @throws FlxException An error occurred while decoding the message.
     */
    public Feature(byte[] bytes) throws FlxException {
        super(bytes);
    }

    /**
     * Class constructor.
     */
    protected Feature() {
    }

    /**
     * Constructor wrapping an existing property map.
     *
     * @param map {@link com.tellenix.lm.binary.Record.PropertyMap}.
     */
    protected Feature(PropertyMap map) {
        super(map);
    }

    /**
     * Gets the license borrow interval specified for this instance.
     *
     * @return The license borrow interval, or null.
     */
    public Integer getBorrowInterval() {
        return getIntegerValue(PropName.BORROW_INTERVAL);
    }

    /**
     * Sets the license borrow interval for this instance.
     *
     * @param borrowInterval The license borrow interval.
     */
    public void setBorrowInterval(Integer borrowInterval) {
        setIntegerValue(PropName.BORROW_INTERVAL, borrowInterval);
    }

    /**
     * Gets the feature count for this instance.
     * It's deprecated, use getLongCount instead.
     *
     * @return Feature count.
     * 
     * @throws IllegalArgumentException If the feature count is out of integer limits.
     */
    @Deprecated
    public int getCount() {
        // Narrows the stored long. A count such as 3,000,000,000 throws instead of wrapping to a
        // negative int.
        long value = getLongCount();
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        throw new IllegalArgumentException("Feature count to large for 32-bit value: " + value);
    }

    /**
     * Gets the feature count for this instance.
     *
     * @return Feature count.
     */
    public long getLongCount() {
        return getLongValue(PropName.LICENSE_COUNT);
    } 

    /**
     * Sets the feature count for this instance.
     * Values below 1 mark the license as uncounted.
     *
     * @param count Feature count.
     */
    public void setCount(long count) {
        // remove uncapped count tag if it was present
        removeAllValues(PropName.COUNT_UNCAPPED);
        
        
        // Zero and negative counts both become uncounted. Exactly one of COUNT_UNCAPPED, UNCOUNTED
        // or LICENSE_COUNT is left after any count setter.
        if (count < 1) {
            setNullValue(PropName.UNCOUNTED);
            removeAllValues(PropName.LICENSE_COUNT);
        }
        else {
            setLongValue(PropName.LICENSE_COUNT, count);
            removeAllValues(PropName.UNCOUNTED);
        }
    }

    /**
     * Reads the count, not the UNCOUNTED flag, so the result depends on what an absent
     * LICENSE_COUNT reads as.
     */
    public boolean isUncounted() {
        return getLongCount() == 0;
    }
    
    public void setUncounted() {
        setCount(0);
    }
    
    public boolean isUncappedCount() {
        return haveValue(PropName.COUNT_UNCAPPED);
    }
    
    /**
     * Uncapped replaces both other count states, mirroring setCount.
     */
    public void setUncappedCount() {
        setNullValue(PropName.COUNT_UNCAPPED);
        removeAllValues(PropName.LICENSE_COUNT);
        removeAllValues(PropName.UNCOUNTED);
    }

    /**
     * Returns true if this instance is marked as a {@code FEATURE}.
     *
     * @return True if this is a {@code FEATURE}.
     */
    public boolean isFeature() {
        return  haveValue(PropName.FEATURE);
    }

    /**
     * Returns true if this instance is marked as an {@code INCREMENT}.
     *
     * @return True if this is an {@code INCREMENT}.
     */
    public boolean isIncrement() {
        return  haveValue(PropName.INCREMENT);
    }

    /**
     * Returns true if this is a metered license.
     *
     * @return True if this is a metered license
     */
    public boolean isMetered() {
        return haveValue(PropName.METERED);
    }

    /**
     * Set the metered flag for this instance.
     *
     * @param metered True to set the metered flag
     */
    public void setMetered(boolean metered) {
        if (metered) {
            setNullValue(PropName.METERED);
        }
        else {
            removeAllValues(PropName.METERED);
        }
    }

    /**
     * Gets the feature expiration date for this instance.
     *
     * @return Feature expiration date.
     */
    public String getExpirationDate() {
        return getStringValue(PropName.EXPIRATION);
    }

    /**
     * Returns true if the expiration date for this feature is
     * missing, empty or {@code "permanent"}.
     * <p>
     * The check is <b>case-insensitive</b>.
     *
     * @return True if a permanent feature.
     */
    public boolean isPermanent() {
        String expirationDate = getExpirationDate();
        // Null, "" and "Permanent" in any letter case all count as permanent.
        return  (expirationDate == null ||
                 expirationDate.length() == 0 ||
                 expirationDate.equalsIgnoreCase("permanent"));

    }

    /**
     * Sets the feature expiration date for this instance.
     *
     * @param expirationDate Feature expiration date
     */
    public void setExpirationDate(String expirationDate) {
        // Null removes the property, so a later getExpirationDate sees it as absent.
        if (expirationDate == null) {
            removeAllValues(PropName.EXPIRATION);
        } else {
            setStringValue(PropName.EXPIRATION, expirationDate);
        }
    }
    
    public String getFeatureId() {
        return getStringValue(PropName.FEATURE_ID);
    }

    public void setFeatureId(String featureId) {
        setStringValue(PropName.FEATURE_ID, featureId);
    }
    
    public String getEntitlementExpiration() {
        return getStringValue(PropName.ENTITLEMENT_EXPIRATION);
    }

    public void setEntitlementExpiration(String entitlementExpiration) {
        if (entitlementExpiration == null) {
            removeAllValues(PropName.ENTITLEMENT_EXPIRATION);
        } else {
            setStringValue(PropName.ENTITLEMENT_EXPIRATION, entitlementExpiration);
        }
    }

    /**
     * Gets the host-based count for this instance (zero for
     * no host-based restriction).
     *
     * @return Host-based count.
     */
    @Deprecated
    public int getHostBasedCount() {
        return getIntValue(PropName.HOST_BASED);
    }

    /**
     * Sets the host-based count for this instance (zero for
     * no host-based restriction).
     *
     * @param hostBasedCount Host-based count.
     */
    @Deprecated
    public void setHostBasedCount(int hostBasedCount) {
        setIntValue(PropName.HOST_BASED, hostBasedCount);
    }
    
    /**
     * Gets the list of HostIds for this instance.
     *
     * @return HostId list, or zero length array.
     */
    public HostId[] getHostIds() {
        return getHostIdArray(PropName.HOST_ID_STRUCT);
    }

    /**
     * Sets the host ID list to the specified host ID.
     *
     * @param id The id to set.
     */
    public void setHostId(HostId id) {
        setHostId(new HostIdStruct(id));
    }

    /**
     * Appends the specified host ID to the list.
     *
     * @param id The id to append.
     */
    public void addHostId(HostId id) {
        addHostId(new HostIdStruct(id));
    }
    
    /**
     * Gets the host ID struct for this instance.
     *
     * @return The host ID struct.
     */
    public HostIdStruct getHostId() {
        return newHostIdStruct(PropName.HOST_ID_STRUCT);
    }

    /**
     * Sets the host ID struct for this instance.
     * Any prior host ID is lost.
     *
     * @param hostId the hostId to set
     */
    public void setHostId(HostIdStruct hostId) {
        setHostIdStruct(PropName.HOST_ID_STRUCT, hostId);
    }
    
    /**
     * Appends the host ID struct to the list of host IDs
     * supported by this instance.
     *
     * @param hostId The host ID to add to the list.
     */
    public void addHostId(HostIdStruct hostId) {
        addHostIdStruct(PropName.HOST_ID_STRUCT, hostId);
    }

    /**
     * Gets the issued date for this instance.
     *
     * @return The issued date.
     */
    public String getIssuedDate() {
        return getStringValue(PropName.ISSUED_DATE);
    }

    /**
     * Sets the issued date for this instance.
     *
     * @param issuedDate The issued date to set.
     */
    public void setIssuedDate(String issuedDate) {
        setStringValue(PropName.ISSUED_DATE, issuedDate);
    }

    /**
     * Gets the issuer name for this instance.
     *
     * @return The issuer name.
     */
    public String getIssuer() {
        return getStringValue(PropName.ISSUER);
    }

    /**
     * Sets the issuer name for this instance.
     *
     * @param issuer The issuer name.  Null to 
     * removes any issuer name.
     */
    public void setIssuer(String issuer) {
        if (issuer == null) {
            removeAllValues(PropName.ISSUER);
        }
        else {
            setStringValue(PropName.ISSUER, issuer);
        }
    }

    /**
     * Gets the product-identifying name for this instance.
     *
     * @return Product-identifying name.
     */
    public String getName() {
        return getStringValue(PropName.LICENSE_NAME);
    }

    /**
     * Sets the product-identifying name for this instance.
     *
     * @param name Product-identifying name.
     */
    public void setName(String name) {
        setStringValue(PropName.LICENSE_NAME, name);
    }

    /**
     * Gets the notice for this instance.
     *
     * @return Notice.
     */
    public String getNotice() {
        return getStringValue(PropName.NOTICE);
    }

    /**
     * Sets the notice for this instance.
     *
     * @param notice Notice.  Null to 
     * removes the notice.
     */
    public void setNotice(String notice) {
        if (notice == null) {
            removeAllValues(PropName.NOTICE);
        }
        else  {
            setStringValue(PropName.NOTICE, notice);
        }
    }

    
    /**
     * Returns the overdraft count for this instance.
     *
     * @return Overdraft count, or Long.MAX_VALUE if the overdraft is uncapped.
     */
    public long getOverdraft() {
        // Long.MAX_VALUE stands for an uncapped overdraft. Adding it to a count overflows, so
        // callers must test isUncappedOverdraft before doing arithmetic.
        return isUncappedOverdraft() ? Long.MAX_VALUE : getLongValue(PropName.OVERDRAFT);
    }

    public boolean isUncappedOverdraft() {
        return  haveValue(PropName.OVERDRAFT_UNCAPPED);
    }

    public void setOverdraft(long overdraft) {
        
        // A numeric overdraft and the uncapped flag are mutually exclusive. Setting one always
        // removes the other.
        setLongValue(PropName.OVERDRAFT, overdraft);
        removeAllValues(PropName.OVERDRAFT_UNCAPPED);
    }

    public void setUncappedOverdraft() {
        setNullValue(PropName.OVERDRAFT_UNCAPPED);
        removeAllValues(PropName.OVERDRAFT);
    }
    
    /**
     * Gets the borrow renewal interval specified for this instance.
     *
     * @return The borrow renewal interval, or null.
     */
    public Integer getRenewInterval() {
        return getIntegerValue(PropName.RENEW_INTERVAL);
    }

    /**
     * Sets the borrow renewal interval for this instance.
     *
     * @param renewInterval The license borrow renew interval.
     */
    public void setRenewInterval(Integer renewInterval) {
        setIntegerValue(PropName.RENEW_INTERVAL, renewInterval);
    }
    
    /**
     * Gets the boolean indicating this is a reusable license.
     *
     * @return True if reusable.
     */
    public boolean isReusable() {
        return haveValue(PropName.REUSABLE);
    }

    /**
     * Sets the boolean indicating this is a reusable
     * (as opposed to a one-time activation).
     *
     * @param reusable Reusable if true, else one-time activation.
     */
    public void setReusable(boolean reusable) {
        if (reusable) {
            setNullValue(PropName.REUSABLE);
        }
        else {
            removeAllValues(PropName.REUSABLE);
        }
    }

    /**
     * Gets the boolean indicating this is a "one-time
     * activation" (as opposed to a reusable) license.
     *
     * @return One-time activation.
     */
    public boolean isActivateOnce() {
        return haveValue(PropName.ONE_TIME_ACTIVATION);
    } 

    /**
     * Sets the boolean indicating this is a "one-time
     * activation" (as opposed to a reusable) license.
     *
     * @param activateOnce True if one time activation.
     */
    public void setActivateOnce(boolean activateOnce) {
        if (activateOnce) {
            setNullValue(PropName.ONE_TIME_ACTIVATION);
        }
        else {
            removeAllValues(PropName.ONE_TIME_ACTIVATION);
        }
    }
    
    /**
     * Gets the serial number for this feature.
     *
     * @return The serial number.
     */
    public String getSerialNumber() {
        return getStringValue(PropName.SERIAL_NUMBER);
    }

    /**
     * Sets the feature serial number for this instance.
     *
     * @param serialNumber Serial number, null to
     * specify no serial number.
     */
    public void setSerialNumber(String serialNumber) {
        if (serialNumber == null) {
            removeAllValues(PropName.SERIAL_NUMBER);
        } else {
            setStringValue(PropName.SERIAL_NUMBER, serialNumber);
        }
    }
    
    /**
     * Gets the list of server HostIds for this instance.
     *
     * @return HostId list, or zero length array.
     */
    public HostId[] getServerHostIds(){
        return getHostIdArray(PropName.SERVER_HOST_ID_STRUCT);
    }

    /**
     * Sets the server host ID list to the specified host ID.
     *
     * @param id The id to set.
     */
    public void setServerHostId(HostId id) {
        setServerHostId(new HostIdStruct(id));
    }
    
    /**
     * Adds the specified server host ID to the list.
     *
     * @param id The id to set.
     */
    public void addServerHostId(HostId id) {
        addServerHostId(new HostIdStruct(id));
    }
    
    /**
     * Gets the SERVER_HOST_ID_STRUCT for this instance.
     *
     * @return The SERVER_HOST_ID_STRUCT.
     */
    public HostIdStruct getServerHostId(){
        return newHostIdStruct(PropName.SERVER_HOST_ID_STRUCT);
    }

    /**
     * Sets the SERVER_HOST_ID_STRUCT for this instance.
     * Any pre-existing structure is lost.
     *
     * @param serverHostId The structure to set.
     */
    public void setServerHostId(HostIdStruct serverHostId) {
        setHostIdStruct(PropName.SERVER_HOST_ID_STRUCT, serverHostId);
    }

    /**
     * Adds the SERVER_HOST_ID_STRUCT to this instance.
     *
     * @param serverHostId The structure to add to the struct list.
     * @see HostIdStruct
     */
    public void addServerHostId(HostIdStruct serverHostId) {
        addHostIdStruct(PropName.SERVER_HOST_ID_STRUCT, serverHostId);
    }
    
    /**
     * Gets the feature start date for this instance.
     *
     * @return The feature start date.
     */
    public String getStartDate() {
        return getStringValue(PropName.START_DATE);
    }

    /**
     * Sets the feature start date for this instance.
     *
     * @param startDate The feature start date to set.
     */
    public void setStartDate(String startDate) {
        setStringValue(PropName.START_DATE, startDate);
    }

    /**
     * Returns the enumeration indicator for this message.
     *
     * @return The enumeration indicator.
     */
    public Type getType() {
        // FEATURE is tested first, so an instance carrying both flags reports FeatureType.
        if(isFeature()){
            return Type.FeatureType;
        }else if(isIncrement()){
            return Type.IncrementType;
        }else{
            return Type.UnknownType;
        }
    }

    /**
     * Only adds a flag and never removes the other one. Setting IncrementType on an instance
     * already marked FEATURE still makes getType return FeatureType.
     */
    public void setType(Type type) {
        switch(type) {
            case FeatureType:
                setNullValue(PropName.FEATURE);
                break;
            case IncrementType:
                setNullValue(PropName.INCREMENT);
                break;
        }
    }
    
    /**
     * Returns true if the feature has {@code UNDO}
     * configuration information.
     *
     * @return True if {@code UNDO} configuration information present.
     */
    public boolean hasUndoInterval() {
        return haveValue(PropName.UNDO_INTERVAL);
    }

    /**
     * Gets the undo interval count for this instance.
     *
     * @return Undo interval time.
     */
    public int getUndoInterval() {
        return getIntValue(PropName.UNDO_INTERVAL);
    }

    /**
     * Sets the undo interval count for this instance.
     *
     * @param undoInterval Undo interval time.
     */
    public void setUndoInterval(int undoInterval) {
        setIntValue(PropName.UNDO_INTERVAL, undoInterval);
    }

    /**
     * Gets the user-based count for this instance (zero if no user-based
     * restriction).
     *
     * @return User-based count.
     */
    @Deprecated
    public int getUserBasedCount() {
        return getIntValue(PropName.USER_BASED);
    }

    /**
     * Sets the user-based count for this instance (zero if no
     * user-based restriction).
     *
     * @param userBasedCount User-based count.
     */
    @Deprecated
    public void setUserBasedCount(int userBasedCount) {
        setIntValue(PropName.USER_BASED, userBasedCount);
    }

    /**
     * Gets the vendor name for this instance.
     *
     * @return Vendor name.
     */
    public String getVendorName() {
        return getStringValue(PropName.VENDOR);
    }

    /**
     * Sets the vendor name for this instance.
     *
     * @param vendorName Vendor name.
     */
    public void setVendorName(String vendorName) {
        setStringValue(PropName.VENDOR, vendorName);
    }

    /**
     * Gets the vendor private data for this instance.
     *
     * @return The vendor private data.
     *
     */
    public String getVendorString() {
        return getStringValue(PropName.VENDOR_STRING);
    }

    /**
     * Sets the vendor private data for this instance.
     *
     * @param vendorString Vendor private data.  Null to
     * remove existing data.
     */
    public void setVendorString(String vendorString) {
        if (vendorString == null) {
            removeAllValues(PropName.VENDOR_STRING);
        }
        else {
            setStringValue(PropName.VENDOR_STRING, vendorString);
        }
    }

    /**
     * Gets the version string for this instance.
     *
     * @return Version string.
     */
    public String getVersion() {
        return getStringValue(PropName.LICENSE_VERSION);
    }
    
    /**
     * Sets the version string for this instance.
     *
     * @param version Version string.
     */
    public void setVersion(String version) {
        setStringValue(PropName.LICENSE_VERSION, version);
    }

    /**
     * Gets the version format of this feature.
     *
     * @return Version format, or an empty string if none is set.
     */
    public String getVersionFormat() {
        return getStringValue(PropName.VERSION_FORMAT);
    }

    /**
     * Gets the line items (LINE_ITEM structs) this feature was issued under.
     *
     * @return Line items, or zero length array.
     */
    public LineItem[] getLineItems() {
        PropertyMap[] maps = getStructValues(PropName.LINE_ITEM);
        LineItem[] items = new LineItem[maps == null ? 0 : maps.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new LineItem(maps[i]);
        }
        return items;
    }

    /**
     * Returns true if this instance prohibits use of virtual
     * clients.
     *
     * @return True if virtual clients are not allowed.
     */
    public boolean isVirtualClientProhibited() {
        return haveValue(PropName.NO_VIRTUAL_CLIENTS);
    }
    
    public void setVirtualClientProhibited(boolean noVirtualClients) {
        if (noVirtualClients) {
            setNullValue(PropName.NO_VIRTUAL_CLIENTS);
        }
        else {
            removeAllValues(PropName.NO_VIRTUAL_CLIENTS);
        }
    }

    // Regex pattern for version representation
    static private Pattern VERSION_PATTERN = Pattern.compile("(\\d*)(\\.(\\d*))?");

    /**
     * Check whether version string follows versioning rules.
     */
    static public boolean validateVersion(String version, boolean strict) {

        // The pattern matches an optional digit run, optionally followed by a dot and another
        // optional digit run. "", "5", "5.", ".25" and "12.0300" all match.
        Matcher m = VERSION_PATTERN.matcher(version);

        if (!m.matches()) {
            return false;
        }

        String majorString = m.group(1);
        String minorString = m.group(3);

        // In strict mode the minor part may have at most four digits. "1.12345" fails strict mode
        // but passes otherwise, since 12345 is within 0xFFFF.
        if (strict && minorString != null && minorString.length() > 4) {
            return false;
        }

        // A digit run too long for an int makes Integer.valueOf throw NumberFormatException rather
        // than returning false.
        int major = parseMajorVersion(majorString);
        int minor = parseMinorVersion(minorString);

        // The major part is limited to 0..32767 and the minor part to 0..65535.
        if (major <= Short.MAX_VALUE && minor <= 0xFFFF) {
           return true;
        }
        else {
            return false;
        }
    }

    /**
     * Compares two versions.
     *
     * @return 0 - if versions are the same, negative number - if first version
     * is older, postivie number - if first version is newer.
     */
    static public int compareVersions(String version1, String version2) {
        Matcher m1 = VERSION_PATTERN.matcher(version1);
        Matcher m2 = VERSION_PATTERN.matcher(version2);

        if (m1.matches() && m2.matches()) {
            // Both parts are non-negative ints, so the subtraction cannot overflow.
            int diff = parseMajorVersion(m1.group(1)) - parseMajorVersion(m2.group(1));

            if (diff != 0) {
                return diff;
            }
            else {
                // Minor parts compare as whole numbers, not fractions. "1.10" is newer than "1.5",
                // and "1.05" equals "1.5".
                diff = parseMinorVersion(m1.group(3)) - parseMinorVersion(m2.group(3));
                return diff;
            }
        }
        else {
            // If either string fails the pattern, the versions are compared as plain strings by
            // lexicographic order.
            return version1.compareTo(version2);
        }
    }

    /**
     * Transform version string to a canonical form.
     */
    static public String trimVersion(String version) {
        Matcher m = VERSION_PATTERN.matcher(version);

        if (!m.matches()) {
            return version;
        }

        // Leading zeros are dropped and a missing minor part becomes 0. For example, "01.050"
        // gives "1.50", "3" gives "3.0" and "" gives "0.0".
        return parseMajorVersion(m.group(1)) + "." + parseMinorVersion(m.group(3));
    }

    /**
     * Convert legacy version to a version with a four digit fraction.
     */
    static public String convertLegacyVersion(String version) {
        Matcher m = VERSION_PATTERN.matcher(version);

        if (!m.matches()) {
            return version;
        }

        int majorVer = parseMajorVersion(m.group(1));
        // The minor part is read as a four-digit fraction. "1.5" gives "1.5000", "1.05" gives
        // "1.500", "2.123456" gives "2.1234" and "3" gives "3.0".
        int minorVer = parseFractionVersion(m.group(3));

        return Integer.toString(majorVer) + '.' + minorVer;
    }

    /**
     * Parse major part of the version string. Empty group is allowed here.
     */
    static private int parseMajorVersion(String group) {
        // Prefixing "0" turns an empty group into "0". Group 1 is never null because (\d*) always
        // takes part in a match.
        return Integer.valueOf('0' + group);
    }

    /**
     * Parse minor part of the version string. No group is allowed here.
     */
    static private int parseMinorVersion(String group) {
        // Group 3 is null only when there is no dot. For "5." it is empty, and the prefix makes it
        // 0.
        if (group == null) {
            return 0;
        }

        return Integer.valueOf('0' + group);
    }

    /**
     * Parse fraction part of the version string, padded to four digits.
     * Digits beyond the fourth are discarded.
     */
    static private int parseFractionVersion(String group) {
        if (group == null) {
            return 0;
        }
        // Pads on the right so the value has four digits. "5" becomes "5000", and digits past the
        // fourth are cut off.
        String pd = group + "0000";
        String dn = pd.substring(0, 4);
        return Integer.valueOf(dn);
    }

    /**
     * Gets a host ID list from the specified field.
     *
     * @param propertyName The property name to use.
     *
     * @return Decoded host ID array list.
     */
    private HostId[] getHostIdArray(PropName propertyName) {

        HostIdStruct hostidStruct = newHostIdStruct(propertyName);
        if (hostidStruct == null) {
            return new HostId[0];
        }
        else {
            return hostidStruct.getHostIds();
        }
    }

    /**
     * Creates a host ID struct from the specified attribute name.
     *
     * @param propertyName The property to use.
     *
     * @return The host ID struct associated with the specified
     * attribute.
     */
    private HostIdStruct newHostIdStruct(PropName propertyName) {
        // Each call creates a new HostIdStruct for the given property.
        HostIdStruct hostIdStruct = new HostIdStruct(this, propertyName);
        return hostIdStruct;
    }

  
    /**
     * Sets the specified host ID struct onto this message.
     *
     * @param propertyName The attribute name to use.
     * @param hostIdStruct The struct to set.
     */
    private void setHostIdStruct(PropName propertyName, HostIdStruct hostIdStruct) {
        hostIdStruct.setOnMap(this, propertyName);
    }

    /**
     * Add the specified host ID struct to this message.
     *
     * @param propertyName The attribute name to use.
     * @param hostIdStruct The struct to set.
     */
    private void addHostIdStruct(PropName propertyName, HostIdStruct hostIdStruct) {
        hostIdStruct.addtoMap(this, propertyName);
    }
    
    /**
     * Generates the {@code FEATURE_ID} checksum value for this instance.
     * If the digest cannot be computed, a value built from the name,
     * version, expiration date and count is returned instead.
     *
     * @return The generated checksum.
     */
    public String generateFeatureId() {
        try {
           Md5DigestWriter dw = new Md5DigestWriter();
           // The digest covers this record as written by writeTo, so changing any property changes
           // the generated id.
           writeTo(dw);
           return dw.getDigest();

        } catch (Exception ex) {
            // Any exception yields a readable id such as "f1-1.0-permanent-5". Null parts appear
            // as "null".
            return getName() +'-'+ getVersion() + '-' + getExpirationDate() + '-'+ getLongCount();
        }

    }
}
