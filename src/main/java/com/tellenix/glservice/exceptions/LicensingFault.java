/*
 * FlxException that Spring Web Services reports as a SOAP Server fault. When a cause exists,
 * getMessage appends a separator and the cause's toString to the base message, and
 * getLocalizedMessage returns the same text. The static initializer builds the final messageSuffix
 * once, before any instance exists, and also fills the shared logger array.
 */
package com.tellenix.glservice.exceptions;

import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import org.springframework.ws.soap.server.endpoint.annotation.FaultCode;
import org.springframework.ws.soap.server.endpoint.annotation.SoapFault;

/**
 * Licensing exception reported as a SOAP server fault
 */
@SoapFault(faultCode = FaultCode.SERVER)
public class LicensingFault extends FlxException
{

    public static final long serialVersionUID = -500921259L;

    /**
     * Shared by all instances; the static initializer gives it three empty slots because it is
     * still null at class load.
     */
    private static FormatLogger[] loggers;

    private static final String messageSuffix;

    public LicensingFault(String messageKey)
    {
        super(messageKey);
    }

    public LicensingFault(String messageKey, Object... arguments)
    {
        super(messageKey, arguments);
    }

    public LicensingFault(Throwable cause, String messageKey)
    {
        super(cause, messageKey);
    }

    public LicensingFault(Throwable cause, String messageKey, Object... arguments)
    {
        super(cause, messageKey, arguments);
    }

    @Override
    public String getMessage()
    {
        Throwable cause = this.getCause();
        if (cause != null) {
            // For example, a cause of new IllegalStateException("x") appends the separator and
            // then "java.lang.IllegalStateException: x".
            return super.getMessage() + messageSuffix + cause.toString();
        } else {
            return super.getMessage();
        }

    }

    /**
     * Returns the same text as getMessage().
     * @return getMessage()
     */
    @Override
    public String getLocalizedMessage()
    {
        return getMessage();
    }

    static {
        if (getLoggers() == null) setLoggers(new FormatLogger[3]);
        // Decode the separator string: each char is XORed with the key and a position-dependent mask
        char[] xores = "".toCharArray();
        int xorkey = 6, xpos = 0;
        // The do-while body runs at least once, so this check keeps it from indexing an empty
        // array.
        if (xores.length > 0)
        do {
            int mask;
            // Masks repeat every seven characters; index 8, for example, uses case 1.
            switch (xpos % 7) {
                case 0: mask = 91; break;
                case 1: mask = 93; break;
                case 2: mask = 88; break;
                case 3: mask = 51; break;
                case 4: mask = 107; break;
                case 5: mask = 35; break;
                default: mask = 79;
            }
            xores[xpos] = (char) (xores[xpos] ^ (xorkey ^ mask));
            xpos++;
        } while (xpos < xores.length);
        messageSuffix = new String(xores).intern();
    }
    
    public static void setLoggers(FormatLogger[] loggers) {
        LicensingFault.loggers = loggers;
    }

    public static FormatLogger[] getLoggers() {
        return loggers;
    }
    
}
