/*
 * Implements AnchorStore on top of ASC. The buffer form of readAnchor resets the caller's stream
 * and fetches status and bytes via AnchorCallback. It copies the bytes only on SUCCESS; any
 * exception is logged and the status reached so far, FATAL by default, is returned. Writes go
 * through the per-instance tracker under its monitor, and wasAnchorUpdated consumes the tracker's
 * success flag under the same lock. The no-argument readAnchor reads trusted anchor number 1 and
 * wraps its bytes in a SequenceNumber.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.asc.ASC;
import com.tellenix.glservice.exceptions.AnchorException;
import com.tellenix.glservice.types.AnchorType;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anchor store that reads and writes anchors through ASC.
 */
public class LocallyDeployedAnchorImplementation implements AnchorStore {

	private static final Logger log;
	/**
	 * Each store has its own tracker, which also serves as the lock object for writes and flag
	 * reads.
	 */
	private final LocallyDeployedAnchorImplementation$AnchorUpdateTracker tracker = new LocallyDeployedAnchorImplementation$AnchorUpdateTracker();
	
    private static boolean enabled;
    private static final String[] messages;

    // Decodes the embedded message strings.
    static {
        String[] decoded = new String[2];
        int count = 0;
        // The enabled flag starts true; none of the anchor methods here consult it.
        setEnabled(true);
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0012';
        int index = -1;
        // The text is split into chunks, each followed by a character holding the next chunk's
        // length. For example, the first chunk of 18 covers positions 0 to 17, position 18 gives
        // the next length, and that chunk starts at 19.
        while (encodedLength > 0) {
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 111;
                        break;
                    case 3:
                        key = 61;
                        break;
                    case 4:
                        key = 125;
                        break;
                    case 5:
                        key = 96;
                        break;
                    default:
                        key = 62;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (65 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        messages = decoded;
        // The logger is assigned at the end of static initialization; the tracker reaches it
        // through getLog.
        log = LoggerFactory.getLogger(LocallyDeployedAnchorImplementation.class);
    }
    
    public static void setEnabled(boolean enabled) {
        LocallyDeployedAnchorImplementation.enabled = enabled;        
    }
    
    public static boolean isEnabled() {
        return LocallyDeployedAnchorImplementation.enabled;        
    }
    
    public static boolean isDisabled() {
        return !isEnabled();             
    }

    static Logger getLog() {
        return log;
    }
	
	@Override
	public AnchorResult readAnchor(int type, int number, ByteArrayOutputStream out) {
		// A null stream fails before any ASC call is made.
		if (out == null) {
			throw new NullPointerException();
		}
		// Resetting first means any result other than SUCCESS leaves the stream empty rather than
		// holding earlier contents.
		out.reset();

		AnchorResult result = AnchorResult.FATAL;
		try {
			AnchorCallback callback = new AnchorCallback();
			new ASC().readAnchor(callback, type, number);

			result = callback.getStatus();

			if (AnchorResult.SUCCESS == result) {
				byte[] buffer = callback.getAnchorInfo();

				try {
					// SUCCESS with no anchor info leaves the stream empty.
					if (buffer != null) {
						out.write(buffer, 0, buffer.length);
					}
				} catch (Exception e) {
					throw passThrough(e);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged rather than thrown, and result keeps whatever value it held
			// when the exception occurred.
			log.error(messages[0], e);
		}
		return result;
	}

	@Override
	public AnchorResult writeAnchor(int type, int number, byte[] anchor) {
		// Locking the tracker serializes the write and its flag update with wasAnchorUpdated.
		synchronized (this.tracker) {
			return this.tracker.updateAnchor(type, number, anchor);
		}
	}
	
    /**
     * Returns true once after one or more successful writes, then false until the next successful
     * write.
     */
    public boolean wasAnchorUpdated() {
        synchronized (this.tracker) {
            return this.tracker.consumeAnchorUpdated();
        }
    }

    @Override
    public SequenceNumber readAnchor() throws AnchorException {
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		try {
    			AnchorResult result = readAnchor(AnchorType.FLXAT_TRUSTED_ANCHOR.getValue(), 1, baos);
    			// Only FATAL becomes an AnchorException. Any other non-SUCCESS status falls
    			// through and yields a SequenceNumber over an empty array, because the stream is
    			// filled only on SUCCESS.
    			if (AnchorResult.FATAL == result) {
					throw new AnchorException(messages[1], new Object[0]);
				}

    		} catch (AnchorException e) {
    			throw passThrough(e);
    		}
    		return new SequenceNumber(baos.toByteArray());
    	} catch (Throwable t) {
    		// Rethrows the caught Throwable unchanged via the unchecked-cast helper.
    		throw rethrow(t);
    	}
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
