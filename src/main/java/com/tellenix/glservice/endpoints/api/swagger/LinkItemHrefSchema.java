/*
 * Documents a link object: a target href, plus a rel that defaults to item.
 */
package com.tellenix.glservice.endpoints.api.swagger;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Link")
public interface LinkItemHrefSchema {

    String getHref();

    @Schema(defaultValue = "item")
    String getRel();
}
