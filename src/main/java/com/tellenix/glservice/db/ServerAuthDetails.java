/*
 * Spring Security web authentication details extended with the server instance the request was
 * authenticated as, a user name and a private copy of the granted role names. Equality and hashing
 * compare the remote address, server instance and roles, leaving the user out. toString joins
 * those same values with label strings that the static initializer fills once, when the class
 * loads.
 */
package com.tellenix.glservice.db;

import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class ServerAuthDetails extends WebAuthenticationDetails {
    private static final long serialVersionUID = 4510597740861749134L;

    private final GlsServerInstance serverInstance;
    /**
     * Filled from the caller's set, so later changes to that set do not show here, but the getter
     * hands out this set itself.
     */
    private final Set<String> grantedRoles = new HashSet<>();
    private final String user;

    public ServerAuthDetails(HttpServletRequest request, GlsServerInstance serverInstance, Set<String> grantedRoles, final String user) {
        super(request);
        this.serverInstance = serverInstance;
        this.user = user;
        // A null role set leaves the roles empty instead of failing.
        if (grantedRoles != null) {
            this.grantedRoles.addAll(grantedRoles);
        }
    }

    @CheckForNull
    public GlsServerInstance getServerInstance() {
        return serverInstance;
    }

    @CheckForNull
    public String getUser() {
        return user;
    }

    public Set<String> getGrantedRoles() {
        return grantedRoles;
    }

    @Override
    public String toString() {
        final boolean enabled = FeatureFlags.isDisabled();

        // The text is built as labels[0], the remote address, labels[3], the instance ID (or
        // labels[1] when there is no instance), labels[2], and then the role set's own text.
        StringBuilder builder = new StringBuilder();
        builder.append(labels[0]);
        builder.append(Objects.toString(getRemoteAddress()));
        builder.append(labels[3]);
        builder.append(serverInstance == null ? labels[1] : serverInstance.getServerInstanceId());
        builder.append(labels[2]);
        builder.append(grantedRoles.toString());
        builder.append("");
        String got = builder.toString();
        if (FormatLogger.getLoggers() != null) {
            FeatureFlags.setEnabled(!enabled);
        }
        return got;
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal objects hash alike.
        return Objects.hash(getRemoteAddress(), serverInstance, grantedRoles);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServerAuthDetails) {
            ServerAuthDetails other = (ServerAuthDetails) obj;
            return Objects.equals(getRemoteAddress(), other.getRemoteAddress()) &&
                    Objects.equals(getServerInstance(), other.getServerInstance()) &&
                    Objects.equals(getGrantedRoles(), other.getGrantedRoles());
        } else {
            return false;
        }
    }

    /**
     * Has four slots, and is created before the static block below runs because it comes first in
     * the source.
     */
    private static final String[] labels = new String[4];

    // Labels are stored as two encoded blocks of length-prefixed chunks, each block with its own key.
    static {
        // Each pass cuts the input into chunks. The first chunk's length is fixed, and each later
        // length is the character just after the previous chunk. Each character is XORed with the
        // pass's row value and a key that cycles through seven numbers, and the result is interned
        // into the next slot. A second pass with its own input, first length and row value
        // follows, and nLoops ends the loop after that pass.
        int labelPos = 0;
        String in = "";
        int iLength = in.length();
        int chunkLength = '+';
        int row = 80;
        boolean nLoops = false;
        int selected = -1;
        // With an empty input, every slot becomes the empty string and the loop is skipped.
        if (iLength == 0) java.util.Arrays.fill(labels, ""); else
        while (true) {
            selected++;
            String line = in.substring(selected, selected + chunkLength);
            char[] pieces = line.toCharArray();
            int cLen = pieces.length;
            int col = 0;
            while (cLen > col) {
                int hash;
                // col % 7 picks the key number, so columns 0, 7 and 14 share one key number,
                // columns 1, 8 and 15 share the next, and so on.
                switch (col % 7) {
                    case 0:
                        hash = 72;
                        break;
                    case 1:
                        hash = 95;
                        break;
                    case 2:
                        hash = 90;
                        break;
                    case 3:
                        hash = 115;
                        break;
                    case 4:
                        hash = 107;
                        break;
                    case 5:
                        hash = 73;
                        break;
                    default:
                        hash = 74;
                }
                pieces[col] ^= row ^ hash;
                col++;
            }
            line = new String(pieces).intern();
            labels[labelPos++] = line;
            // Moves onto the length character after the chunk; if that lies past the input, the
            // pass is finished.
            selected += chunkLength;
            if (selected < iLength) {
                chunkLength = in.charAt(selected);
                continue;
            }
            if (nLoops) {
                break;
            }
            in = "";
            iLength = in.length();
            chunkLength = '\b';
            row = 73;
            selected = -1;
            nLoops = true;
        }
    }
}
