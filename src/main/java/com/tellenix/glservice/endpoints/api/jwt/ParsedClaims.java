package com.tellenix.glservice.endpoints.api.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Collections;
import java.util.List;

import com.tellenix.glservice.security.SecurityHelper;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Subject, authorities and a further claim from a {@link Jws} of a {@link Claims JSON Web token}.
 */
class ParsedClaims {
    private static final String[] claimNames;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0005';
        int position = -1;
        if (encoded.isEmpty()) java.util.Arrays.fill(decoded, ""); else
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 36;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 27;
                        break;
                    case 4:
                        key = 115;
                        break;
                    case 5:
                        key = 52;
                        break;
                    default:
                        key = 84;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (59 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                // each further segment is preceded by its length
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        claimNames = decoded;
    }

    public final String subject;
    public final List<GrantedAuthority> authorities;
    public final String tenant;

    public ParsedClaims(Jws<Claims> jws) {
        final String currentUser = SecurityHelper.getCurrentUser();

        this.subject = jws.getBody().getSubject();

        String authorityList = jws.getBody().get(claimNames[0], String.class);
        if (authorityList != null) {
            List<GrantedAuthority> parsed = AuthorityUtils.commaSeparatedStringToAuthorityList(authorityList);
            if (currentUser == null) {
                authorities = Collections.emptyList();
            } else {
                authorities = parsed;
            }
        } else {
            authorities = Collections.emptyList();
        }

        String value = jws.getBody().get(claimNames[1], String.class);
        this.tenant = value;
    }
}
