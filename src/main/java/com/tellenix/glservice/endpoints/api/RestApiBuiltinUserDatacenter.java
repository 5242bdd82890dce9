/*
 * REST endpoints, active only under the "datacenter" Spring profile, that manage built-in user
 * accounts: changing the operator's password, listing users, adding users, editing one user by
 * name or by ID or many users by a search filter, and deleting users. Every handler reads and
 * writes users through the inherited dbService, and the write paths marked @LicensingTransaction
 * run in that transaction. Messages, parameter names and the reserved account name all come from
 * the shared STRINGS table, which the static initializer fills when the class loads. The account
 * whose name equals STRINGS[15] is refused by add, both edits and delete, so it can only change
 * through setOperatorPassword.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.annotations.NoRefresh;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.GlobalReadAuthorize;
import com.tellenix.glservice.endpoints.OperatorAuthorize;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.PasswordPolicy;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.security.SecurityHelper;
import com.tellenix.glservice.types.UserRole;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean name "dcrestapiuser" and the profile guard keep this controller's copies of the
 * /api/1.0/users mappings from being registered unless the datacenter profile is active.
 */
@RestController("dcrestapiuser")
@Tag(name = "security")
@Profile("datacenter")
public class RestApiBuiltinUserDatacenter extends EndpointBase {

