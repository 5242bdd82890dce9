package com.tellenix.glservice.endpoints.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellenix.glservice.endpoints.ReadAuthorize;
import com.tellenix.glservice.endpoints.api.base.PartitionViewApiBase;
import com.tellenix.glservice.endpoints.api.misc.PaginationHeaders;
import com.tellenix.glservice.endpoints.api.misc.QueryPage;
import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.endpoints.api.misc.RequestParams;
import com.tellenix.glservice.interfaces.persistence.GlsPartition;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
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
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.Page;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.json.MappingJacksonValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController("restapipartition")
@Tag(name = "partitions")
public class RestApiPartitions extends PartitionViewApiBase {

    protected static final String paramNameKey;
    protected static final String filterNameKey;
    protected static final String sortNameKey;
    private final QueryParamFilter filterBuilder = QueryParamFilter.createPaginated().addKeys(paramNameKey).addKeys(filterNameKey).addKeys(sortNameKey);

    private static final String[] stringTable;
    // Decodes the obfuscated string table.
    static {
        String[] table = new String[9];
        int index = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int position = -1;
        if (packed.isEmpty()) { java.util.Arrays.fill(table, ""); stringTable = table; paramNameKey = table[5]; sortNameKey = table[2]; filterNameKey = table[8]; } else
        outer:
        while (true) {
            int seed = 121;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true) {
                    if (charCount <= charIndex) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[index++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                stringTable = table;
                                paramNameKey = stringTable[5];
                                sortNameKey = stringTable[2];
                                filterNameKey = stringTable[8];
                                break outer;
                            default:
                                table[index++] = decoded;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = packed.length();
                                chunkLength = '\r';
                                position = -1;
                                break;
                        }
                        seed = 28;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    char current = chars[charIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 117;
                            break;
                        case 2:
                            mask = 55;
                            break;
                        case 3:
                            mask = 68;
                            break;
                        case 4:
                            mask = 97;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 118;
                            break;
                    }
                    chars[charIndex] = (char) (current ^ (seed ^ mask));
                    charIndex++;
                }
            }
        }
    }

    public RestApiPartitions() {
    }

    @RequestMapping(
            value = {"/api/1.0/instances/{instanceid}/partitions"},
            method = {RequestMethod.HEAD}
    )
    @Operation(
            summary = "Get count of (instance) partition records",
            description = "Count is returned in Total-Elements Header",
            security = {@SecurityRequirement(
                    name = "jwtToken"
            )}
    )
    @ApiResponses({@ApiResponse(
            responseCode = "200",
            headers = {@Header(
                    name = "Total-Elements",
                    description = "Holds count of database records",
                    schema = @Schema(
                            type = "integer"
                    )
            )}
    ), @ApiResponse(
            responseCode = "401",
            description = "Authentication failed",
            content = {@Content}
    )})
    @ReadAuthorize
    public void partitionStats(HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance serverInstance, @Parameter(description = "Server Instance Identifier",required = true,in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId) {
        long count = this.pService.countPartitions(serverInstance);
        response.setHeader(stringTable[3], Long.toString(count));
    }

    @Operation(
            summary = "Get partitions, optionally just those matching a name",
            description = "Returns a list partitions per server instance.",
            security = {@SecurityRequirement(
                    name = "jwtToken"
            )}
    )
    @Parameters({@Parameter(
            name = "name",
            description = "Partition name",
            schema = @Schema(
                    type = "string"
            ),
            in = ParameterIn.QUERY
    ), @Parameter(
            name = "includeOrphans",
            description = "Include orphaned partition records",
            schema = @Schema(
                    type = "boolean",
                    defaultValue = "false"
            ),
            in = ParameterIn.QUERY
    ), @Parameter(
            name = "page",
            description = "Page number for pagination",
            schema = @Schema(
                    type = "integer",
                    defaultValue = "0"
            ),
            in = ParameterIn.QUERY
    ), @Parameter(
            name = "size",
            description = "Page size for pagination",
            schema = @Schema(
                    type = "integer",
                    defaultValue = "20"
            ),
            in = ParameterIn.QUERY
    )})
    @ApiResponses({@ApiResponse(
            responseCode = "200",
            description = "Partitions",
            content = {@Content(
                    array = @ArraySchema(
                            schema = @Schema(
                                    implementation = GlsPartition.class
                            )
                    )
            )}
    ), @ApiResponse(
            responseCode = "401",
            description = "Authentication failed",
            content = {@Content}
    ), @ApiResponse(
            responseCode = "404",
            description = "Partition not found (by name)",
            content = {@Content}
    )})
    @GetMapping(
            value = {"/api/1.0/instances/{instanceid}/partitions"},
            produces = {"application/json"}
    )
    @ReadAuthorize
    public HttpEntity<MappingJacksonValue> partitions(HttpServletRequest request, HttpServletResponse response,@Parameter(hidden = true) GlsServerInstance serverInstance, @Parameter(description = "Server Instance Identifier",required = true,in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId) throws FlxException, JsonProcessingException {
        RequestParams params = RequestParams.create(request, this.filterBuilder);
        String name = params.getString(stringTable[4]);
        boolean includeOrphans = params.getBoolean(stringTable[1]);
        QueryPage queryPage = params.getQueryPage();
        boolean detailed = params.getBoolean(stringTable[7]);
        boolean overrideActive = this.override.isEnabled(serverInstance);
        Page page = this.pService.pagePartitionsFiltered(serverInstance, includeOrphans, name, queryPage.toPageable());
        PaginationHeaders paginationHeaders = new PaginationHeaders((WebMvcLinkBuilder.linkTo(((RestApiPartitions)WebMvcLinkBuilder.methodOn(RestApiPartitions.class, new Object[0])).partitions(request, response, serverInstance, instanceId))).withSelfRel(), queryPage, page.getTotalElements(), page.getTotalPages());
        return new HttpEntity(this.buildPartitionView(page.getContent(), includeOrphans, overrideActive, detailed), paginationHeaders.getHttpHeaders());
    }

    @Operation(
            summary = "Get partition by ID",
            description = "Returns a partition record.",
            security = {@SecurityRequirement(
                    name = "jwtToken"
            )}
    )
    @Parameters({@Parameter(
            name = "includeOrphans",
            description = "Include orphaned partition records",
            schema = @Schema(
                    type = "boolean",
                    defaultValue = "false"
            ),
            in = ParameterIn.QUERY
    )})
    @ApiResponses({@ApiResponse(
            responseCode = "200",
            description = "Partition",
            content = {@Content(
                    schema = @Schema(
                            implementation = GlsPartition.class
                    )
            )}
    ), @ApiResponse(
            responseCode = "401",
            description = "Authentication failed",
            content = {@Content}
    ), @ApiResponse(
            responseCode = "404",
            description = "Partition not found (by id)",
            content = {@Content}
    )})
    @GetMapping({"/api/1.0/instances/{instanceid}/partitions/{id}"})
    @ReadAuthorize
    public HttpEntity<MappingJacksonValue> partition(HttpServletRequest request, HttpServletResponse response, @Parameter(hidden = true) GlsServerInstance serverInstance, @Parameter(description = "Server Instance Identifier",required = true,in = ParameterIn.PATH) @PathVariable("instanceid") String instanceId, @Parameter(description = "Partition ID",required = true,in = ParameterIn.PATH) @PathVariable("id") Long id) throws FlxException {
        RequestParams.createDefault(request);
        GlsPartition partition = this.pService.getPartitionById(serverInstance, id);
        boolean overrideActive = this.override.isEnabled(serverInstance);

        try {
            if(partition == null) {
                throw new com.tellenix.glservice.exceptions.ResourceNotFoundException(MessageFormat.format(stringTable[6], id));
            }
        } catch (FlxException e) {
            throw unwrapException(e);
        }

        List links = new ArrayList();
        links.add((WebMvcLinkBuilder.linkTo(((RestApiPartitions)WebMvcLinkBuilder.methodOn(RestApiPartitions.class, new Object[0])).partition(request, response, serverInstance, instanceId, id))).withSelfRel().toString());
        HttpHeaders headers = new HttpHeaders();
        headers.put(stringTable[0], links);
        return new HttpEntity(this.buildPartitionView(partition, partition.isOrphaned(), overrideActive, false), headers);
    }

    private static FlxException unwrapException(FlxException exception) {
        return exception;
    }
}
