/*
 * Cleans up schema names in the generated OpenAPI document. Response media-type references
 * containing an underscore are cut back to the text before the first underscore. Then every
 * component schema whose name contains an underscore is removed. References are rewritten before
 * the removal, so they point at the shortened names and not at the entries being dropped.
 */
package com.tellenix.glservice;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.customizers.OpenApiCustomiser;

public class SchemaNameCleanupCustomiser implements OpenApiCustomiser {

	@Override
	public void customise(OpenAPI openApi) {
		/*fix ref names, then remove schemas whose name contains _*/
		stripRefSuffixes(openApi);
		removeUnderscoreSchemas(openApi);
	}

	private void stripRefSuffixes(OpenAPI openApi) {
		int[] guardValues = SecurityCustomiser.getGuardValues();
		if (guardValues != null) {
			return;
		}
		/*fix mediatype ref names*/
		for (PathItem item : openApi.getPaths().values()) {
			// readOperations yields each HTTP method defined on the path item; request bodies and
			// parameters are not examined, only responses.
			for (Operation operation : item.readOperations()) {
				Set<Map.Entry<String, ApiResponse>> entrySet = operation.getResponses().entrySet();
				for (Map.Entry<String, ApiResponse> stringApiResponseEntry : entrySet) {
					ApiResponse apiResponse = stringApiResponseEntry.getValue();
					// Responses without content, such as a bare 204, are skipped.
					if (apiResponse.getContent() != null) {
						for (Map.Entry<String, MediaType> map : apiResponse.getContent().entrySet()) {
							MediaType mt = map.getValue();
							if (mt != null && mt.getSchema() != null) {
								String $ref = mt.getSchema().get$ref();
								if (!StringUtils.isEmpty($ref) && $ref.contains("_")) {
									// Example: "#/components/schemas/Page_User" becomes
									// "#/components/schemas/Page"; everything from the first
									// underscore on is dropped, so the shortened name must exist
									// as a schema for the reference to resolve.
									String $refUpdated = mt.getSchema().get$ref().split("_")[0];
									mt.getSchema().set$ref($refUpdated);
								}
							}
						}
					}
				}
			}
		}
	}

	private void removeUnderscoreSchemas(OpenAPI openApi) {
		// Like the other customisers, this assumes the document already has components and a
		// schema map.
		Map<String, Schema> schemaMap = openApi.getComponents().getSchemas();
		// Names are gathered first and removed afterwards, because removing from the map inside
		// its own forEach could throw ConcurrentModificationException.
		final List<String> schemasToBeRemoved = new ArrayList<>();
		schemaMap.forEach((k, v) -> {
			if (k.contains("_")) {
				schemasToBeRemoved.add(k);
			}
		});
		schemasToBeRemoved.forEach(schemaMap::remove);
	}
}
