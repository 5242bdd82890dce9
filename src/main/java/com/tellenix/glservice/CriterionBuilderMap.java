package com.tellenix.glservice;

import com.tellenix.glservice.types.FilterField;

import java.util.HashMap;

/**
 * The client specification factories by filter field, as GlsClientSpecifications looks them
 * up; a field with no factory here is refused with a LicensingFault.
 */
class CriterionBuilderMap extends HashMap<FilterField, ClientSpecFactory> {

    private static final long serialVersionUID = 1L;
}
