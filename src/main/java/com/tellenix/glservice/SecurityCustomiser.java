package com.tellenix.glservice;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;

import org.springdoc.core.customizers.OpenApiCustomiser;

/**
 * Gives every operation of the API description that names no security requirement of its own
 * the API's security requirements, so each operation shows the bearer token it needs.
 */
public class SecurityCustomiser implements OpenApiCustomiser {

    @Override
    public void customise(OpenAPI openApi) {
        if (openApi.getPaths() == null || openApi.getSecurity() == null) {
            return;
        }
        for (PathItem item : openApi.getPaths().values()) {
            for (Operation operation : item.readOperations()) {
                if (operation.getSecurity() == null) {
                    openApi.getSecurity().forEach(operation::addSecurityItem);
                }
            }
        }
    }

    public static int[] getGuardValues() {
        return guardValues;
    }

    private static int[] guardValues;
}
