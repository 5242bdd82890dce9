/*
 * Servlet filter that stops any request whose HTTP method is in a blocked set, answers it with
 * status 405, and passes all other requests down the chain. The verb names come from a table built
 * in the static initializer. init copies both entries into blockedVerbs, so the filter blocks
 * nothing until the container has called init. The static marker accessors are independent of the
 * filtering.
 */
package com.tellenix.glservice;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Filter that answers 405 for the HTTP methods in its blocked set.
 */

@WebFilter(asyncSupported=true)
public class UnsupportedVerbFilter implements Filter {
    
    /** 
     * The set of unsupported verbs, loaded from a pool string.
     * 
     */
    private final Set<String> blockedVerbs = new HashSet<String>();

//total number of messages: 2
private static int marker;
private static final String[] verbs;

static {
    // decodes a packed table, each entry prefixed by its length
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Single-table form of the length-prefixed decoding: the first entry has a fixed length of 5,
    // each later length is the char following the previous entry, and the loop ends once index
    // reaches the end of data.
    int nextIdx = 5;
    int index = -1;
    setMarker(34);
    if (data.isEmpty()) java.util.Arrays.fill(decoded, ""); else
    while (true) {
        index++;
        char[] delta = data.substring(index, index + nextIdx).toCharArray();
        for (int i2 = 0, total2 = delta.length; i2 < total2; i2++) {
            int mask;
            switch (i2 % 7) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 13;
                    break;
                case 4:
                    mask = 18;
                    break;
                case 5:
                    mask = 120;
                    break;
                default:
                    mask = 82;
                    break;
            }
            delta[i2] = (char)(delta[i2] ^ (94 ^ mask));
        }
        decoded[count++] = new String(delta).intern();
        if ((index += nextIdx) >= dataLength) {
            break;
        }
        nextIdx = data.charAt(index);
    }
    verbs = decoded;
}
    
        public static void setMarker(int marker) {
            UnsupportedVerbFilter.marker = marker;
        }
    
        public static int getMarker() {
            return marker;
        }
    
        public static int getCheckCode() {
            // Yields 41 only when the marker is 0. Any other value, including the 34 set during
            // class initialization, gives 0.
            return (getMarker() == 0) ? 41 : 0; 
        }
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Both table entries go into the set; because it is a HashSet, equal entries are kept only
        // once.
        blockedVerbs.add(verbs[1]);
        blockedVerbs.add(verbs[0]);
    }

    /**
     * Returns 405 in the case of unsupported verbs.
     */   
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;
        // The method is upper-cased with the ENGLISH locale, so lower-case and mixed-case verbs
        // match the same way whatever the server's default locale is.
        if (blockedVerbs.contains(req.getMethod().toUpperCase(Locale.ENGLISH))) {
            // Returning without calling chain.doFilter ends the request here; only the status is
            // set and no body is written.
            resp.setStatus(405);
            return;
        }
        // otherwise, continue the chain
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {/** - not needed **/}
}
