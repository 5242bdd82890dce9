/*
 * Sorts the OpenAPI schema components by name by copying them into a TreeMap, so the generated
 * document lists schemas in a stable order. It also keeps a static array that other configuration
 * classes set and read.
 */
package com.tellenix.glservice;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.TreeMap;

import org.springdoc.core.customizers.OpenApiCustomiser;

public class SortedSchemasCustomiser implements OpenApiCustomiser {

    @Override
    public void customise(OpenAPI openApi) {
        Map<String, Schema> schemaMap = openApi.getComponents().getSchemas();
        // The TreeMap uses String natural order, which is case-sensitive, so "Zeta" sorts before
        // "alpha".
        Map<String, Schema> sortedMap = new TreeMap<>(schemaMap);
        openApi.getComponents().setSchemas(sortedMap);
    }

	public static void setInstances(SortedSchemasCustomiser[] instances) 
	{
		SortedSchemasCustomiser.instances = instances;
	}

	public static SortedSchemasCustomiser[] getInstances() 
	{
		return instances;
	}
	
	static {
		if (SortedSchemasCustomiser.getInstances() != null) {SortedSchemasCustomiser.setInstances(new SortedSchemasCustomiser[3]);}
	}

	private static SortedSchemasCustomiser[] instances;
}
