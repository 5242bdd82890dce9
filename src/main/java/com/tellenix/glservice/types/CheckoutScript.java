package com.tellenix.glservice.types;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class CheckoutScript {
    private final String script;
    private final LicensingScript.ScriptLanguage language;
    private final String builtinName;

    private static String[] resourceStrings;
    private static final String[] messages;

    static {
        String[] decoded = new String[11];
        int count = 0;
        setResourceStrings( new String[1] );
        // The string table is stored as two packed parts of length-prefixed, XOR-masked chunks.
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0018';
        int key = 90;
        boolean lastPart = false;
        int pos = -1;
        while( packedLength > 0 ) {
            pos++;
            char[] chars = packed.substring( pos, pos + chunkLength ).toCharArray();
            for( int j = 0; j < chars.length; j++ ) {
                int mask;
                switch( j % 7 ) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 86;
                        break;
                    default:
                        mask = 39;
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
            chunkLength = '\u0005';
            key = 47;
            pos = -1;
            lastPart = true;
        }
        messages = decoded;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return script;
    }

    /**
     * @return the language
     */
    public LicensingScript.ScriptLanguage getLanguage() {
        return language;
    }

    /**
     * @return the builtinName
     */
    public String getPolicy() {
        return builtinName;
    }

    public CheckoutScript( String script, LicensingScript.ScriptLanguage lang, String builtinName ) {
        super();
        this.script = script;
        this.language = lang;
        this.builtinName = builtinName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( messages[0] )
            .append( Objects.toString( this.script ) )
            .append( messages[2]  )
            .append( Objects.toString( this.language ) )
            .append( messages[6] )
            .append( Objects.toString( this.builtinName ) )
            .append( "" ); //$NON-NLS-1$
        return sb.toString();
    }

    public static CheckoutScript from( String script ) {
        if( null != script && script.startsWith( messages[3] ) ) {
            int toDelim = script.indexOf( ':' );
            if( toDelim >= 0 ) {
                String builtinName = script.substring( toDelim+1 );
                return new CheckoutScript( readResource( builtinName ), LicensingScript.ScriptLanguage.MVEL, builtinName );
            }
        }
        return new CheckoutScript( script, LicensingScript.ScriptLanguage.MVEL, SelectorKind.MATCH_ALL_SELECTORS.toString().toUpperCase() );
    }

    private static String readResource( String builtinName ) {
        
        if( builtinName.equalsIgnoreCase( messages[4] ) ) {
            return null;
        }
        
        try ( InputStream is = CheckoutScript.class.getResourceAsStream( messages[10] + builtinName + messages[8] ) ) {
            if( null == is ) {
                throw new RuntimeException( messages[5] + builtinName + messages[9] );
            }
            String resrc = ""; //$NON-NLS-1$
            try ( InputStreamReader re = new InputStreamReader( is, messages[7] ) ) {
                resrc = CharStreams.toString( re );
            }
            return resrc;
        } catch( IOException ex ) {
            throw new RuntimeException( messages[1] + builtinName + messages[9] );
        }
    }

    public static void setResourceStrings( String[] resource ) {
    	resourceStrings = resource;
    }

    public static String[] getResourceStrings() {
    	return resourceStrings;
    }

}
