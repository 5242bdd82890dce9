/*
 * Loads Spring Security user details for a name within one server instance, taken from the details
 * of the Authentication already in the security context. The user is looked up through the
 * injected DbService. A missing user, or details of any other type, ends in
 * UsernameNotFoundException. Expiry is judged against the database's current timestamp, and the
 * user's roles become simple granted authorities.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.ServerAuthDetails;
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
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class MultitenantUserDetailsServiceImpl implements MultitenantUserDetailsService {
	@Autowired
	private DbService dbService;

	/**
	 * Message fragments set once by the static block; loadUserByUsername uses entries 0 to 2
	 * around the username.
	 */
	private static final String[] strings;

	// Decodes the packed string table: each part is XOR-masked with a position-dependent key.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0010';
		int pos = -1;
		while (true) {
			pos++;
			if (pos + partLength > packedLength) break;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 15;
						break;
					case 1:
						mask = 106;
						break;
					case 2:
						mask = 118;
						break;
					case 3:
						mask = 107;
						break;
					case 4:
						mask = 27;
						break;
					case 5:
						mask = 10;
						break;
					default:
						mask = 75;
						break;
				}
				chars[j] = (char) (chars[j] ^ (2 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) >= packedLength) {
				break;
			}
			// Every part after the first is preceded by one char holding its length, so pos moves
			// past each part before the next length is read.
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}
	   
	/**
	 * Keeps the roles' iteration order and any duplicate role names; an empty set gives an empty
	 * list.
	 */
	private List<String>  toRoleNames(Set<GlsUserRole> authorityGroups) {
		List<String> auths = new ArrayList<String>();
		for (GlsUserRole ag : authorityGroups)  {
			auths.add(ag.getRole());
		}
		return auths;

	}
	private static List<GrantedAuthority> toAuthorities(List<String> roleNames) {
		List<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
		for (String name : roleNames) {
			auths.add(new SimpleGrantedAuthority(name));
		}		
		return auths;
	}
	
	
	private Collection<? extends GrantedAuthority> getAuthorities(Set<GlsUserRole> authorities) {
		//Assume role base
		return toAuthorities(toRoleNames(authorities));
	}
	
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		UserDetails result;
		// Requires an Authentication in the current security context, because its details choose
		// the server instance for the lookup.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		Object detail = auth.getDetails();
		if (detail instanceof ServerAuthDetails) {
			ServerAuthDetails authDetails = (ServerAuthDetails)detail;
			GlsServerInstance instance = authDetails.getServerInstance();
			// The same username can belong to different server instances, so the lookup is scoped
			// to the one from the authentication details.
			GlsUser user = dbService.findUserByName(instance, username);
			if (user == null) {
				String message = strings[2] + username + strings[0];
				throw new UsernameNotFoundException(message);
			}
			Timestamp now = dbService.getCurrentTimestamp();
			// The account counts as unexpired only when the expiry is strictly after the database
			// time; an expiry equal to that time already counts as expired.
			boolean userAccountNonExpired = user.getUserExpiry().after(now.toDate()); 
			boolean credentialsNonExpired = true;
			// The enabled flag drives both enabled and non-locked, so a disabled user is reported
			// as both disabled and locked.
			boolean accountNonLocked = user.isEnabled();
			result = new User(user.getUser(), user.getPassword(), user.isEnabled(), userAccountNonExpired, credentialsNonExpired, accountNonLocked, getAuthorities(user.getRoles()));
		} else {
			// Details of any type other than ServerAuthDetails give no server instance, so the
			// user is reported as not found.
			throw new UsernameNotFoundException(strings[1] + username);
		}
		return result;
	}

}
