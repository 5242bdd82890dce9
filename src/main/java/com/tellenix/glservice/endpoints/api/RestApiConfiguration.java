/*
 * Spring REST controller that serves global and per-instance configuration metadata and values
 * through GET endpoints and updates them through PUT endpoints. Each handler builds a
 * RequestParams from the request and one of four unpaginated QueryParamFilter fields, then passes
 * the chosen query values to inherited ConfigApiBase helpers (getConfigGroups,
 * getConfigInfosForInstance, getConfigInfos), which build the response. The query-key strings come
 * from the static TEXTS table, which decodePart fills once at class load, so every filter field
 * and handler relies on that static block having run first. The PUT handlers run their change step
 * through TransactionRunner and then read back the resulting values.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.db.TransactionRunner;
import com.tellenix.glservice.endpoints.AdminProducerOrOperatorAuthorize;
import com.tellenix.glservice.endpoints.EndpointSemantics;
import com.tellenix.glservice.endpoints.GlobalConfigurationAuthorize;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.ConfigApiBase;
import com.tellenix.glservice.endpoints.api.json.RestApiConfigGroupWrapper;
import com.tellenix.glservice.endpoints.api.json.RestApiConfigInfo;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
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

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for configuration properties.
 *
 */
@Tag(name="configuration")
@RestController(value="restapiconfig")
public class RestApiConfiguration extends ConfigApiBase
{
    /**
     * Decoded string table used by this class.
     */
    private static final String[] TEXTS;

    /**
     * Alias for table entry 7, assigned in the static block from the filled array.
     */
    private static final String SPARE_KEY;

    /**
     * Alias for table entry 14; metadataInstance passes it to getRole as the second role key.
     */
    private static final String INSTANCE_ROLE_KEY;

    /**
     * Fills TEXTS in two decodePart passes into one 20-slot array; the second pass starts at the
     * index the first one returned, so the two blocks sit back to back, and the alias fields are
     * read only after both passes.
     */
    static
    {
        String[] decoded = new String[20];
        // The returned next-free index becomes the start offset for the second block.
        int count = decodePart("", 6, 25, decoded, 0);
        decodePart("", 5, 102, decoded, count);
        TEXTS = decoded;
        SPARE_KEY = decoded[7];
        INSTANCE_ROLE_KEY = decoded[14];
    }

    /**
     * Used to filter metadata by query parameter value.
     */
    private final QueryParamFilter metadataQuery = 
                       QueryParamFilter.createUnpaginated().
                         addKeys(TEXTS[0], TEXTS[12], TEXTS[1], TEXTS[15]);

    /**
     * Filter for metadataInstance; it registers two keys and shares TEXTS[15] with metadataQuery,
     * since scope comes from the instance in the path rather than from tenant or enterprise keys.
     */
    private final QueryParamFilter instanceMetadataQuery =
            QueryParamFilter.createUnpaginated().
                    addKeys(TEXTS[16], TEXTS[15]);
    
    /**
     * Used to filter values by query parameter value.
     */
    private final QueryParamFilter valuesQuery =  
                          QueryParamFilter
                          .createUnpaginated().
                            addKeys(TEXTS[0], TEXTS[12], TEXTS[2], TEXTS[18]);

    /**
     * Instance counterpart of valuesQuery; it registers only TEXTS[2] and TEXTS[18], which
     * getInstance and setInstance read as a boolean and a string.
     */
    private final QueryParamFilter instanceValuesQuery =
            QueryParamFilter
                    .createUnpaginated().
                    addKeys(TEXTS[2], TEXTS[18]);


    /**
     * Constructor
     */
    public RestApiConfiguration()
    {
        // Nothing...
    }


    //
    // API Methods
    //

    /**
     * Returns configuration metadata.
     * <p>
     * <b>Endpoint:</b> {@code GET /api/1.0/configuration/metadata}
     */
    @Operation
    (
        summary = "Get global configuration metadata",
        security = @SecurityRequirement(name = "jwtToken")
    )
    @Parameters
    ({
        @Parameter
        (
            name = "tenant",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Filter by tenant value (CLS only)"
        ),
        @Parameter
        (
            name = "enterprise",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Filter by enterprise (CLS only)"
        ),
        @Parameter
        (
            name = "role",
            schema = @Schema(type = "string",
                             allowableValues = { "admin", 
                                                 "publisher", 
                                                 "enterprise" } ),
            in = ParameterIn.QUERY,
            description = "Return metadata for this edit role"
        ),
        @Parameter
        (
            name = "locale",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Locale name"
        ),
    })
    @ApiResponses
    ({
        @ApiResponse(responseCode="200"),
        @ApiResponse
        (
            responseCode="401", 
            description="Authentication failed",
            content = @Content
        )
    })
    @ReadAuthorize
    @GetMapping(value={ "/api/1.0/configuration/metadata" })
    public List<RestApiConfigGroupWrapper> 
    metadata(HttpServletRequest request) throws FlxException
    {
        // rp exposes the query values allowed by metadataQuery; the string arguments below are
        // read from it.
        RequestParams rp = 
                    RequestParams.create(request, metadataQuery);

        // Global metadata, so the instance argument is null; the two role arguments come from
        // getRole with different keys, and the last two arguments are read from the query.
        return getConfigGroups
        (
            request,
            rp.getString(TEXTS[10]), 
            getRole(request, TEXTS[9]), 
            getRole(request, TEXTS[13]),
            null,
            rp.getString(TEXTS[11]), 
            rp.getString(TEXTS[4])
        );
    }

