/*
 * Base for endpoints that act on a server instance. Spring injects the capability dispatcher,
 * server configuration and request bean through setters. checkInstanceAvailable rejects an
 * instance that cannot take work by throwing ServiceBusyException with a message from MESSAGES and
 * the instance id. The static initializer builds MESSAGES once when the class loads, so the table
 * is filled before any check runs.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.PreviewRequest;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.licensing.CapabilityRequestDispatcher;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;

import org.springframework.beans.factory.annotation.Autowired;

public class ServerInstanceEndpoint extends ApiBase {
    
    protected CapabilityRequestDispatcher capabilityDispatcher;
    protected ServerConfiguration serviceConfig;
    protected GlsRequest requestBean;

    @Autowired
    public void setCapabilityRequestDispatcher(CapabilityRequestDispatcher capabilityRequestDispatcher) {
        this.capabilityDispatcher = capabilityRequestDispatcher;
    }

    @Autowired
    public void setServiceConfig(ServerConfiguration serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    @Autowired
    public void setRequestBean(GlsRequest requestBean) {
        this.requestBean = requestBean;
    }
    
    /**
     * Checks that the server instance is in the correct state
     * @param serverInstance Server instance to check
     * @param previewReq Preview request of the call
     * @throws FlxException In case the server instance is suspended, pending deletion or not ready
     */
    protected void checkInstanceAvailable(GlsServerInstance serverInstance, PreviewRequest previewReq) throws FlxException {
        // The checks run in a fixed order and stop at the first failed condition. An instance that
        // is both suspended and pending deletion is therefore reported as suspended. The method
        // returns normally only when all three checks pass.
        if (serverInstance.isSuspended()) {
            // Index 1 is the suspended message. The indexes must stay in step with the order in
            // which chunks are laid out in the packed string.
            throw new ServiceBusyException(MESSAGES[1], new Object[] {serverInstance.getServerInstanceId()});
        }
        if (serverInstance.getPendingDeletion()) {
            throw new ServiceBusyException(MESSAGES[0], new Object[] {serverInstance.getServerInstanceId()});
        }
        if (!serverInstance.isReady()) {
            throw new ServiceBusyException(MESSAGES[2], new Object[] {serverInstance.getServerInstanceId()});
        }
    }
    
    /**
     * Three entries as checkInstanceAvailable uses them: index 0 for pending deletion, 1 for
     * suspended, 2 for not ready.
     */
    private static final String[] MESSAGES;
    
    // Decodes the packed message table: each chunk is prefixed by its length
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first chunk. Each later length is read from the prefix character in front
        // of its chunk.
        char chunkLength = '\u001c';
        // Starting at -1 means the increment below lands the first chunk at index 0. On later
        // passes it steps over the length prefix.
        int pos = -1;
        // With nothing packed, every slot is still filled, so checkInstanceAvailable always gets a
        // non-null String rather than null.
        if (packed.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                int key;
                // The key cycles through seven values by position within the chunk and is combined
                // with a fixed value before the XOR. Applying the same XOR twice restores the
                // input.
                switch (n % 7) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 4;
                        break;
                    case 4:
                        key = 118;
                        break;
                    case 5:
                        key = 124;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (22 ^ key));
            }
            // The packed data must hold at most three chunks; a fourth write would throw
            // ArrayIndexOutOfBoundsException and fail class initialization.
            decoded[count++] = new String(chars).intern();
            // Moves pos onto the next length prefix. If that position is at or past the end, every
            // chunk has been decoded and the loop stops.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        MESSAGES = decoded;
    }
}
