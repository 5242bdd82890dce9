/*
 * Base for user-management endpoints. It validates create and update requests against name, role
 * and password rules, hashes passwords with BCrypt, and merges updates through dbService. Role
 * names, filter keys and error texts come from a static string table built by XOR-decoding chunks
 * when the class loads. Spring injects the authentication manager, configuration and user builder
 * through the setters. updateUser runs validateUser before merging, and validateUser hashes the
 * new password in place, so a user object must pass through validation only once.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.endpoints.api.base.ApiBase;
import com.tellenix.glservice.endpoints.api.misc.PasswordPolicy;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsUserRole;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.UserRole;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class EndpointBase extends ApiBase
{
    /**
     * Must stay declared before the fields below, because static initialisers run in textual order
     * and those fields index into this table.
     */
    private static final String[] messageTable = decodeMessageTable();
    /**
     * Roles that a caller holding the role checked in validateUser may assign. Every other caller
     * is limited to the operator set below.
     */
    private static final Set<String> producerAllowedRoles = Stream.of(messageTable[16], messageTable[26], messageTable[24], messageTable[9], messageTable[27], messageTable[18], messageTable[6],
        messageTable[20]).collect(Collectors.toSet());
    private static final Set<String> operatorAllowedRoles = Stream.of(messageTable[15], messageTable[22], messageTable[5], messageTable[25]).collect(Collectors.toSet());
    private static final PasswordPolicy passwordValidator = new PasswordPolicy();

    protected static final FormatLogger logger = FormatLogger.getLogger(RestApiBuiltinUser.class);
    protected static final String userRoleLabel = messageTable[7];
    protected static final String resourceName = messageTable[13];
    protected QueryParamFilter userFilter = QueryParamFilter.createPaginated().addKeys(messageTable[28]);
    protected QueryParamFilter userSearch = QueryParamFilter.createPaginated().addKeys(messageTable[11]);
    protected AuthenticationManager authenticationManager;
    protected ServerConfiguration configuration;
    protected GlsUserBuilderBean userBuilder;

    // Decodes the message table from its two encoded blobs
    private static String[] decodeMessageTable()
    {
        // Thirty slots. Any index that neither blob fills stays null.
        final String[] table = new String[30];
        // The second blob starts writing at the count returned for the first, so its entries
        // follow directly after the first blob's entries.
        final int count = decodeBlob(table, 0, "", 13, 121);
        decodeBlob(table, count, "", 4, 79);
        return table;
    }

    // The first chunk's length is given; every later chunk is preceded by a char holding its length
    private static int decodeBlob(final String[] table, int count, final String blob, final int firstLength, final int key)
    {
        // Blob layout is the first chunk of firstLength chars, then repeated pairs of a length
        // char and a chunk. For example, with firstLength 2 and a five-char blob "ab", char 2,
        // "cd": chunk "ab" ends at position 2, charAt(2) sets length 2, chunk "cd" ends at 5, and
        // the method returns count + 2.
        int length = firstLength;
        int position = 0;
        if (blob.isEmpty()) return count;
        while(true)
        {
            table[count++] = decodeChunk(blob.substring(position, position + length), key);
            position += length;
            if(position >= blob.length())
                return count;
            length = blob.charAt(position);
            position++;
        }
    }

    private static String decodeChunk(final String chunk, final int key)
    {
        final char[] chars = chunk.toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            final int mask;
            // The mask cycles every seven chars, and each mask is combined with the key. With key
            // 121, index 0 XORs by 121 ^ 67 = 58, and index 7 reuses that same value.
            switch(index % 7)
            {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 12;
                    break;
                case 4:
                    mask = 94;
                    break;
                case 5:
                    mask = 56;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        // Interned so that equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @Autowired
    public void setAuthenticationManager(final AuthenticationManager authManager)
    {
        this.authenticationManager = authManager;
    }

    @Autowired
    public void setConfiguration(final ServerConfiguration config)
    {
        this.configuration = config;
    }

    @Autowired
    public void setUserBuilder(final GlsUserBuilderBean builder)
    {
        this.userBuilder = builder;
    }

    /**
     * Mutates the user in place, replacing the plain password with its hash.
     */
    protected static void encryptPassword(final GlsUser user)
    {
        user.setPassword(hashPassword(user.getPassword()));
    }

    protected static String hashPassword(final String plainPassword)
    {
        // A new encoder with default settings. BCrypt salts each call randomly, so hashing the
        // same password twice gives different strings.
        return new BCryptPasswordEncoder().encode(plainPassword);
    }

    protected void validateNewUser(final GlsUser newUser) throws ApiException
    {
        validateUser(newUser, null /* existingUser */);
    }

    /**
     * A null existingUser means creation, which requires a password and at least one role. On
     * update, a null password keeps the stored one, but only when one is stored.
     */
    protected void validateUser(final GlsUser newUser, final GlsUser existingUser) throws ApiException
    {
        final boolean flag = RestApiAuthorizeCommon$Token.isNotFlag();

        if(existingUser != null && hasRole(existingUser, UserRole.ROLE_PRODUCER))
        {
            // If existing user is a producer, only producers/operators may change it
            if(!SecurityHelper.hasAnyRole(UserRole.ROLE_PRODUCER, UserRole.ROLE_OPERATOR))
                throw new ApiException(messageTable[23]);
        }

        final String user = newUser.getUser();
        if(user == null || user.isEmpty())
            throw new ApiException(messageTable[10]);

        // Renaming is refused: the requested name must equal the stored name.
        if(existingUser != null && !user.equals(existingUser.getUser()))
            throw new ApiException(messageTable[3]);

        final String password = newUser.getPassword();
        if(password == null)
        {
            // A null password is only accepted on update when a non-empty password is already
            // stored.
            if(existingUser == null || existingUser.getPassword() == null || existingUser.getPassword().isEmpty())
                throw new ApiException(messageTable[4]);
        }
        else
        {
            // The policy is checked before hashing because it needs the plain text.
            // encryptPassword then overwrites newUser's password.
            passwordValidator.validatePassword(password);
            encryptPassword(newUser);
        }

        if(existingUser == null && newUser.getRoles().isEmpty())
            throw new ApiException(messageTable[2]);

        // Callers whose roles contain messageTable[0] get the wider producer set, and all others
        // get the operator set.
        final Set<String> allowedRoles = SecurityHelper.getRoles().contains(messageTable[0]) ? producerAllowedRoles : operatorAllowedRoles;
        for(final GlsUserRole userRole : newUser.getRoles())
        {
            if(!allowedRoles.contains(userRole.getRole()))
                throw new ApiException(messageTable[8], userRole.getRole());
            // messageTable[16] is in the producer set, so it passes the check above, yet it is
            // rejected here and can never be assigned.
            if(userRole.getRole().equals(messageTable[16]))
                throw new ApiException(messageTable[1]);
            // When RestApiAuthorizeCommon$Token.isNotFlag() returned false, only the first role is
            // checked.
            if(!flag)
                break;
        }
    }

    /**
     * Returns true on the first role that role.matches accepts. If
     * RestApiAuthorizeCommon$Token.isFlag() is true after a non-matching role, it returns false
     * without looking further.
     */
    private boolean hasRole(final GlsUser user, final UserRole role)
    {
        for(final GlsUserRole userRole : user.getRoles())
        {
            if(role.matches(userRole.getRole()))
                return true;
            if(RestApiAuthorizeCommon$Token.isFlag())
                return false;
        }
        return false;
    }

    /**
     * Callers holding any of the given roles get user back unchanged. Everyone else gets a new
     * user built from their own name, the instance and the supplied password.
     */
    protected GlsUser resolveUser(final GlsUser user, final GlsServerInstance serverInstance, final String newUserName, final UserRole... roles) throws ApiException
    {
        final GlsUser resolvedUser;
        if(!SecurityHelper.hasAnyRole(roles))
        {
            // Without the required roles a caller may only act on its own account, and without roles
            final String authenticatedUser = SecurityHelper.getUserName();
            // The account named by messageTable[14] cannot use the self-service path.
            if(authenticatedUser.equals(messageTable[14]))
                throw new ApiException(messageTable[21]);
            if(!authenticatedUser.equals(newUserName))
                throw new ApiException(messageTable[12]);
            if(!user.getRoles().isEmpty())
                throw new ApiException(messageTable[19]);
            logger.fmtInfo(messageTable[29], newUserName);
            // Only name, instance and password are passed to the builder, so the result carries no
            // roles.
            resolvedUser = userBuilder.newBuilder().withUser(authenticatedUser).withInstance(serverInstance).withPassword(user.getPassword()).build();
        }
        else
        {
            resolvedUser = user;
        }
        return resolvedUser;
    }

    protected GlsUser updateUser(final GlsServerInstance serverInstance, final GlsUser existingUser, final GlsUser newUser) throws ApiException
    {
        // Guarded so that the role lookup runs only when trace logging is enabled.
        if(logger.isTraceEnabled())
            logger.fmtTrace(messageTable[17], existingUser, SecurityHelper.getRoles());

        // Validation also hashes newUser's password, so the merge receives the hashed value.
        validateUser(newUser, existingUser);

        return dbService.mergeUsers(newUser, existingUser);
    }
}
