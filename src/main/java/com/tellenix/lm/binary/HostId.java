/*
 * Represents a host identifier as a type plus a string value, with factories, parsing and
 * formatting. newInstance turns TOLERANT values into a TolerantHostId when that constructor
 * accepts them, and otherwise builds a plain HostId. The static supportedTypes array is filled
 * once from a resource string. It drives the prefix matching in parseIdType and the wrapped
 * listing in getSupportedIdTypeNames. equals, hashCode and compareTo share one list of types whose
 * values compare case-insensitively, so the three stay consistent. valueOf reads the "value/Type"
 * form that toString writes, and stringToList reads space-separated "TYPE value" pairs like those
 * listToString writes.
 */
package com.tellenix.lm.binary;

import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants.HostIdType;
import com.tellenix.lm.SharedConstants.PropName;
import com.tellenix.lm.binary.Record.PropertyMap;
import com.tellenix.lm.resources.Resources;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class HostId implements Comparable<HostId> {

    static {
        try {
            // The resource lists type names separated by commas, colons, bars or semicolons, with
            // optional spaces around them. Each name must be the exact name of a HostIdType
            // constant.
            String[] names = Resources.getString("HostId.supportedTypeNames").split("\\s*[,:|;]\\s*");
            supportedTypes = new HostIdType[names.length];
            for(int i = 0; i < names.length; ++i) {
                HostId.supportedTypes[i] = HostIdType.valueOf(names[i]);
            }
        }
        catch (Throwable ignore) {
            // Any failure here, such as a missing resource or an unknown name, leaves an empty
            // array. parseIdType then finds types only through HostIdType.valueOf, and
            // getSupportedIdTypeNames returns just the indent.
            supportedTypes = new HostIdType[0];
        }
    }

    public HostId() {
    }
    
    public HostId(HostIdType type, String value) {
        this.type = type;
        this.value = value;
    }
    
    public HostId(PropertyMap vals) {
        // The arguments are value first, then type, which selects the protected constructor, so
        // this path never yields a TolerantHostId, unlike newInstance.
        this(vals.getStringValue(PropName.HOST_ID), HostIdType.findId(vals.getIntValue(PropName.HOST_ID_TYPE)));
    }

    protected HostId(String id, HostIdType type) {
        this.type = type;
        this.value = id;
    }
    
    public static HostId newInstance(PropertyMap vals) {
        return newInstance(HostIdType.findId(vals.getIntValue(PropName.HOST_ID_TYPE)), vals.getStringValue(PropName.HOST_ID));
    }
    
    public static HostId newInstance(HostIdType type, String value) {
        // If TolerantHostId rejects the value, the exception is swallowed and a plain HostId of
        // type TOLERANT is returned instead.
        if (type == HostIdType.TOLERANT) {
            try {
                return new TolerantHostId(value);
            }
            catch (Exception ignore) {
            }
        }
        return new HostId(value, type);
    }
    
    public static List<HostId> newList(HostIdType type, String value) {
        List<HostId> result = new LinkedList<>();
        result.add(newInstance(type, value));
        return result;
    }
    
    /**
     * Only TOLERANT values are checked: any exception the TolerantHostId constructor throws
     * propagates, and values of every other type pass unchecked.
     */
    public static void validate(String value, HostIdType type) throws FlxException {
	if (type == HostIdType.TOLERANT) {
	    new TolerantHostId(value);
	}
	
    }

    public HostIdType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public static HostIdType parseIdType(String typeName) throws FlxException {
        if (typeName == null || typeName.trim().length() == 0) {
            throw new FlxException("flxErr.deviceIdTypeEmpty");
        }
        
        // Matching is case-insensitive and by prefix. An exact name returns at once; a prefix of
        // exactly one supported type selects that type; a prefix of several is ambiguous. For
        // example, with FLEXID9 and FLEXID10 supported, "flexid1" selects FLEXID10 and "flexid"
        // throws.
        typeName = typeName.trim().toUpperCase();
        HostIdType result = null;
        int matchCount = 0;
        for(HostIdType tryType : supportedTypes) {
            String trySupportedName = tryType.toString();
            if (trySupportedName.startsWith(typeName)) {
                if (trySupportedName.equals(typeName)) {
                    return tryType;
                }
                ++matchCount;
                result = tryType;
            }
        }
        
        if (matchCount > 1) {
            throw new FlxException("flxErr.deviceIdTypeAmbiguous");
        }
        
        // When no supported type matched, the code falls back to any HostIdType constant with that
        // exact name, so unsupported types are still accepted this way.
        if (result == null) {
            try {
                result = HostIdType.valueOf(typeName);
            }
            catch (Exception ex) {
                throw new FlxException("flxErr.deviceIdTypeUnknown");
            }
        }
        
        return result;
    }
    
    /**
     * The shared static array itself is returned, so changing its elements changes the supported
     * list for every caller.
     */
    public static HostIdType[] getSupportedIdTypes() {
        return supportedTypes;
    }
    
    public static String getSupportedIdTypeNames(String indent, int maxLine) {
        if (indent == null) {
            indent = "";
        }
        
        StringBuilder sb = new StringBuilder(indent);
        int lineLen = indent.length();
        boolean first = true;
        for(HostIdType each : supportedTypes) {
            String eachName = each.toString();
            int nextLen = eachName.length();
            
            // The extra 3 leaves room for the ", " separator plus one character. When the next
            // name would pass maxLine, a comma, a newline and the indent start a new line, and
            // first is reset so no separator follows. Example: indent "  " and maxLine 20; after
            // ETHERNET, lineLen is 10; STRING gives 10+6+3=19, so it stays on the line and lineLen
            // becomes 18.
            if (lineLen + nextLen + 3 > maxLine) {
                sb.append(",\n" + indent);
                lineLen = indent.length();
                first = true;
            }
            
            if (first) {
                first = false;
            }
            else {
                sb.append(", ");
                lineLen += 2;
            }
            
            sb.append(eachName);
            lineLen += nextLen;
        }
        return sb.toString();
    }
        
    public boolean needsUUID() {
        return false;
    }
    
    @Override
    public boolean equals(Object rhs) {
        if (!(rhs instanceof HostId)) {
            return false;
        }
        HostId other = (HostId) rhs;
        if (type != other.type) {
            return false;
        }
        // A null value equals only a null value of the same type.
        if (value == null) {
            return other.value == null;
        }
        // Values of these types are compared ignoring case. hashCode and compareTo repeat the same
        // list, so a change here must be made in all three.
        switch (other.type) {
        case ETHERNET:
        case FLEXID7:
        case FLEXID8:
        case FLEXID9:
        case FLEXID10:
        case INTERNET6:
        case VSN:
        case VM_UUID:
        case CONTAINER_ID:
        case LONGHOSTID:
            return value.equalsIgnoreCase(other.value);
        default:
            return value.equals(other.value);
        }
    }

    @Override
    public int hashCode() {
        switch (type) {
        case ETHERNET:
        case FLEXID7:
        case FLEXID8:
        case FLEXID9:
        case FLEXID10:
        case INTERNET6:
        case VSN:
        case VM_UUID:
        case CONTAINER_ID:
        case LONGHOSTID:
            // Lower-casing the value gives equal hashes to values that equals treats as equal
            // despite differing case.
            return Objects.hash(type.getId(), value == null ? null : value.toLowerCase() );
        default:
            return Objects.hash(type.getId(), value );
        }
    }

    
    @Override
    public String toString() {
        return toString(type, value);
    }
    
    public static String toString(HostIdType type, String value) {
	// STRING and ANY print the bare value; other types add "/" and the camel-cased type name,
	// which is the form valueOf parses back.
	if (type == HostIdType.STRING || type == HostIdType.ANY) {
	    return value;
	}
	else {
	    return value + "/" + StringUtil.toCamelCase(type.toString());
	}
    }
    
    public static HostId valueOf(String string) {
	HostId result;
	// The text after the first slash is tried as a type name; if parse throws
	// IllegalArgumentException, the whole input becomes a STRING id. Example: "x/Ethernet/y" gives
	// stripLength 1+1+8=10, so the value is "x" + "/y" = "x/y".
	String[] parts = string.split("/");
	if (parts.length > 1) {
	    try {
		HostIdType type = HostIdType.parse( parts[1].toUpperCase() );
		if (parts.length == 2) {
		    result = HostId.newInstance(type, parts[0]);
		}
		else {
		    // Allow for additional slashes in the host id value:
		    int stripLength = parts[0].length() + 1 + parts[1].length();
		    result = HostId.newInstance(type, parts[0] + string.substring(stripLength));
		}
	    }
	    catch(IllegalArgumentException ex) {
		result = HostId.newInstance(HostIdType.STRING, string);
	    }
	}
	else {
	    // No slash: the whole string is taken as a plain string value
	    try {
		// A slash-free string that parses as a type is rejected by throwing, and the same catch
		// stores it as a STRING value, so every slash-free input ends up as a STRING id.
		HostIdType.parse(string);
		throw new IllegalArgumentException(string + " does not contain a value");
	    }
	    catch(IllegalArgumentException ex) {
		result = HostId.newInstance(HostIdType.STRING, string);
	    }
	}
	return result;
    }
    
    public static String listToString( List<HostId> list) {
	// A null or empty list gives null, not an empty string.
	if (list == null || list.size() < 1) {
	    return null;
	}
	StringBuilder sb = new StringBuilder();
	for(HostId each : list) {
	    if (sb.length() > 0) {
		sb.append(' ');
	    }
	    sb.append( each.getType().toString() )
	      .append(' ')
	      .append( each.getValue() );
	}
	return sb.toString();
    }
    
    public static List<HostId> stringToList(String s) throws FlxException {
	List<HostId> result = new LinkedList<>();
	if (s == null) {
	    return result;
	}
	// The tokens must form type/value pairs, so a count that is odd or below two is an error. A
	// blank string fails too, because trim and split leave one empty token. Values therefore
	// cannot contain whitespace.
	String[] pieces = s.trim().split("\\s+");
	if (pieces.length < 2 || (pieces.length & 1) == 1) {
	    throw new FlxException("flxErr.hostIdListConversion");
	}
	for(int i = 0; i < pieces.length; i += 2) {
	    HostIdType type = parseIdType(pieces[i]);
	    String value = pieces[i + 1];
	    result.add( HostId.newInstance(type, value) );
	}
	return result;
    }
    
    @Override
    public int compareTo(HostId other) {
	// Ids are ordered by numeric type id first. Within a type, a null value sorts before a
	// non-null one, and non-null values follow the same case rules as equals.
	int result = Integer.compare( type.getId(), other.type.getId() );
	if (result == 0 && (value == null || other.value == null)) {
	    result = value == null ? (other.value == null ? 0 : -1) : 1;
	}
	else if (result == 0) {
	    switch (type) {
	    case ETHERNET:
	    case FLEXID7:
	    case FLEXID8:
	    case FLEXID9:
	    case FLEXID10:
	    case INTERNET6:
	    case VSN:
	    case VM_UUID:
	    case CONTAINER_ID:
	    case LONGHOSTID:
		result = value.compareToIgnoreCase( other.value );
		break;
	    default:
		result = value.compareTo( other.value );
	    }
	}
	return result;
    }
    
    private HostIdType type;
    protected String value;
    private static HostIdType[] supportedTypes;

}
