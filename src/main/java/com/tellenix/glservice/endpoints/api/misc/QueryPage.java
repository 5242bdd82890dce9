package com.tellenix.glservice.endpoints.api.misc;

import com.tellenix.glservice.exceptions.ApiException;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * The page a REST API query asks for: the page number (from 0) and the page size, read from the
 * request's pagination parameters (the keys a paginating {@link QueryParamFilter} accepts).
 */
public class QueryPage {

    /** Page size used when the request names none. */
    public static final int DEFAULT_PAGE_SIZE = 20;

    private final int pageNumber;
    private final int pageSize;

    /**
     * Reads the page from the request's parameters.
     *
     * @param params the request's parameters
     * @throws ApiException if a pagination parameter is not a non-negative number
     */
    public QueryPage(RequestParams params) throws ApiException {
        this.pageNumber = params.getNonNegativeInt(QueryParamFilter.paginationKeys[0], 0);
        this.pageSize = Math.max(1, params.getNonNegativeInt(QueryParamFilter.paginationKeys[1], DEFAULT_PAGE_SIZE));
    }

    /** @return the page number, the first page being 0 */
    public int getPageNumber() {
        return pageNumber;
    }

    /** @return the number of elements on a page */
    public int getPageSize() {
        return pageSize;
    }

    /** @return true if this is the first page */
    public boolean isFirstPage() {
        return pageNumber == 0;
    }

    /** @return the page as a Spring Data page request */
    public Pageable toPageable() {
        return PageRequest.of(pageNumber, pageSize);
    }

    @Override
    public String toString() {
        return pageNumber + "/" + pageSize;
    }
}
