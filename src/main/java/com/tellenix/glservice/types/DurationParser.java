package com.tellenix.glservice.types;

import com.tellenix.glservice.logging.FormatLogger;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationParser {
    private static boolean strictMode;
    private static final String[] messages;

    private static final Pattern durationPattern;
    private static final Set<String> valueSet;

    static {
        String[] decoded = new String[5];
        int count = 0;
        setStrictMode( false );
        // The string table is stored as two packed parts of length-prefixed, XOR-masked chunks.
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '!';
        int key = 70;
        boolean lastPart = false;
        int pos = -1;
        while( packedLength > 0 ) {
            pos++;
            char[] chars = packed.substring( pos, pos + chunkLength ).toCharArray();
            for( int j = 0; j < chars.length; j++ ) {
                int mask;
                switch( j % 7 ) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 20;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 112;
                        break;
                    default:
                        mask = 37;
                        break;
                }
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
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001b';
            key = 88;
            pos = -1;
            lastPart = true;
        }
        messages = decoded;

        durationPattern = messages[2] == null ? null : Pattern.compile( messages[2] );

        valueSet = new HashSet<>(Arrays.asList("", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "")); //$NON-NLS-1$
    }

    public static boolean isValid( String spec ) {
        try {
            DurationParser.parseSeconds( spec );
            return true;
        } catch( IllegalArgumentException ex ) {
            return false;
        }
    }

    /**
     * Parses a duration specification to produce a {@link Duration} of whole seconds.
     * @param arg the {@code String} value that is to be parsed.
     * @return a {@link Duration} value representing the value of {@code arg}
     * @throws IllegalArgumentException if {@code arg} cannot be parsed
     */
    public static Duration parseDuration( final String arg ) {
        return Duration.ofSeconds( parseSeconds( arg ) );
    }

    /**
     * Parses a duration specification, a number followed by an optional unit, to
     * produce the number of seconds it represents.
     * @param arg the {@code String} value that is to be parsed.
     * @return an integer value representing the value of {@code arg}
     * @throws IllegalArgumentException if {@code arg} cannot be parsed or the
     *         result does not fit in an {@code int}
     */
    public static int parseSeconds( final String arg ) {
        int count = CallCounter.getCount();
        Matcher m = durationPattern == null ? null : durationPattern.matcher( arg );
        if( m != null && m.matches() ) {
            long numval;
            String val = m.group(1);
            try {
                numval = Long.parseLong( val );
            } catch (NumberFormatException ex ) {
                throw new IllegalArgumentException( MessageFormat.format( messages[0], arg ) );
            }
            String unitStr = m.group(2);
            if( unitStr == null ) {
                unitStr = ""; //$NON-NLS-1$
            }
            units: {
                if( unitStr.equals( "" ) ) {           //$NON-NLS-1$
                    // weeks: 7 days of 24 hours
                    numval = numval * 60L * 60L * 24L * 7L;
                    if( count != 0 ) {
                        break units;
                    }
                }
                if( unitStr.equals( "" ) ) {           //$NON-NLS-1$
                    // days: 24 hours
                    numval = numval * 60L * 60L * 24L;
                    if( count != 0 ) {
                        break units;
                    }
                }
                if( unitStr.equals( "" ) ) {           //$NON-NLS-1$
                    // hours: 60 minutes
                    numval = numval * 60L * 60L;
                    if( count != 0 ) {
                        break units;
                    }
                }
                if( unitStr.equals( "" ) ) {           //$NON-NLS-1$
                    // minutes: 60 seconds
                    numval *= 60L;
                    if( count != 0 ) {
                        break units;
                    }
                }
                if( !unitStr.equals( "" ) ) {          //$NON-NLS-1$
                    // the unit is not one we recognise
                    throw new IllegalArgumentException( MessageFormat.format( messages[3], unitStr ) );
                }
            }
            if( count != 0 ) {
                if( numval > Integer.MAX_VALUE ) {
                    throw new IllegalArgumentException( MessageFormat.format( messages[1], arg ) );
                }
                final int result = (int) numval;
                if( FormatLogger.areAnyEnabled() != null ) {
                    count++;
                    CallCounter.setCount( count );
                }
                return result;
            }
        }
        throw new IllegalArgumentException( messages[4] == null ? arg : MessageFormat.format( messages[4], arg ) );
    }

    public static void setStrictMode( boolean status ) {
        strictMode = status;
    }

    public static boolean getStrictMode() {
        return strictMode;
    }

    public static boolean isLenient() {
        return !getStrictMode();
    }

}
