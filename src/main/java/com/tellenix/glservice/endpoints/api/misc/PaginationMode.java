package com.tellenix.glservice.endpoints.api.misc;

/**
 * Whether a REST API query is paged: a paginating {@link QueryParamFilter} also accepts the page
 * number and page size parameters.
 */
public enum PaginationMode {
    /** The query returns all its results at once. */
    NO_PAGINATION,
    /** The query returns one page of its results. */
    PAGINATES
}
