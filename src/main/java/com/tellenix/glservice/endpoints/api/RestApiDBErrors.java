/*
 * Spring REST controller, active only under the integration profile and hidden from the API docs,
 * that lets a POST request ask DbErrorHandler to raise a database error of a named class. The
 * handler logs the requested class between two strings from the static TEXTS table, then returns
 * whatever throwDbError returns for that class and a new MutableBoolean set to false. The
 * DbErrorHandler arrives through setter injection, so the endpoint relies on Spring having called
 * setErrorService before any request.
 */
package com.tellenix.glservice.endpoints.api;

import com.tellenix.glservice.db.DbErrorHandler;
import com.tellenix.glservice.endpoints.api.base.ApiBase;

import io.swagger.v3.oas.annotations.Hidden;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints to trigger database errors for automated testing.
 *
 */
@RestController("DbErrorController")
@Hidden
@Profile(value = "integration")
public class RestApiDBErrors extends ApiBase
{
    /**
     * Decoded string table used by this class.
     */
    private static final String[] TEXTS;

    private static final Logger log;

    /**
     * Fills TEXTS and creates the logger once at class load.
     */
    static
    {
        String[] decoded = new String[2];
        decodePart("", 15, 74, decoded);
        TEXTS = decoded;
        log = LoggerFactory.getLogger(RestApiDBErrors.class);
    }

    /**
     * Assigned only by setErrorService; null until Spring injects it.
     */
    private DbErrorHandler errorService;
    
    /**
     * Constructor.
     */
    public RestApiDBErrors()
    {
        // Nothing
    }

    @Autowired
    public void setErrorService(DbErrorHandler svc)
    {
        errorService = svc;
    }

    @PostMapping(value={"/api/1.0/dberror/{error}"})
    @ResponseBody
    @Hidden
    public String instanceFeatureUsageCounts(HttpServletRequest request,
                                             @PathVariable("error") 
                                             String errorClass) throws Exception
    {
        log.debug(TEXTS[0] + errorClass + TEXTS[1]);

        // Each call gets its own flag, starting at false, so no flag state carries from one
        // request to the next.
        MutableBoolean isFirst = new MutableBoolean(false);
        return errorService.throwDbError(errorClass, isFirst);
    }

    /**
     * Decodes a block of length-prefixed strings into the target table.
     */
    private static void decodePart(String source, int firstLength, int seed, String[] target)
    {
        int count = 0;
        int length = source.length();
        int chunkLength = firstLength;
        int pos = -1;
        // The loop runs only for a non-empty source, and strings are always written from index 0.
        while (length > 0)
        {
            pos++;
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 79;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 115;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length)
            {
                return;
            }
            // The next chunk length is the numeric value of the character after the chunk.
            chunkLength = source.charAt(pos);
        }
    }
    
}
