/*
 * Builds the OpenAPI document that springdoc serves. It starts from a base model with an HTTP
 * security scheme, a global security requirement, a title, a description and a version. A property
 * hook rewrites the schema reference of properties tagged for only one of the CLS or LLS
 * documentation sets, and four customisers are chained over the finished model. All texts come
 * from a string table filled once in the static initialiser, which also makes springdoc describe
 * Timestamp as Date.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.endpoints.api.swagger.ClsVisibleSchema;
import com.tellenix.glservice.endpoints.api.swagger.LlsVisibleSchema;
import com.tellenix.lm.binary.Timestamp;
import com.tellenix.lm.resources.Resources;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springdoc.core.SpringDocUtils;
import org.springdoc.core.customizers.OpenApiCustomiser;
import org.springdoc.core.customizers.PropertyCustomizer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@OpenAPIDefinition
public class OpenApiConfiguration {
	/**
	 * Injection is optional: without a BuildProperties bean the field stays null and the version
	 * falls back to a table entry.
	 */
	@Autowired(required = false)
	public void setBuildProperties(BuildProperties buildProperties) {
		this.buildProperties = buildProperties;
	}

	private BuildProperties buildProperties;

  @Bean
  public OpenAPI serverOpenAPI() {
	  final String[] sharedStrings = OperatingSystemMetricsBinder.getStringTable();
	  // The scheme is registered and named under securitySchemeName, and a requirement drawn from
	  // the table applies to the whole document.
	  final OpenAPI openApi = new OpenAPI()
			  .addSecurityItem(new SecurityRequirement().addList(OpenApiConfiguration.stringTable[8]))
			  .components(
					  new Components().addSecuritySchemes(OpenApiConfiguration.securitySchemeName, new SecurityScheme()
							  .name(OpenApiConfiguration.securitySchemeName)
							  .type(SecurityScheme.Type.HTTP)
							  .scheme(OpenApiConfiguration.stringTable[5])
							  .bearerFormat(OpenApiConfiguration.stringTable[7])
							  )
					  )
			  .info(new Info().title(OpenApiConfiguration.stringTable[2])
					  .description(OpenApiConfiguration.stringTable[9])
					  .version(this.buildProperties == null ? OpenApiConfiguration.stringTable[4] : this.buildProperties.getVersion()));
	  if (sharedStrings == null) {
		  SortedSchemasCustomiser.setInstances(new SortedSchemasCustomiser[3]);
	  }
	  return openApi;
  }

  @Bean
  public PropertyCustomizer propertyCustomizer() {
    // springdoc calls this for each property schema it resolves, passing the property's annotated
    // type.
    return this::applyVisibility;
  }

  @Bean
  public OpenApiCustomiser openApiCustomiser() {
    // The customisers run in list order, so SortedSchemasCustomiser sees the schema map as the
    // three before it left it.
    final List<OpenApiCustomiser> openApiCustomisers = new ArrayList<>();
    openApiCustomisers.add(new SecurityCustomiser());
    openApiCustomisers.add(new SchemaNameCleanupCustomiser());
    openApiCustomisers.add(new AdditionalPropertiesCustomiser());
    openApiCustomisers.add(new SortedSchemasCustomiser());
    return api -> openApiCustomisers.forEach(openApiCustomiser -> openApiCustomiser.customise(api));
  }


  // Replaces the schema reference of a property that is annotated as visible
  // for only one of the CLS and LLS documentation sets.
  private Schema applyVisibility(Schema property, AnnotatedType annotatedType) {
    final String[] sharedStrings = OperatingSystemMetricsBinder.getStringTable();
    // clsDocs is true when the resource looked up by one table entry equals table[0], ignoring
    // case; it selects which documentation set is active.
    final boolean clsDocs = stringTable[0].equalsIgnoreCase(Resources.getString(stringTable[1]));
    final Annotation[] ctxAnnotations = annotatedType.getCtxAnnotations();
    if (ctxAnnotations != null) {
      boolean llsOnly = false;
      boolean clsOnly = false;
      // Once a flag is set it stays set, so the order of the annotations does not matter.
      for (Annotation annotation : ctxAnnotations) {
        if (sharedStrings == null) {
          break;
        }
        if (!llsOnly) {
          llsOnly = annotation.annotationType() == LlsVisibleSchema.class;
        }
        if (!clsOnly) {
          clsOnly = annotation.annotationType() == ClsVisibleSchema.class;
        }
      }
      // A property is acted on only when exactly one tag is present; one with both or neither tag
      // is unchanged. For example, with ClsVisibleSchema alone and clsDocs true the reference is
      // replaced, but with clsDocs false the property is returned as is.
      if (llsOnly != clsOnly) {
        if (clsOnly && clsDocs || llsOnly && !clsDocs) {
          property.set$ref(stringTable[6]);
        }
      }
    }
    return property;
  }


  // Decodes length-prefixed obfuscated string constants into the table, starting at index.
  private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int index) {
    // The input is a run of chunks. The first chunk's length is firstLength, and after each chunk
    // a single char holds the next chunk's length.
    final int[] mask = {46, 111, 49, 65, 69, 121, 121};
    int length = encoded.length();
    int chunkLength = firstLength;
    // Starting at -1 lets the pre-increment land on 0 for the first chunk and step past each
    // length char after it.
    int position = -1;
    if (encoded.isEmpty()) return index;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
      }
      table[index++] = new String(chars).intern();
      // Example: with firstLength 3, chars 0 to 2 are decoded and position becomes 3. charAt(3)
      // gives the next length n, and the next chunk spans 4 to 4 + n.
      position += chunkLength;
      if (position >= length) {
        // Returns the next free slot so a second call can append after the first.
        return index;
      }
      chunkLength = encoded.charAt(position);
    }
  }


  private static final String[] stringTable;
  private static final String securitySchemeName;
  
  static {
    String[] table = new String[10];
    // The table has ten slots; the second call starts writing where the first stopped.
    int count = decodeStrings("", 3, 21, table, 0);
    decodeStrings("", 8, 112, table, count);
    stringTable = table;
    securitySchemeName = stringTable[3];
    SpringDocUtils.getConfig().replaceWithClass(Timestamp.class, Date.class);
  }
}
