/*
 * Replaces one component schema in the generated OpenAPI document with a map schema whose values
 * may be either strings or integers. The schema name comes from a two-entry table filled once by
 * the static initializer. Each time springdoc runs the customiser, customise looks up entry 0 in
 * the document's components.
 */
package com.tellenix.glservice;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.util.Arrays;
import java.util.Map;

import org.springdoc.core.customizers.OpenApiCustomiser;

public class AdditionalPropertiesCustomiser implements OpenApiCustomiser {

	/**
	 * Built once at class load from chunked, XOR-encoded characters; customise reads entry 0.
	 */
	private static final String[] schemaNames;
	private final String secondSchemaName;

	@Override
	public void customise(OpenAPI openApi) {
		// getComponents() and getSchemas() are dereferenced directly, so the document must already
		// have a components section and a schema map, or this line throws.
		Map<String, Schema> schemas = openApi.getComponents().getSchemas();
		int[] guardValues = SecurityCustomiser.getGuardValues();
		// A fresh MapSchema is built on every call, so no schema instance is shared between
		// documents.
		Schema mapSchema = new MapSchema().additionalProperties(
				new Schema().anyOf(Arrays.asList(new StringSchema(), new IntegerSchema())));
		// computeIfPresent replaces the entry only when that name is already present, so a
		// document without it is left unchanged instead of gaining a new schema.
		schemas.computeIfPresent(schemaNames[0], (name, schema) -> mapSchema);
		if (guardValues != null) {
			SortedSchemasCustomiser.setInstances(new SortedSchemasCustomiser[4]);
		}
	}

	static {
		String[] tempArray = new String[2];
		int index = 0;
		String stringSource = "";
		int sourceLength = "".length();
		char chunkLength = '\n';
		int position = -1;

		// decodes the schema names chunk by chunk
		decode:
		while (!stringSource.isEmpty()) {
			position++;
			// The first chunk is 10 characters long ('\n'); after each chunk, the character right
			// after it gives the next chunk's length, and decoding ends once the position reaches
			// the source length.
			char[] charArray = stringSource.substring(position, position + chunkLength).toCharArray();
			int count = charArray.length;
			int seed = 25;
			int charIndex = 0;
			while (true) {
				if (count <= charIndex) {
					tempArray[index++] = new String(charArray).intern();
					if ((position += chunkLength) < sourceLength) {
						chunkLength = stringSource.charAt(position);
						break;
					}
					break decode;
				}
				int key;
				switch (charIndex % 7) {
					case 0:
						key = 12;
						break;
					case 1:
						key = 119;
						break;
					case 2:
						key = 91;
						break;
					case 3:
						key = 14;
						break;
					case 4:
						key = 82;
						break;
					case 5:
						key = 36;
						break;
					default:
						key = 79;
						break;
				}
				// Each character is XORed in place with 25 combined with a key that cycles through
				// seven values by index modulo 7.
				charArray[charIndex] = (char) (charArray[charIndex] ^ (seed ^ key));
				charIndex++;
			}
		}
		schemaNames = tempArray;
	}

	public AdditionalPropertiesCustomiser() {
		secondSchemaName = schemaNames[1];
	}
}
