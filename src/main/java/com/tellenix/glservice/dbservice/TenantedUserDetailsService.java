/*
 * Loads a Spring Security user for one tenant server instance. The instance is read from the
 * details of the authentication already placed in the security context, so that authentication
 * must be set before the lookup runs. The user is then fetched through DbService, its expiry is
 * checked against the database clock, and its role names become granted authorities. The exception
 * messages come from a static table built when the class loads.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.ServerInstanceAuthenticationDetails;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.MultitenantUserDetailsService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * UserDetailsService implementation
 *
 */
@Service("userDetailsService")
public class TenantedUserDetailsService implements MultitenantUserDetailsService {

    /**
     * Used both to find the user and to read the database's current time.
     */
    @Autowired
    private DbService dbService;
    
    /**
     * Holds three strings filled once by the static block. Index 0 is used when there is no server
     * instance, and indexes 2 and 1 wrap the username when the user is missing.
     */
    private static final String[] messages;

    // Decodes the message table, stored as length-prefixed chunks.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk. Each later chunk's length is read from the character just
        // before it.
        char chunkLength = '\u0011';
        int pos = -1;
        while (true) {
            pos++;
            // pos starts at -1, so the first chunk starts at 0. After each chunk, pos points at
            // the next length character, and this increment skips over it.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key repeats with the character's index in its chunk modulo 7, so index 7
                // reuses the key of index 0.
                switch (j % 7) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 77;
                        break;
                    case 3:
                        key = 76;
                        break;
                    case 4:
                        key = 9;
                        break;
                    case 5:
                        key = 102;
                        break;
                    default:
                        key = 53;
                        break;
                }
                // Each character is XORed with 85 XOR its key. XOR is its own inverse, so applying
                // the same mask again restores the stored character.
                chars[j] = (char) (chars[j] ^ (85 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // Moves pos to the next length character. The loop stops once pos reaches the end of
            // the data.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        messages = decoded;
    }

    /**
     * Names keep the set's iteration order. Two roles with the same name give two entries.
     */
    private List<String> toRoleNames(Set<GlsUserRole> roles) {
        List<String> ret = new ArrayList<String>();
        for (GlsUserRole r : roles) {
            ret.add(r.getRole());
        }
        return ret;
    }

    /**
     * Each name becomes an authority exactly as stored, with no prefix added.
     */
    private static List<GrantedAuthority> toAuthorities(List<String> values) {
        List<GrantedAuthority> ret = new ArrayList<GrantedAuthority>();
        for (String r : values) {
            ret.add(new SimpleGrantedAuthority(r));
        }
        return ret;
    }

    private Collection<? extends GrantedAuthority> getAuthorities(Set<GlsUserRole> roles) {
        List<String> roleNames = toRoleNames(roles);
        return toAuthorities(roleNames);
    }

    /**
     * Get the User from client DB
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
    	
    	final Object details = SecurityContextHolder.getContext().getAuthentication().getDetails();
        // Authentications whose details are any other type cannot be tied to a tenant, so they are
        // rejected like an unknown user.
        if (!(details instanceof ServerInstanceAuthenticationDetails)) {
            throw new UsernameNotFoundException(messages[0] + username);
        }
        final GlsServerInstance serverInstance = ((ServerInstanceAuthenticationDetails)details).getServerInstance();
        // The lookup is scoped to the server instance, so the same username can resolve to a
        // different user in another instance.
        GlsUser user = dbService.findUser(serverInstance, username);
    	
        if (user == null) {
            throw new UsernameNotFoundException(messages[2] + username + messages[1]);
        }
        
        // The expiry is compared with the database's time, not the JVM's. An expiry exactly equal
        // to that time fails after() and counts as expired.
        Timestamp dbTimestamp = dbService.getCurrentTimestamp();
        boolean accountNonExpired = user.getUserExpiry().after(dbTimestamp.toDate());
        boolean accountEnabled = user.isEnabled();
        // Credentials are always reported as non-expired. isEnabled fills both the enabled and the
        // account-non-locked arguments.
        return new User(user.getUser(), user.getPassword(), user.isEnabled(), 
        		accountNonExpired, true, accountEnabled, getAuthorities(user.getRoles()));
    }
}