    /**
     * set the operator password
     *
     */
    @RequestMapping(value = "/api/1.0/operator", method = RequestMethod.POST)
    @Operation(summary = "Set operator password", requestBody = @RequestBody(description = "operator password values", required = true))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "404", description = "User does not exist", content = @Content)})
    @LicensingTransaction
    @EndpointSemantics(idempotent = true)
    public GlsUser setOperatorPassword(HttpServletRequest request, @org.springframework.web.bind.annotation.RequestBody final PasswordChangeRequest passwords) throws FlxException {
        // Parses the standard request parameters before any work is done; the result is not kept,
        // so this step is only for its checks and side effects.
        RequestParams.createDefault(request);
        PasswordChangeRequest.validate(passwords);
        // The body is validated before the lookup, so a malformed request fails without touching
        // the database.
        GlsUser operator = dbService.findUserByName(null, STRINGS[7]);
        if (operator == null) {
            throw new ResourceNotFoundException(STRINGS[19], new Object[]{STRINGS[15]});
        }
        // Request details are attached before authenticate() is called, so the authentication
        // manager sees them for this attempt.
        SecurityHelper.attachRequestDetails(request);
        // The old password must authenticate as the reserved account; a failed check may throw
        // here, and the isAuthenticated test below handles a token that comes back
        // unauthenticated.
        Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(STRINGS[15],passwords.getOldPassword()));
        if (!authentication.isAuthenticated()) {
            throw new BadCredentialsException(STRINGS[13] + operator.getUser());
        }
        // The new password is set on the loaded entity and encrypted in place before saveUser, so
        // the value written is what encryptPassword produced.
        operator.setPassword(passwords.getNewPassword());
        encryptPassword(operator);
        dbService.saveUser(operator);
        return operator;
    }

    @RequestMapping(value = "/api/1.0/users", method = RequestMethod.GET)
    @Operation(summary = "list global users", security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "404", description = "User does not exist", content = @Content)})
    @Parameters({
            @Parameter(name = "name", description = "User name", schema = @Schema(implementation = String.class), in = ParameterIn.QUERY)
    })
    @GlobalReadAuthorize
    @EndpointSemantics(idempotent = true)
    public HttpEntity<List<GlsUser>> globalUsers(HttpServletRequest request) throws FlxException {

        // The userFilter argument decides which query parameters RequestParams accepts for this
        // listing.
        RequestParams params = RequestParams.create(request, userFilter);
        // A forced filter comes from the token's flag, not from the request.
        boolean forceFilterByUser = RestApiAuthorizeCommon$Token.isFlag();
        String filterByUserName = params.getString(STRINGS[12]);
        Page<GlsUser> page = null;
        QueryPage queryPage = params.getQueryPage();
        // With no name filter, one page of all users is fetched using the page settings from the
        // query string.
        if( filterByUserName == null) {
            Page<GlsUser> allUsers = dbService.pageUsers(null, queryPage.toPageable());
            page = allUsers;
        }
        // a forced filter looks the user up even when no name was given
        if (filterByUserName != null || forceFilterByUser) {
            GlsUser user = dbService.findUserByName(null, filterByUserName);
            if (user == null) {
                throw new ResourceNotFoundException(STRINGS[23], new Object[]{filterByUserName});
            }
            // The single match replaces any page built above, so the result always holds exactly
            // one user, and its total page count is 1.
            page = new PageImpl<>(Collections.singletonList(user));
        }
        // page is never null here, because either the unfiltered branch or the filtered branch has
        // assigned it.
        logger.debug(MessageFormat.format(STRINGS[6], page.getNumberOfElements(), queryPage.toString(), page.getTotalPages()));
        // The pagination headers link back to this same endpoint and carry the totals from
        // whichever page was chosen.
        PaginationHeaders headers = new PaginationHeaders(WebMvcLinkBuilder.linkTo(WebMvcLinkBuilder.methodOn(RestApiBuiltinUserDatacenter.class).globalUsers(request)).withSelfRel(),
                queryPage, page.getTotalElements(), page.getTotalPages());
        return new HttpEntity<List<GlsUser>>(page.getContent(), headers.getHttpHeaders());
    }

    @LicensingTransaction
    @RequestMapping(value = "/api/1.0/users", method = RequestMethod.POST)
    @Operation(summary = "add global users", security = @SecurityRequirement(name = "jwtToken"),
            requestBody = @RequestBody(description = "Global User", required = true))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "409", description = "User already exists", content = @Content)})
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public GlsUser addGlobalUser(HttpServletRequest request, @NoRefresh @org.springframework.web.bind.annotation.RequestBody GlsUser glsUser) throws FlxException {
        // Parsed for its checks only; the add works from the body alone.
        RequestParams.createDefault(request);
        // From here the method works on the copy that copyUser returns, so the object bound from
        // the request body is not the one passed to validation or saveUser.
        glsUser = glsUser.copyUser();
        logger.fmtInfo(STRINGS[16], new Object[]{glsUser});
        validateNewUser(glsUser);
        // Adding the reserved account name is refused even when it passes validateNewUser.
        if( STRINGS[15].equals(glsUser.getUser()) ) {
            throw new BadCredentialsException(STRINGS[8]);
        }
        GlsUser existingUser = dbService.findUserByName(null, glsUser.getUser());
        if (existingUser != null) {
            // A duplicate name fails with the existing record attached, so nothing is saved for a
            // second user of the same name.
            throw new ApiMessageException(STRINGS[10], existingUser);
        }
        logger.fmtInfo(STRINGS[1], new Object[]{glsUser});
        // The instance is cleared before saving, so a value sent by the client is not stored.
        glsUser.setInstance(null);
        dbService.saveUser(glsUser);
        // The stored record is read back by name, so the response reflects what was saved, not the
        // request object.
        return dbService.findUserByName(null, glsUser.getUser());
    }

    /**
     * Updates all users matching the search filter given in the query string.
     * Without a filter, the user named in the request body is updated.
     */
    @LicensingTransaction
    @RequestMapping(value = "/api/1.0/users", method = RequestMethod.PUT)
    @Operation(summary = "Edit global user by name", security = @SecurityRequirement(name = "jwtToken"),
            requestBody = @RequestBody(description = "Global User", required = true))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "404", description = "User does not exist", content = @Content)})
    @EndpointSemantics(idempotent = true)
    public Object editGlobalUserByName(HttpServletRequest request, @NoRefresh @org.springframework.web.bind.annotation.RequestBody GlsUser glsUser) throws FlxException, AccessDeniedException {
        // The name check is done before request parameters are parsed, so an empty name or the
        // reserved name fails even when a filter is given.
        glsUser = glsUser.copyUser();
        String username = glsUser.getUser();

        if (username == null || username.isEmpty()) {
            throw new ApiException(STRINGS[5]);
        }
        if (STRINGS[15].equals(username)) {
            throw new BadCredentialsException(STRINGS[8]);
        }

        // userSearch limits the accepted parameters; the STRINGS[3] parameter, when present,
        // selects the bulk-update path.
        final RequestParams params = RequestParams.create(request, userSearch);
        String filterForUserToUpdate = params.getString(STRINGS[3]);
        if (filterForUserToUpdate != null) {
            final Map<String, Object> resultMap = new HashMap<>();
            //find all users that filter matches
            logger.fmtInfo(STRINGS[4], new Object[]{filterForUserToUpdate});
            // The bulk path needs the operator or the whitelist role; the single-user path below
            // relies on resolveUser with ROLE_OPERATOR.
            boolean isOperator = SecurityHelper.hasAnyRole(new UserRole[]{UserRole.ROLE_OPERATOR});
            boolean isWhitelist = SecurityHelper.hasAnyRole(new UserRole[]{UserRole.ROLE_WHITELIST});
            if (!isWhitelist && !isOperator) {
                throw new AccessDeniedException(STRINGS[2]);
            }

            // The count is taken first, so a filter that matches no one fails before the password
            // is checked; for example, a filter matching 3 users reports 3 as found.
            int usersFound = dbService.countUsersMatching(filterForUserToUpdate);
            if (usersFound <= 0) {
                throw new ResourceNotFoundException(STRINGS[17], new Object[]{filterForUserToUpdate});
            }
            // In bulk mode only the password is applied, so it must be present.
            String password = glsUser.getPassword();
            if (password == null || password.isEmpty()) {
                throw new ApiException(STRINGS[22]);
            }
            // Any roles in the body reject the whole bulk request, so a filter can never be used
            // to change roles for many users at once.
            if (!glsUser.getRoles().isEmpty()) {
                throw new SilentApiException(STRINGS[0]);
            }
            // validatePassword runs on the value read from the body before encryptPassword is
            // called on the user.
            new PasswordPolicy().validatePassword(password);
            encryptPassword(glsUser);
            // The response map pairs the count found before the update with the count that
            // updateUsersMatching returns; the two may differ, for example 3 found and 2 updated.
            int updated = dbService.updateUsersMatching(glsUser, filterForUserToUpdate);
            resultMap.put(STRINGS[21], usersFound);
            resultMap.put(STRINGS[14], updated);
            return resultMap;
        }
        //no search so we update user by name
        logger.fmtInfo(STRINGS[9], new Object[]{glsUser});
        // The single-user path needs the named user to exist before resolveUser and updateUser
        // run.
        GlsUser existingUser = dbService.findUserByName(null, username);
        if (existingUser == null) {
            throw new ResourceNotFoundException(STRINGS[19], new Object[]{username});
        }
        // resolveUser gets the existing name and ROLE_OPERATOR, and its result replaces the
        // request copy that updateUser applies over existingUser.
        glsUser = resolveUser(glsUser, null, username, UserRole.ROLE_OPERATOR);
        return updateUser(null, existingUser, glsUser);
    }


    @LicensingTransaction
    @RequestMapping(value = "/api/1.0/users/{id}", method = RequestMethod.PUT)
    @Operation(summary = "Edit global user by ID", security = @SecurityRequirement(name = "jwtToken"),
            requestBody = @RequestBody(description = "Global User", required = true))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "404", description = "User does not exist", content = @Content)})
    @EndpointSemantics(idempotent = true)
    public GlsUser editGlobalUser(HttpServletRequest request, @Parameter(description = "User ID", required = true, in = ParameterIn.PATH) @PathVariable("id") Long id,
                                  @NoRefresh @org.springframework.web.bind.annotation.RequestBody GlsUser glsUser) throws FlxException {
        // Parsed for its checks only.
        RequestParams.createDefault(request);
        glsUser = glsUser.copyUser();
        validateNewUser(glsUser);

        // The ID in the path picks the record; the body must then name the same user.
        GlsUser existingUser = dbService.findUserById(null, id);
        if (existingUser == null) {
            throw new ResourceNotFoundException(STRINGS[19], new Object[]{id});
        }
        // The reserved account cannot be edited through this endpoint.
        if( STRINGS[15].equals(existingUser.getUser()) ) {
            throw new BadCredentialsException(STRINGS[18]);
        }

        // A body whose name differs from the stored name is rejected, so this endpoint cannot
        // rename a user; for example, ID 7 stored as "alice" with a body naming "bob" fails here.
        if(!existingUser.getUser().equals(glsUser.getUser())) {
            throw new ResourceNotFoundException(STRINGS[20]);
        }

        // The stored name, not the body's, is passed on; the check above makes them equal.
        glsUser = resolveUser(glsUser, null, existingUser.getUser(), UserRole.ROLE_OPERATOR);
        return updateUser(null, existingUser, glsUser);
    }

    @DeleteMapping("/api/1.0/users/{id}")
    @ResponseStatus(HttpStatus.GONE)
    @Operation(summary = "Delete global user by ID", security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses({@ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
            @ApiResponse(responseCode = "404", description = "User does not exist", content = @Content)})
    @OperatorAuthorize
    @EndpointSemantics(idempotent = true)
    public void deleteGlobalUser(HttpServletRequest request, HttpServletResponse response, @PathVariable("id") Long id) throws FlxException {
        RequestParams.createDefault(request);
        GlsUser delUser = dbService.findUserById(null, id);
        if (delUser == null) {
            throw new ResourceNotFoundException(STRINGS[19], new Object[]{id});
        }
        // The reserved account cannot be deleted.
        if ( delUser.getUser().equals(STRINGS[15]) ) {
            throw new BadCredentialsException(STRINGS[11]);
        }
        dbService.deleteUser(delUser);
    }

    /**
     * A shared table of 24 strings, indexed by fixed position across every handler, so moving an
     * entry changes the message or key at each place that uses that index.
     */
    private static final String[] STRINGS;
    static {
        String[] decoded = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is given here; every later length is read from the character
        // just before its chunk in the packed data.
        int chunkLength = 29;
        int offset = -1;
        // When there is no packed data, the table is published as it stands and the loop is
        // skipped.
        if (packedLength == 0) STRINGS = decoded; else
        outer:
        while (true) {
            int key = 39;
            offset++;
            // offset points just past the length character, so each chunk is the chunkLength
            // characters that follow it.
            String chunk = packed.substring(offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                // each character is xored with the key and a position-dependent mask
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    // The mask cycles with the character position modulo 7; for example, position
                    // 8 gives 8 % 7 = 1, so the mask is 65, and with key 39 that character is
                    // xored with 39 ^ 65 = 102.
                    switch (k % 7) {
                        case 0:
                            mask = 123;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 104;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        case 4:
                            mask = 127;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                // Each result is interned and stored at the next index, in the order the chunks
                // appear.
                String value = new String(chars).intern();
                decoded[count++] = value;
                offset += chunkLength;
                // Phase 0 marks the second packed segment; the table is published only when its
                // end is reached.
                if (phase == 0) {
                    if (offset >= packedLength) {
                        STRINGS = decoded;
                        break outer;
                    }
                    chunkLength = packed.charAt(offset);
                } else {
                    // While the first segment has more data, the next length is read and the outer
                    // loop decodes it with key 39.
                    if (offset < packedLength) {
                        chunkLength = packed.charAt(offset);
                        continue outer;
                    }
                    // When the first segment runs out, the state is reset to read the second
                    // segment, with a first chunk of 27 characters.
                    packed = "";
                    packedLength = "".length();
                    chunkLength = 27;
                    offset = -1;
                }
                // Chunks from the second segment use key 38 instead of 39.
                key = 38;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                phase = 0;
            }
        }
    }


}
