/*
 * Represents a network port paired with a host, kept in an Endpoint. It is built either from a
 * bare number using a default host, or by parsing a text spec with a regular expression whose
 * group 1 is the host and group 2 the port. Parsing checks that the host is an IP literal using
 * Guava's InetAddresses, swaps in other hosts for an empty or specially named one, and can reject
 * port 0. isValidSpec reuses the same parsing and turns IllegalArgumentException into false. The
 * static mode and string table are shared by every instance.
 */
package com.tellenix.glservice.types;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class Port {
    /**
     * Static, so one value is shared by every Port; getPortFlag derives its result from it.
     */
    private static int mode = 0;
    private static final String[] messages;

    /**
     * Used only by the Port(int) constructor, which does no host check on it.
     */
    private static final String defaultHost;
    private final Endpoint endpoint;

    /**
     * Stays null when its table entry is null; parseEndpoint then rejects every spec.
     */
    private static final Pattern hostPattern;

    static {
        String[] decoded = new String[10];
        int count = 0;
        setMode( 0 );
        // The string table is stored as two packed parts of length-prefixed, XOR-masked chunks.
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '*';
        int key = 45;
        boolean lastPart = false;
        int pos = -1;
        while( !packed.isEmpty() ) {
            pos++;
            // Each chunk starts one character past the length character that comes before it,
            // which is why pos is incremented first.
            char[] chars = packed.substring( pos, pos + chunkLength ).toCharArray();
            for( int j = 0; j < chars.length; j++ ) {
                int mask;
                switch( j % 7 ) {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                // Each character is XORed with the key combined with a mask that repeats every 7
                // positions.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String( chars ).intern();
            pos += chunkLength;
            if( pos < packedLength ) {
                chunkLength = packed.charAt( pos );
                continue;
            }
            if( lastPart ) {
                break;
            }
            // Switches to the second part with its own first-chunk length and key; lastPart makes
            // the loop stop after that part.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\t';
            key = 90;
            pos = -1;
            lastPart = true;
        }
        messages = decoded;
        defaultHost = messages[2];
        hostPattern = messages[6] == null ? null : Pattern.compile( messages[6] );
    }

    /**
     * Does not check the range of the number, so negative or zero ports are accepted.
     */
    public Port( int port ) {
        this.endpoint = new Endpoint( port, defaultHost );
    }

    /**
     * Same as passing true for permitPort0.
     */
    public Port( @Nonnull String spec ) {
        this.endpoint = parseEndpoint( spec, true );
    }

    public Port( @Nonnull String spec, boolean permitPort0 ) {
        this.endpoint = parseEndpoint( spec, permitPort0 );
    }

    private static Endpoint parseEndpoint( String spec, boolean permitPort0 ) {
        final int count = CallCounter.getSecondaryCount();
        Matcher m = hostPattern == null ? null : hostPattern.matcher( spec );
        // A null pattern or a spec that does not fully match fails here with the spec appended to
        // the message.
        if( m == null || !m.matches() ) {
            throw new IllegalArgumentException( messages[3] + spec );
        }
        String hostname = m.group( 1 );
        // An absent or empty host falls back to a table value without any IP check.
        if( null == hostname || hostname.isEmpty() ) {
            hostname = messages[5];
        } else {
            // This name is matched ignoring case; any other host must be an IP literal, since
            // isInetAddress does no DNS lookup.
            if( messages[7].equalsIgnoreCase( hostname ) ) {
                hostname = messages[8];
                // the substituted host is only checked while the count is set
                if( count != 0 && !InetAddresses.isInetAddress( hostname ) ) {
                    throw new IllegalArgumentException( messages[0] + hostname );
                }
            } else if ( !InetAddresses.isInetAddress( hostname) ) {
                throw new IllegalArgumentException( messages[0] + hostname );
            }
        }
        // A missing or too-long group throws NumberFormatException, a subclass of
        // IllegalArgumentException, so isValidSpec returns false.
        int port = Integer.valueOf( m.group( 2 ) );
        // Only port 0 is checked; values above 65535 are not rejected.
        if( !permitPort0 && port == 0 ) {
            throw new IllegalArgumentException( messages[9] );
        }
        return new Endpoint( port, hostname );
    }

    public static boolean isValidSpec( String spec, boolean permitPort0 ) {
        try {
            parseEndpoint( spec, permitPort0 );
            return true;
        } catch( IllegalArgumentException ex ) {
            return false;
        }
    }

    public String getHost() {
        return endpoint.host;
    }
    
    public InetAddress getAddress() {
        // forString throws IllegalArgumentException when the host is not an IP literal.
        return endpoint.host == null ? null : InetAddresses.forString(endpoint.host);
    }

    public int getNumber() {
        return endpoint.port;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( messages[4] )
            .append( endpoint.port )
            .append( messages[1] )
            .append( endpoint.host )
            .append( "" ); //$NON-NLS-1$
        return sb.toString();
    }
    
    public static void setMode( int newMode ) {
    	mode = newMode;
    }
    
    public static int getMode() {
    	return mode;
    }
    
    public static int getPortFlag() {
    	// Returns 9 while mode is 0, its starting value, and 0 for any other mode.
    	return getMode() == 0 ? 9 : 0;
    }
}
