package com.tellenix.glservice.endpoints.api.base;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import com.tellenix.glservice.interfaces.RulesCache;

public class MediaTypeChecker extends ApiBase {

    private static final String headerName;
    
    protected RulesCache rulesCache;

    @Autowired
    public void setRulesCache(RulesCache rulesCache) {
        this.rulesCache = rulesCache;
    }
    
    /**
     * Checks whether a media type listed in the request header is compatible with the given media type
     * 
     * @param request Request object containing the HTTP headers
     * @param mediaType The media type to check
     * @return <code>true</code> in case a listed media type is compatible or the given media type is a wildcard,
     *         <code>false</code> in all other cases, including a blank header.
     */
    protected static boolean isMediaTypeCompatible(HttpServletRequest request, MediaType mediaType) {
        String headerValue = request.getHeader(headerName);

        if (!StringUtils.isBlank(headerValue)) {
            for (MediaType listedType : MediaType.parseMediaTypes(headerValue)) {
                if (listedType.isCompatibleWith(mediaType) || mediaType.isWildcardType()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    // Decodes the header name
    static {
        char[] chars = "".toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 7) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 9;
                    break;
                case 4:
                    key = 109;
                    break;
                case 5:
                    key = 33;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[n] = (char) (chars[n] ^ (97 ^ key));
        }
        headerName = new String(chars).intern();
    }
}
