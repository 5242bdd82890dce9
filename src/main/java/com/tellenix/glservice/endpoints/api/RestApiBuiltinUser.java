package com.tellenix.glservice.endpoints.api;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;
import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn;

import com.tellenix.glservice.annotations.NoRefresh;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.endpoints.AdminProducerOrOperatorAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.json.RestApiExceptionWrapper;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.exceptions.ApiException;
import com.tellenix.glservice.exceptions.ResourceNotFoundException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.types.UserRole;
import com.tellenix.lm.FlxException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API endpoints for users of builtin authentication method.
 */
@RestController("restapiuser")
@Tag(name="builtin users")
public class RestApiBuiltinUser extends EndpointBase {

    private static final String[] strings;

    // Decodes the message strings when the class is loaded
    static {
        String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u001b';
        int position = -1;
        if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; } else
        outer: while (true) {
            int key = 3;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int savedMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int keyValue = key;
                int charIndex = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferView = buffer;
                    int keyView = keyValue;
                    charCount = remaining;
                    if (remaining <= charIndex) {
                        String value = new String(buffer).intern();
                        int lengthCopy = charCount;
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = 'M';
                                position = -1;
                                break;
                        }
                        key = 82;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] target = buffer;
                    int xorKey = keyValue;
                    int targetIndex = charIndex;
                    char original = target[targetIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 18;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 60;
                            break;
                        case 3:
                            mask = 94;
                            break;
                        case 4:
                            mask = 89;
                            break;
                        case 5:
                            mask = 119;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (xorKey ^ mask));
                    charIndex++;
                }
            }
        }
    }
    
    /**
     * Get the number of user records of the server instance.
     * This count is returned in the Total-Elements Header
     * @param response The HttpServletResponse for the REST API
     */
    @RequestMapping(value = "/api/1.0/instances/{instanceid}/users", method = RequestMethod.HEAD)
    @ReadAuthorize
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Get count of (instance) user records",
    		description = "Count is returned in Total-Elements Header", 
	        security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value = {
    		@ApiResponse(responseCode = "200", 
    				headers = {
    						@Header(name = "Total-Elements", 
    								description = "Holds count of database records",
    								schema = @Schema(type="integer"))
    				}
    			),
    		@ApiResponse(responseCode = "401", description = "Authentication failed"),
    })
    public void userStats(HttpServletResponse response, 
    		@Parameter(hidden = true) GlsServerInstance serverInstance,
            @PathVariable("instanceid") 
            @Parameter(description = "Server Instance Identifier",
            in = ParameterIn.PATH,
            required = true) 
            String serverInstanceID) {
   
        long count = dbService.countUsers(serverInstance);
        response.setHeader(strings[7], Long.toString(count));
    }

    /**
     * Get a {@link GlsUser} object from the database by its ID
     * @param request The current HttpServletRequest
     * @param response The current HttpServletResponse to return information to the client
     * @param serverInstanceID The server instance ID part of the URL path
     * @param userID The ID (Primary Key) of the {@link GlsUser}
     * @return The {@link GlsUser} for the specified ID
     * @throws FlxException 
     */
    @GetMapping(value = "/api/1.0/instances/{instanceid}/users/{id}")
    @AdminProducerOrOperatorAuthorize
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Get builtin user by ID", 
    		description = "Returns a user record.", 
    		security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value = { 
    		@ApiResponse(responseCode = "200", 
    				description = "Requested user object", 
    				content = @Content(schema = @Schema(implementation = GlsUser.class))), 
    		@ApiResponse(responseCode = "400", 
    				content = @Content(schema = @Schema(implementation = RestApiExceptionWrapper.class))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "404", description = "User not found", content = @Content)
    })
    public HttpEntity<GlsUser> user(
            HttpServletRequest request,
            HttpServletResponse response,
    		@Parameter(hidden = true) GlsServerInstance serverInstance,
            @PathVariable("instanceid") 
            @Parameter(description = "Server Instance Identifier",
            in = ParameterIn.PATH,
            required = true) 
            String serverInstanceID, 
            @PathVariable("id")   
            @Parameter(description = "User ID",
            in = ParameterIn.PATH,
            required = true)
            Long userID) throws FlxException {
        RequestParams.createDefault(request);
        
        GlsUser result = dbService.findUserById(serverInstance, userID);
        if (result == null)
            throw new ResourceNotFoundException(
            		MessageFormat.format(strings[0], userID));

        // Add a header holding the self link.  Method builds reverse URI from 
        // request
        List<String> urlList = new ArrayList<>();
        urlList.add ( linkTo(methodOn(RestApiBuiltinUser.class)
        			.user(request, response, serverInstance, serverInstanceID, userID))
                .withSelfRel().toString() );
        HttpHeaders headers = new HttpHeaders();
        headers.put(strings[9], urlList);
        
        // Create the response and return it to the client
        HttpEntity<GlsUser> httpEntity = new HttpEntity<>(result, headers);

        return httpEntity;
    }
    
    /**
     * Get packaged list of {@link GlsUser} objects from the database, optionally just the one matching a name.
     * Generic pagination is available
     * @param request The current HttpServletRequest
     * @param serverInstanceID The server instance in which we look for the user.
     * @return Server response object
     * @throws FlxException 
     */    
    @GetMapping(value = "/api/1.0/instances/{instanceid}/users")
    @AdminProducerOrOperatorAuthorize
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Get builtin users, optionally just those matching a name", 
    		description = "Returns a list of user records.", 
    		security = @SecurityRequirement(name = "jwtToken"))
    @Parameters(value = { 
    		@Parameter(name = "name", 
    				description = "User account name", 
    				schema = @Schema(type = "string"), 
    				in = ParameterIn.QUERY),
            @Parameter(name = "page", 
            		description = "Page number for pagination", 
            		schema = @Schema(type = "integer", defaultValue = "0"), 
            		in = ParameterIn.QUERY),
    		@Parameter(name = "size", 
    				description = "Page size for pagination", 
    				schema = @Schema(type = "integer", defaultValue = "20"), 
    				in = ParameterIn.QUERY)
    })
    @ApiResponses(value = { 
    		@ApiResponse(responseCode = "200", 
    				description = "OK", 
    				content = @Content(array = @ArraySchema(schema = @Schema(implementation = GlsUser.class)))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "404", description = "User not found (by name)", content = @Content)
    })
    public HttpEntity<List<GlsUser>> users(HttpServletRequest request,
    		@Parameter(hidden = true) GlsServerInstance serverInstance,
            @PathVariable("instanceid") 
            @Parameter(description = "Server Instance Identifier",
            in = ParameterIn.PATH,
            required = true) 
            String serverInstanceID) throws FlxException {
        final boolean deprecatedByNameEndPoint = RestApiAuthorizeCommon$Token.isNotFlag();

        RequestParams rParamsUser = 
        		RequestParams.create(request, userFilter);
        String name = rParamsUser.getString(RestApiBuiltinUser.strings[4]);
        Page<GlsUser> result;
        QueryPage queryPage = rParamsUser.getQueryPage();

        if (name != null || !deprecatedByNameEndPoint) {
            GlsUser user = dbService.findUserByName(serverInstance, name);
            if (user == null)
                throw new ResourceNotFoundException(strings[6], name);
            else
                result = new PageImpl<>(Collections.singletonList(user));
        } else {
            // Perform the query
            result = dbService.pageUsers(serverInstance, queryPage.toPageable());
        }
        
        logger.debug(MessageFormat.format(strings[12],
                result.getNumberOfElements(), queryPage.toString(), result.getTotalPages()));
        
        PaginationHeaders headers = new PaginationHeaders(
                        linkTo(methodOn(RestApiBuiltinUser.class).users(request, serverInstance, serverInstanceID))
                                .withSelfRel(),
                        queryPage,
                        result.getTotalElements(),
                        result.getTotalPages());
        
        // Create the response and return it to the client
        HttpEntity<List<GlsUser>> httpEntity = new HttpEntity<>(result.getContent(), headers.getHttpHeaders());

        return httpEntity;
    }

    /**
     * Create a new {@link GlsUser} object and store it in the database
     * @param request The current HttpServletRequest this request initialized.  We can use that to access any interesting parameters
     * @param serverInstance The ServerInstance to update with the new user
     * @param user The user object to create.  If it already exists (by username), exception is thrown
     * @return The Created user object
     * @throws FlxException 
     */
    @PostMapping(value = "/api/1.0/instances/{instanceid}/users")
    @AdminProducerOrOperatorAuthorize
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Add new builtin user", 
    		description = "Returns the newly created user record.", 
    		security = @SecurityRequirement(name = "jwtToken"), 
		    requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
					description = "User", 
					required = true)
			)
    @ApiResponses(value = { 
    		@ApiResponse(responseCode = "200", 
    				description = "OK", 
    				content = @Content(schema = @Schema(implementation = GlsUser.class))), 
    		@ApiResponse(responseCode = "400", 
    				content = @Content(schema = @Schema(implementation = RestApiExceptionWrapper.class))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "404", description = "User not found (by name)", content = @Content)
    })
    public GlsUser addUser(HttpServletRequest request, 
    					@Parameter(hidden = true) GlsServerInstance serverInstance,
                           @PathVariable("instanceid") 
                           @Parameter(description = "Server Instance Identifier",
                           in = ParameterIn.PATH,
                           required = true) 
                           String serverInstanceID, 
                           @NoRefresh @RequestBody GlsUser user) throws FlxException {
        RequestParams.createDefault(request);
        
        // Copy the user incoming on the request body so that we don't accidentally change the
        // request that was sent in and cause damage.
        final GlsUser userToAdd = user.copyUser();

        // Validate some stuff about the user
        validateNewUser(userToAdd);

        logger.fmtInfo(strings[11], userToAdd);
        
        // Check to see if we already have a user by this name...
        GlsUser existingUser = dbService.findUserByName(serverInstance, userToAdd.getUser());
        if (existingUser != null) {
            throw new ApiMessageException(strings[10], existingUser);
        }
        
        // ...it's new, so add it
        serverInstance.addUser(userToAdd);

        logger.fmtInfo(strings[3], userToAdd);
        
        final GlsServerInstance saved = dbService.saveServerInstance(serverInstance);
        
        // Return the newly created user
        return dbService.findUserByName(saved, userToAdd.getUser());
    }

    /**
     * Edit an existing {@link GlsUser} object and store the changes in the database by user name.  User name is present as both a property and a Query Param.
     * @param request The current HttpServletRequest this request initialized.  We can use that to access any interesting parameters
     * @param serverInstance The ServerInstance to update with the modfied user
     * @param userCandidate The user object to modify.  If we cannot find it by name, exception is thrown
     * @return The Modified user object
     * @throws FlxException 
     */

    @LicensingTransaction
    @PutMapping(value = "/api/1.0/instances/{instanceid}/users")
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Edit an existing builtin user, specified by name", 
    			description = "Returns the modified user record.", 
			    security = @SecurityRequirement(name = "jwtToken"), 
			    requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
						description = "User", 
						required = true)
			)
    @ApiResponses(value = { 
    		@ApiResponse(responseCode = "200", 
    				description = "OK", 
    				content = @Content(schema = @Schema(implementation = GlsUser.class))),
    		@ApiResponse(responseCode = "400", 
    				content = @Content(schema = @Schema(implementation = RestApiExceptionWrapper.class))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "404", description = "User not found", content = @Content)
    })
    @Parameters(value = {
    		@Parameter(name = "name", 
    				description = "User account name", 
    				required = true,
    				schema = @Schema(type = "string"), 
    				in = ParameterIn.QUERY)
    })
    public GlsUser editUserByName(HttpServletRequest request, 
                        @Parameter(hidden = true) GlsServerInstance serverInstance,
                        @PathVariable("instanceid") 
                        @Parameter(description = "Server Instance Identifier",
                        in = ParameterIn.PATH,
                        required = true) 
                        String serverInstanceID, 
                        @NoRefresh @RequestBody GlsUser userCandidate) throws FlxException {
        RequestParams rParams =
                RequestParams.create(request, userFilter);
        String name = rParams.getString(RestApiBuiltinUser.strings[8]);
        
        // Copy the user incoming on the request body so that we don't accidentally change the
        // request that was sent in and cause damage.
        final GlsUser user = userCandidate.copyUser();

        logger.fmtInfo(strings[13], user);
        
        // An update by name must supply the name
        if (name == null) {
            throw new ApiException(strings[2]);
        }
        
        // First, find the old record.  It must exist.  It has the ID in it.
        GlsUser oldUser = dbService.findUserByName(serverInstance, name);
        if (oldUser == null)
            throw new ResourceNotFoundException(
            		RestApiBuiltinUser.strings[6], name);
        
        return updateUser(serverInstance, oldUser, 
        		resolveUser(user, serverInstance, name, 
        				UserRole.ROLE_ADMIN, UserRole.ROLE_PRODUCER, UserRole.ROLE_OPERATOR));
    }

    /**
     * Edit an existing {@link GlsUser} object and store the changes in the database by ID
     * @param request The current HttpServletRequest this request initialized.  We can use that to access any interesting parameters
     * @param serverInstance The ServerInstance to update with the modfied user
     * @param instanceId Server instance ID part of the URL path
     * @param id The user ID of the GlsUser to modify.  If we cannot find it with the userID, exception is thrown
     * @param user The user object to modify.  If we cannot find it, exception is thrown
     * @return The Modified user object
     * @throws FlxException 
     */
    @LicensingTransaction
    @PutMapping(value = "/api/1.0/instances/{instanceid}/users/{id}")
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Edit an existing builtin user, specified by user ID", 
    			description = "Returns the modified user record.", 
			    security = @SecurityRequirement(name = "jwtToken"), 
			    requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
						description = "User", 
						required = true)
			) 
    @ApiResponses(value = {
    		@ApiResponse(responseCode = "200", 
    				description = "OK", 
    				content = @Content(schema = @Schema(implementation = GlsUser.class))), 
    		@ApiResponse(responseCode = "400", 
    				content = @Content(schema = @Schema(implementation = RestApiExceptionWrapper.class))),
    		@ApiResponse(responseCode = "401", description = "Authentication failed", content = @Content),
    		@ApiResponse(responseCode = "404", description = "User not found", content = @Content)
    })
    public GlsUser editUser(HttpServletRequest request, 
    					 @Parameter(hidden = true) GlsServerInstance serverInstance,
                         @PathVariable("instanceid") 
                         @Parameter(description = "Server Instance Identifier",
                         in = ParameterIn.PATH,
                         required = true) 
                         String instanceId, 
                         @PathVariable("id") 
                         @Parameter(description = "User ID",
                         in = ParameterIn.PATH,
                         required = true) 
                         Long id, 
                         @NoRefresh @RequestBody GlsUser user) throws FlxException {
        RequestParams.createDefault(request);
        
        // Copy the user incoming on the request body so that we don't accidentally change the
        // request that was sent in and cause damage.
        GlsUser userCandidate = user.copyUser();
        
        // First, find the old record.  It must exist.  It has the ID in it.
        GlsUser oldUser = dbService.findUserById(serverInstance, id);
        if (oldUser == null) {
            throw new ResourceNotFoundException(strings[6], id);
        }

        // Check to make sure the user names are the same.  They mustn't change by virtue of this API.
        if (!oldUser.getUser().equals(userCandidate.getUser())) {
            throw new ResourceNotFoundException(strings[1]);
        }
        
        return updateUser(serverInstance, oldUser,
        		resolveUser(userCandidate, serverInstance, oldUser.getUser(), 
        			UserRole.ROLE_ADMIN, UserRole.ROLE_PRODUCER, UserRole.ROLE_OPERATOR));
    }
    
    /**
     * Delete an existing {@link GlsUser} object by ID
     * @param request The current HttpServletRequest this request initialized.  We can use that to access any interesting parameters
     * @param response The current HttpServletResponse this request initialized.  We can use that to return information to the client
     * @param serverInstanceID The ID of the ServerInstance from which we delete the GlsUser
     * @param id The id of the GlsUser to delete
     * @throws FlxException 
     */
    @LicensingTransaction
	@DeleteMapping(value = "/api/1.0/instances/{instanceid}/users/{id}")
    @ResponseStatus(HttpStatus.GONE)
    @AdminProducerOrOperatorAuthorize
    @EndpointSemantics(idempotent = true)
    @Operation(summary="Delete an existing builtin user, specified by user ID",
    		security = @SecurityRequirement(name = "jwtToken"))
    @ApiResponses(value = {		@ApiResponse(responseCode = "401", description = "Authentication failed"),
		@ApiResponse(responseCode = "404", description = "User not found"),
		@ApiResponse(responseCode = "410", description = "Gone")
	})
    public void deleteUser(HttpServletRequest request, 
                           HttpServletResponse response, 
                           @Parameter(hidden = true) GlsServerInstance serverInstance,
                           @PathVariable("instanceid") 
                           @Parameter(description = "Server Instance Identifier",
                           in = ParameterIn.PATH,
                           required = true) 
                           String serverInstanceID, 
                           @PathVariable("id") 
                           @Parameter(description = "User ID",
                           in = ParameterIn.PATH,
                           required = true) 
                           Long id) throws FlxException {
        
        RequestParams.createDefault(request);
        
        // Find the old record.  It must exist.  It has the ID in it.
        GlsUser user = dbService.findUserById(serverInstance, id);
        if (user == null) {
            throw new ResourceNotFoundException(strings[5], id);
        }
        serverInstance.removeUser(user);
        dbService.deleteUser(user);
    }
}