    /**
     * As above, but for instance configuration.
     */
    @Operation
            (
                    summary = "Get instance configuration metadata",
                    security = @SecurityRequirement(name = "jwtToken")
            )
    @Parameters
            ({
                    @Parameter
                            (
                                    name = "role",
                                    schema = @Schema(type = "string",
                                            allowableValues = { "admin",
                                                    "publisher",
                                                    "enterprise" } ),
                                    in = ParameterIn.QUERY,
                                    description = "Return metadata for this edit role"
                            ),
                    @Parameter
                            (
                                    name = "locale",
                                    schema = @Schema(type = "string"),
                                    in = ParameterIn.QUERY,
                                    description = "Locale name"
                            ),
            })
    @ApiResponses
            ({
                    @ApiResponse(responseCode="200"),
                    @ApiResponse
                            (
                                    responseCode="401",
                                    description="Authentication failed",
                                    content = @Content
                            )
            })
    @ReadAuthorize
    @GetMapping(value={ "/api/1.0/instances/{instanceid}/configuration/metadata" })
    public List<RestApiConfigGroupWrapper> metadataInstance(HttpServletRequest request,
                                                            @Parameter(hidden = true)
                                                            GlsServerInstance instance,
                                                            @Parameter(description = "Server Instance Identifier",
                                                            required = true,
                                                            in = ParameterIn.PATH)
                                                                    @PathVariable(value = "instanceid")
                                                            String instanceid
                                                           ) throws FlxException {
        // Uses the narrower instance filter, so the tenant and enterprise keys of the global
        // filter are not registered here.
        RequestParams rp =
                RequestParams.create(request, instanceMetadataQuery);
        // Unlike metadata, the resolved instance is passed and the last two string arguments are
        // null, so the query does not supply them.
        return getConfigGroups
                (
                        request,
                        rp.getString(TEXTS[15]),
                        getRole(request, TEXTS[6]),
                        getRole(request, INSTANCE_ROLE_KEY),
                        instance,
                        null,
                        null
                );
    }
    

    /**
     * Returns global configuration values.
     * <p>
     * <b>Endpoint:</b> {@code GET /api/1.0/configuration}
     */
    @Operation
    (
        summary = "Get global configuration values",
        description = "Can filter by tenant or enterprise",
        security = @SecurityRequirement(name = "jwtToken")
    )
    @Parameters
    ({
        @Parameter
        (
            name = "tenant",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Filter by tenant"
        ),
        @Parameter
        (
            name = "enterprise",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Filter by enterprise"
        ),
        @Parameter
        (
            name = "includeAll",
            schema = @Schema(type = "boolean", defaultValue = "false"),
            in = ParameterIn.QUERY,
            description = "If true, show entries not normally displayed"
        ),
        @Parameter
        (
            name = "match",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Return keys matching this (wildcard) pattern"
        )
    })
    @ApiResponses
    ({
        @ApiResponse(responseCode="200"),
        @ApiResponse
        (
            responseCode="401", 
            description="Authentication failed",
            content = @Content
        )
    })
    @ReadAuthorize
    @GetMapping(value={ "/api/1.0/configuration" })
    public List<RestApiConfigInfo> 
    get(HttpServletRequest request) throws FlxException
    {
        // Same filter as set, so a read and the response to an update accept the same query keys.
        RequestParams rp = 
                    RequestParams.create(request,  valuesQuery);

        // A null instance marks a global read; the tenant (TEXTS[12]) and enterprise (TEXTS[0])
        // strings narrow the scope, followed by the boolean and string filters.
        return getConfigInfosForInstance
        (
            request,
            null, 
            rp.getString(TEXTS[12]),
            rp.getString(TEXTS[0]), 
            rp.getBoolean(TEXTS[5]),
            rp.getString(TEXTS[8])
        );
    }

