/*
 * Builds the pagination headers for a paged REST listing: a list of link strings (self, any caller
 * links, then next, prev, first and last as they apply) and a total element count. Every URI is
 * derived from one UriComponentsBuilder made from the self link by rewriting the page and size
 * query parameters, and getHttpHeaders puts the links and count under header names from the static
 * keys table, skipping any name that is null.
 */
package com.tellenix.glservice.endpoints.api.misc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;
import org.springframework.http.HttpHeaders;
import org.springframework.web.util.UriComponentsBuilder;

public class PaginationHeaders {

    /**
     * Self points at the requested page; on the first page it is built through firstUri so its
     * page parameter is 0. Caller links go after self and before the navigation links, and
     * totalPages is used only for navigation and is not kept.
     */
    public PaginationHeaders(Link self, QueryPage page, long totalElements, long totalPages, Link... other) {
        links = new ArrayList<>();
        uriBuilder = UriComponentsBuilder.fromUriString(self.getHref());
        if (page.isFirstPage()) {
            final String uri = firstUri(uriBuilder, page.getPageSize());
            links.add(Link.of(uri, IanaLinkRelations.SELF).toString());
        }
        else {
            final String uri = pageUri(uriBuilder, page.getPageNumber(), page.getPageSize());
            links.add(Link.of(uri, IanaLinkRelations.SELF).toString());
        }

        for(Link link : other) {
            links.add(link.toString());
        }

        this.totalElements = totalElements;

        addNavigationLinks(page.getPageNumber(), page.getPageSize(), totalPages);
    }

    /**
     * Page numbers are zero-based. Example: page 2 of 5 with size 20 adds next with page 3, prev
     * with page 1, first with page 0 and last with page 4; page 0 of 1 adds none of them.
     */
    private void addNavigationLinks(long page, long pageSize, long totalPages) {
        if (hasNextPage(page, totalPages)) {
            final String uri = nextUri(uriBuilder, page, pageSize);
            links.add(Link.of(uri, IanaLinkRelations.NEXT).toString());
        }
        
        if (hasPreviousPage(page)) {
            final String uri = prevUri(uriBuilder, page, pageSize);
            links.add(Link.of(uri, IanaLinkRelations.PREV).toString());
        }
        
        if (hasFirstPage(page)) {
            final String uri = firstUri(uriBuilder, pageSize);
            links.add(Link.of(uri, IanaLinkRelations.FIRST).toString());
        }
        
        if (hasLastPage(page, totalPages)) {
            final String uri = lastUri(uriBuilder, totalPages, pageSize);
            links.add(Link.of(uri, IanaLinkRelations.LAST).toString());
        }
    }
    
    /**
     * replaceQueryParam changes the shared builder in place, so each URI method writes both of its
     * parameters again instead of relying on what an earlier call left.
     */
    private String pageUri(UriComponentsBuilder uriBuilder, final long page, final long pageSize) {
        return replaceParam(replaceParam(uriBuilder, keys[5], page), keys[3], pageSize)
                .build()
                .encode()
                .toUriString();
    }

    private String nextUri(UriComponentsBuilder builder, final long page, final long pageSize) {
        return replaceParam(replaceParam(builder, keys[5], page + 1), keys[3], pageSize)
                .build()
                .encode()
                .toUriString();
    }

    private String prevUri(UriComponentsBuilder builder, final long page, final long pageSize) {
        return replaceParam(replaceParam(builder, keys[5], page - 1), keys[3], pageSize)
                .build()
                .encode()
                .toUriString();
    }

    private String firstUri(UriComponentsBuilder builder, final long pageSize) {
        return replaceParam(replaceParam(builder, keys[5], 0), keys[3], pageSize)
                .build()
                .encode()
                .toUriString();
    }

    /**
     * Here the page and size values go under the names in keys[0] and keys[1], and the page
     * written is the page count minus one.
     */
    private String lastUri(UriComponentsBuilder builder, final long pages, final long pageSize) {
        return replaceParam(replaceParam(builder, keys[0], pages - 1), keys[1], pageSize)
                .build()
                .encode()
                .toUriString();
    }

    /** Replaces the query parameter; one whose name is absent (hidden) is left out. */
    private static UriComponentsBuilder replaceParam(UriComponentsBuilder builder, String name, Object value) {
        return name == null ? builder : builder.replaceQueryParam(name, value);
    }

    private boolean hasNextPage(long currentPage, long pages) {
        return pages > currentPage + 1;
    }

    private boolean hasPreviousPage(long currentPage) {
        return 0 < currentPage;
    }

    private boolean hasFirstPage(long currentPage) {
        return hasPreviousPage(currentPage);
    }

    private boolean hasLastPage(long currentPage, long pages) {
        return pages > 1 && hasNextPage(currentPage, pages);
    }

    /**
     * put stores the whole links list, one header value per link string, while set stores the
     * count as one decimal value; a null name in keys[2] or keys[4] drops that header.
     */
    public HttpHeaders getHttpHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        if (keys[2] != null) {
            headers.put(keys[2], links);
        }
        if (keys[4] != null) {
            headers.set(keys[4], Long.toString(totalElements));
        }
        return headers;
    }

    public static void setBasePath(String basePath) {
        PaginationHeaders.basePath = basePath;
    }    
    
    public static String getBasePath() {
        return basePath;
    }

    private final UriComponentsBuilder uriBuilder;
    private long totalElements;
    private List<String> links;
    private static String basePath;
    /**
     * Names used above: indices 0, 1, 3 and 5 as query parameter names, 2 and 4 as header names;
     * an entry left null turns its use off.
     */
    private static final String keys[];
    static {
        // Decodes the packed string table: each segment holds length-prefixed chunks.
        String[] decoded = new String[6];
        int count = 0;
        setBasePath(null);
        String[] segments = {"", ""};
        // Each segment's first chunk has the length given here; every later chunk's length is read
        // from the one character just before it. An empty segment is skipped, and slots not filled
        // stay null.
        int[] firstLengths = {4, 14};
        int[] seeds = {127, 16};
        for (int seg = 0; seg < segments.length; seg++) {
            String packed = segments[seg];
            int pos = 0;
            int len = firstLengths[seg];
            if (packed.isEmpty()) continue;
            while (true) {
                char[] ch = packed.substring(pos, pos + len).toCharArray();
                for (int k = 0; k < ch.length; k++) {
                    // Each character is XORed with its segment's seed and one of seven constants
                    // chosen by its index modulo 7.
                    ch[k] = (char) (ch[k] ^ (seeds[seg] ^ (k % 7 == 0 ? 46 :
                                                           k % 7 == 1 ? 127 :
                                                           k % 7 == 2 ? 127 :
                                                           k % 7 == 3 ? 55 :
                                                           k % 7 == 4 ? 60 :
                                                           k % 7 == 5 ? 115 : 109)));
                }
                decoded[count++] = new String(ch).intern();
                pos += len;
                if (pos >= packed.length()) {
                    break;
                }
                len = packed.charAt(pos);
                pos++;
            }
        }
        keys = decoded;
    }
}