    /**
     * As above, but for instance configuration.
     */
    @Operation
            (
                    summary = "Get instance configuration values",
                    security = @SecurityRequirement(name = "jwtToken")
            )
    @Parameters
            ({
                    @Parameter
                            (
                                    name = "includeAll",
                                    schema = @Schema(type = "boolean", defaultValue = "false"),
                                    in = ParameterIn.QUERY,
                                    description = "If true, show entries not normally displayed"
                            ),
                    @Parameter
                            (
                                    name = "match",
                                    schema = @Schema(type = "string"),
                                    in = ParameterIn.QUERY,
                                    description = "Return keys matching this (wildcard) pattern"
                            )
            })
    @ApiResponses
            ({
                    @ApiResponse(responseCode="200"),
                    @ApiResponse
                            (
                                    responseCode="401",
                                    description="Authentication failed",
                                    content = @Content
                            )
            })
    @GetMapping(value={ "/api/1.0/instances/{instanceid}/configuration" })
    @ReadAuthorize()
    public List<RestApiConfigInfo>
    getInstance(HttpServletRequest request,
                @Parameter(hidden = true)
                GlsServerInstance instance,
                @Parameter(description = "Server Instance Identifier",
                        required = true,
                        in = ParameterIn.PATH)
                @PathVariable(value = "instanceid")
                String instanceid
               ) throws FlxException
    {
        // Only the two keys of instanceValuesQuery are read for an instance request.
        RequestParams rp =
                RequestParams.create(request,  instanceValuesQuery);

        // The path instance replaces the global scope, and tenant and enterprise are passed as
        // null because an instance request carries no such scope.
        return getConfigInfosForInstance
                (
                        request,
                        instance,
                        null,
                        null,
                        rp.getBoolean(TEXTS[2]),
                        rp.getString(TEXTS[18])
                );
    }

    /**
     * Sets configuration values.
     * <p>
     * <b>Endpoint:</b> {@code PUT /api/1.0/configuration}
     *  
     * @param request    the HttpServletRequest
     * @param settings   the property map
     * @return the resulting configuration values
     * @throws FlxException, BadCredentialsException
     */
    @Operation
    (
        summary = "Update global configuration values",
        description = "Can specify tenant or enterprise scope",
        security = @SecurityRequirement(name = "jwtToken"),
        requestBody = @RequestBody(description = "Configuration Settings as key/value map", required = true)
    )
    @Parameters
    ({
        @Parameter
        (
            name = "tenant",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Tenant ID"
        ),
        @Parameter
        (
            name = "enterprise",
            schema = @Schema(type = "string"),
            in = ParameterIn.QUERY,
            description = "Enterprise ID"
        ),
        @Parameter
        (
            name = "includeAll",
            schema = @Schema(type = "boolean", defaultValue = "false"),
            in = ParameterIn.QUERY,
            description = "If true, show entries not normally displayed"
        )
    })
    @ApiResponses
    ({
        @ApiResponse(responseCode="200"),
        @ApiResponse
        (
            responseCode="401", 
            description="Authentication failed",
            content = @Content
        )
    })
    @LicensingTransaction
    @PutMapping(value = { "/api/1.0/configuration" })
    @GlobalConfigurationAuthorize
    @EndpointSemantics(idempotent = true)
    public List<RestApiConfigInfo> 
    set(HttpServletRequest               request,
        @org.springframework.web.bind.annotation.RequestBody 
        Map<String,Object> settings
       ) throws FlxException
    {
        // Wraps the update so TransactionRunner can run it as one unit of work.
        Runnable r = () -> applySettings(settings);

        TransactionRunner.run(r);

        // Query values are parsed with valuesQuery, the same filter the global GET uses, so the
        // response can be filtered the same way.
        RequestParams rp = RequestParams.create(request, valuesQuery);
        // Only operator or tenant-edit roles may name a tenant or enterprise scope in the query.
        boolean permitted = SecurityHelper.hasAnyRole(UserRole.ROLE_OPERATOR, UserRole.ROLE_TENANTEDIT);

        String tenant = rp.getString(TEXTS[12]);
        String enterprise = rp.getString(TEXTS[0]);

        try
        {
            // Naming a tenant without one of those roles is refused.
            if (tenant != null &&
                    !permitted)
                throw new BadCredentialsException(TEXTS[17]);

            // The same rule holds for an enterprise scope.
            if (enterprise != null &&
                    !permitted)
                throw new BadCredentialsException(TEXTS[3]);

            // A tenant editor who is not also an operator must name a scope; an unscoped request
            // from such a user is refused, so only operators reach the unscoped global values this
            // way.
            if (tenant == null &&
                enterprise == null &&
                SecurityHelper.hasRole(UserRole.ROLE_TENANTEDIT) &&
                !SecurityHelper.hasRole(UserRole.ROLE_OPERATOR))
                throw new BadCredentialsException(TEXTS[19]);
        }
        catch (BadCredentialsException e)
        {
            // wrapException returns e itself, so the same BadCredentialsException is rethrown with
            // its message.
            throw wrapException(e);
        }


        // Builds the response for the requested scope from the submitted settings and a null
        // instance, which marks the global configuration.
        return getConfigInfos(request,
                              settings,
                              null,
                              tenant,
                              enterprise, 
                              rp.getBoolean(TEXTS[2]),
                              rp.getString(TEXTS[18]));
    }

    /**
     * As above, but for instance configuration.
     */
    @Operation
            (
                    summary = "Update instance configuration values",
                    security = @SecurityRequirement(name = "jwtToken"),
                    requestBody = @RequestBody(description = "Configuration settings as key/value map", required = true)
            )
    @Parameters
            ({
                    @Parameter
                            (
                                    name = "includeAll",
                                    schema = @Schema(type = "boolean", defaultValue = "false"),
                                    in = ParameterIn.QUERY,
                                    description = "If true, show entries not normally displayed"
                            )
            })
    @ApiResponses
            ({
                    @ApiResponse(responseCode="200"),
                    @ApiResponse
                            (
                                    responseCode="401",
                                    description="Authentication failed",
                                    content = @Content
                            )
            })
    @LicensingTransaction
    @PutMapping(value = { "/api/1.0/instances/{instanceid}/configuration" })
    @AdminProducerOrOperatorAuthorize
    public List<RestApiConfigInfo>
    setInstance(HttpServletRequest               request,
                @org.springframework.web.bind.annotation.RequestBody
                Map<String,Object> settings,
                @Parameter(hidden = true)
                GlsServerInstance instance,
                @Parameter(description = "Server Instance Identifier",
                        required = true,
                        in = ParameterIn.PATH)
                @PathVariable(value = "instanceid")
                String instanceid
               ) throws FlxException
    {
        // Runnable cannot throw checked exceptions; the step calls configCoordinator.configChanged
        // only when a coordinator is set, and BadCredentialsException is unchecked, so it can pass
        // out of the lambda through wrapException.
        Runnable r = () ->
        {
            try
            {
                if (configCoordinator != null) configCoordinator.configChanged();
            }
            catch(BadCredentialsException e)
            {
                throw wrapException(e);
            }
        };

        // Runs the notification inside a transaction before the values are read back.
        TransactionRunner.run(r);

        // Reads the boolean and string keys from the instance filter for the response.
        RequestParams rp = RequestParams.create(request, instanceValuesQuery);

        // The path instance is the scope; tenant and enterprise are null for instance
        // configuration.
        return getConfigInfos(request,
                settings,
                instance,
                null,
                null,
                rp.getBoolean(TEXTS[2]),
                rp.getString(TEXTS[18]));
    }

    /**
     * Returns the given exception unchanged.
     */
    private static <E extends Exception> E wrapException(E e)
    {
        // Generic so a caller can write throw wrapException(e) and keep the exception's static
        // type.
        return e;
    }

    /**
     * Decodes one block of length-prefixed strings into the target table and
     * returns the next free index.
     */
    private static int decodePart(String source, int firstLength, int seed, String[] target, int count)
    {
        int length = source.length();
        int chunkLength = firstLength;
        // pos starts at -1 because each turn first advances it by one: on the first turn to 0,
        // later past the length character. With firstLength 6, the first string is chars 0 to 5,
        // char 6 holds the next length, and the next string starts at 7.
        int pos = -1;
        if (source.isEmpty()) return count;
        while (true)
        {
            pos++;
            // A chunk that runs past the end of source makes substring throw
            // StringIndexOutOfBoundsException.
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                // The mask repeats with period seven over the character's position within the
                // chunk, so positions 0 and 7 share a mask; combined with seed, position 0 with
                // seed 25 uses the key 25 ^ 40 = 49.
                switch (index % 7)
                {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 77;
                        break;
                    case 2:
                        mask = 93;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 34;
                        break;
                }
                // XOR with the same key is its own inverse, so one key both encodes and decodes a
                // character.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            // If the blocks hold more strings than target has slots, this store throws
            // ArrayIndexOutOfBoundsException.
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            // pos now indexes the length character after the chunk; reaching or passing the end
            // means there is no further chunk.
            if (pos >= length)
            {
                return count;
            }
            // The next length is the character's numeric code, so one character can describe a
            // chunk of up to 65535 characters.
            chunkLength = source.charAt(pos);
        }
    }
}
